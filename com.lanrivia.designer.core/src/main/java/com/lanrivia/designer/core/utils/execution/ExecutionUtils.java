package com.lanrivia.designer.core.utils.execution;

import com.lanrivia.designer.core.DesignerPlugin;
import com.lanrivia.designer.core.model.ObjectInfo;

/**
 * Runs RunnableEx code.
 */
public final class ExecutionUtils {
	private ExecutionUtils() {
	}

	/**
	 * Runs the code and logs what it throws.
	 */
	public static void runLog(RunnableEx runnable) {
		try {
			runnable.run();
		} catch (Throwable e) {
			DesignerPlugin.log(e);
		}
	}

	/**
	 * Runs an edit of the model of the given object, then refreshes the model; what it throws goes to
	 * the caller.
	 */
	public static void run(ObjectInfo objectInfo, RunnableEx runnable) throws Exception {
		runnable.run();
		objectInfo.refresh();
	}
}

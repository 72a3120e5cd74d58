// Stand-in for the maker's debug library (not available): writes to the Eclipse error log.
package com.lanrivia.eclipse.debug;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public final class Logger {
	private Logger() {
	}

	public static void log(String message) {
		log(message, null);
	}

	public static void log(Throwable exception) {
		log(String.valueOf(exception.getMessage()), exception);
	}

	public static void log(String message, Throwable exception) {
		ILog log = Platform.getLog(Logger.class);
		log.log(new Status(IStatus.ERROR, "com.lanrivia.common.stubs", message, exception));
	}
}

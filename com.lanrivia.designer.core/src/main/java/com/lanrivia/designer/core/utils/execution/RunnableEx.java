package com.lanrivia.designer.core.utils.execution;

/**
 * A runnable that may throw.
 */
public interface RunnableEx {
	void run() throws Exception;
}

package com.lanrivia.eclipse.usageprofiler.ui.internal;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/** Test helper: the handler of the test command, which does nothing. */
public class NoOpHandler extends AbstractHandler {
	public Object execute(ExecutionEvent event) {
		return null;
	}
}

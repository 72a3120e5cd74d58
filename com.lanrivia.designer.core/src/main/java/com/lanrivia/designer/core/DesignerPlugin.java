/*
 * Gives static access to a shell for dialogs and to the platform log. getShell prefers the active
 * shell and otherwise falls back to the first open one.
 */
package com.lanrivia.designer.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The designer core's shell and log.
 */
public final class DesignerPlugin {
	private DesignerPlugin() {
	}

	/**
	 * @return the active shell, else the first open one.
	 */
	public static Shell getShell() {
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		if (shell == null && display.getShells().length > 0) {
			shell = display.getShells()[0];
		}
		// The result is null when the display has no open shells, so callers must handle that
		// case.
		return shell;
	}

	public static void log(Throwable e) {
		// String.valueOf turns a missing message into the text "null", so an exception without a
		// message is still logged.
		Platform.getLog(DesignerPlugin.class).log(
				new Status(IStatus.ERROR, "com.lanrivia.designer.core", String.valueOf(e.getMessage()), e));
	}
}

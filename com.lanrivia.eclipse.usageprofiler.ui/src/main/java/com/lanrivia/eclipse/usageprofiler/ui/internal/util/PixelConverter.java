/*
 * Measures the pixel height of a number of text lines in the control's font, using a temporary GC
 * that is disposed before the conversion, which needs only the font metrics.
 */
package com.lanrivia.eclipse.usageprofiler.ui.internal.util;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
 * Converts lines of text in a control's font to pixels.
 */
public class PixelConverter {

	public static int getHeightInPixels(Control control, int lines) {
		GC gc = new GC(control);
		gc.setFont(control.getFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();
		return Dialog.convertHeightInCharsToPixels(fontMetrics, lines);
	}
}

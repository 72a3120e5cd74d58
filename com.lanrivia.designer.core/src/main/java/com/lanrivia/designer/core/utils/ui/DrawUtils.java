package com.lanrivia.designer.core.utils.ui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Drawing helpers.
 */
public final class DrawUtils {
	private DrawUtils() {
	}

	/**
	 * Draws the text centered vertically in the box, clipped to it.
	 */
	public static void drawStringCV(GC gc, String text, int x, int y, int width, int height) {
		Rectangle clipping = gc.getClipping();
		gc.setClipping(clipping.intersection(new Rectangle(x, y, width, height)));
		int textHeight = gc.getFontMetrics().getHeight();
		gc.drawString(text, x, y + (height - textHeight) / 2, true);
		gc.setClipping(clipping);
	}
}

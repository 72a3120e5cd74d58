/*
 * Draws a push button flush with the right of a property's value cell and keeps one button per
 * Property in a map. show creates the button when it is missing or disposed, then positions it on
 * each paint. hide disposes it. Clicks call onClick, and any failure is logged through the table.
 */
package com.lanrivia.designer.core.model.property.editor.presentation;

import com.lanrivia.designer.core.model.property.Property;
import com.lanrivia.designer.core.model.property.table.PropertyTable;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;

/**
 * A button at the right of the value cell, one for each property of each table.
 */
public abstract class ButtonPropertyEditorPresentation extends PropertyEditorPresentation {
	/**
	 * Buttons are keyed by Property alone and are owned by this presentation until hide disposes
	 * them.
	 */
	private final Map<Property, Button> m_buttons = new HashMap<Property, Button>();

	public int show(final PropertyTable propertyTable, final Property property, int x, int y, int width, int height) {
		Button button = m_buttons.get(property);
		// A disposed button, for example one whose table was disposed, is replaced by a new one.
		if (button == null || button.isDisposed()) {
			button = new Button(propertyTable, SWT.PUSH);
			Image image = getImage();
			if (image != null) {
				button.setImage(image);
			} else {
				// Without an image, the button shows an ellipsis text.
				button.setText("...");
			}
			button.addListener(SWT.Selection, event -> {
				try {
					onClick(propertyTable, property);
				} catch (Throwable e) {
					propertyTable.handleException(e);
				}
				// The table is redrawn even when onClick failed, so the cell shows the current
				// value.
				propertyTable.redraw();
			});
			m_buttons.put(property, button);
		}
		// Width is measured at the row's height. For example, with x = 120, width = 200 and a
		// measured size of 24, the button is placed at x = 296.
		int size = button.computeSize(SWT.DEFAULT, height).x;
		button.setBounds(x + width - size, y, size, height);
		// The caller subtracts this width from the cell before the editor paints.
		return size;
	}

	public void hide(PropertyTable propertyTable, Property property) {
		// Removing the button from the map makes the next show create a new one.
		Button button = m_buttons.remove(property);
		if (button != null) {
			button.dispose();
		}
	}

	protected abstract Image getImage();

	protected abstract void onClick(PropertyTable propertyTable, Property property) throws Exception;
}

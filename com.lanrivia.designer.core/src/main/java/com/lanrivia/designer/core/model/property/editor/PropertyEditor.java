package com.lanrivia.designer.core.model.property.editor;

import com.lanrivia.designer.core.model.property.Property;
import com.lanrivia.designer.core.model.property.editor.presentation.PropertyEditorPresentation;
import com.lanrivia.designer.core.model.property.table.PropertyTable;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Paints and edits the value of a property in the PropertyTable.
 */
public abstract class PropertyEditor {
	/**
	 * @return the presentation shown beside the value (a button, for example), or null.
	 */
	public PropertyEditorPresentation getPresentation() {
		return null;
	}

	public abstract void paint(Property property, GC gc, int x, int y, int width, int height) throws Exception;

	/**
	 * @return true if the editor stays active, with its control in the value cell.
	 */
	public boolean activate(PropertyTable propertyTable, Property property, Point location) throws Exception {
		return false;
	}

	public void setBounds(Rectangle bounds) {
	}

	public void deactivate(PropertyTable propertyTable, Property property, boolean save) {
	}

	/**
	 * A key pressed in the table while the property is selected and no editor is active.
	 */
	public void keyDown(PropertyTable propertyTable, Property property, KeyEvent event)
			throws Exception {
	}
}

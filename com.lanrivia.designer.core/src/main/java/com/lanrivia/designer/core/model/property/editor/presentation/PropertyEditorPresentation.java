package com.lanrivia.designer.core.model.property.editor.presentation;

import com.lanrivia.designer.core.model.property.Property;
import com.lanrivia.designer.core.model.property.table.PropertyTable;

/**
 * Controls that an editor shows at the right of its value cell.
 */
public abstract class PropertyEditorPresentation {
	/**
	 * Shows the presentation of the property in the given cell.
	 * 
	 * @return the width it takes from the right of the cell.
	 */
	public abstract int show(PropertyTable propertyTable, Property property, int x, int y, int width, int height);

	public abstract void hide(PropertyTable propertyTable, Property property);
}

package com.lanrivia.designer.core.model.property.editor;

/**
 * Supplies property editors by property type or by an editor type named for the property.
 */
public abstract class PropertyEditorProvider {
	public abstract PropertyEditor getEditorForType(Class<?> propertyType) throws Exception;

	public abstract PropertyEditor getEditorForEditorType(Class<?> editorType) throws Exception;
}

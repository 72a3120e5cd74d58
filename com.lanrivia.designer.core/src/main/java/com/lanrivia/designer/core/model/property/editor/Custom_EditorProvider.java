/*
 * Creates CustomPropertyEditor wrappers only for requested editor classes that implement
 * IPropertyEditor or IButtonPropertyEditor; matching by property type is not supported.
 */
package com.lanrivia.designer.core.model.property.editor;

import com.swtdesigner.api.swt.property.editor.IButtonPropertyEditor;
import com.swtdesigner.api.swt.property.editor.IPropertyEditor;

public final class Custom_EditorProvider extends PropertyEditorProvider {
	////////////////////////////////////////////////////////////////////////////
	//
	// Property/editor access
	//
	////////////////////////////////////////////////////////////////////////////
	@Override
	public PropertyEditor getEditorForEditorType(final Class<?> editorType)
			throws Exception {
		// Each matching call creates a new instance through the no-argument constructor, so
		// wrappers never share editor state.
		if (IPropertyEditor.class.isAssignableFrom(editorType)
				|| IButtonPropertyEditor.class.isAssignableFrom(editorType)) {
			return new CustomPropertyEditor(editorType.newInstance());
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Property matching
	//
	///////////////////////////////////////////////////////////////////////////
	@Override
	public PropertyEditor getEditorForType(Class<?> propertyType) throws Exception {
		// Always null, so these editors are used only when an editor type is named explicitly.
		return null;
	}
}

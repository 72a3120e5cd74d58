package com.lanrivia.designer.core.model.property;

import com.lanrivia.designer.core.model.property.editor.PropertyEditor;

/**
 * A property shown in the property table: a title, a value and the editor that edits it.
 */
public abstract class Property {
	/**
	 * The value of a property whose value can't be known.
	 */
	public static final Object UNKNOWN_VALUE = new Object() {
		public String toString() {
			return "UNKNOWN_VALUE";
		}
	};

	private final PropertyEditor m_editor;

	protected Property(PropertyEditor editor) {
		m_editor = editor;
	}

	public PropertyEditor getEditor() {
		return m_editor;
	}

	public abstract String getTitle();

	public abstract Object getValue() throws Exception;

	public abstract void setValue(Object value) throws Exception;
}

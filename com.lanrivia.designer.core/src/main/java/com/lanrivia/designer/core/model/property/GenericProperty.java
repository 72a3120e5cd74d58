/*
 * Exposes one bean property of a JavaInfo to the property table. Reads and writes go by reflection
 * through the descriptor's getter and setter on the component's live object, and the descriptor's
 * name is used as the title.
 */
package com.lanrivia.designer.core.model.property;

import com.lanrivia.designer.core.model.JavaInfo;
import com.lanrivia.designer.core.model.property.editor.PropertyEditor;

import java.beans.PropertyDescriptor;

/**
 * A bean property of a JavaInfo, read and written through its getter and setter on the live object.
 */
public class GenericProperty extends Property {
	private final JavaInfo m_javaInfo;
	private final PropertyDescriptor m_descriptor;

	public GenericProperty(JavaInfo javaInfo, PropertyDescriptor descriptor, PropertyEditor editor) {
		super(editor);
		m_javaInfo = javaInfo;
		m_descriptor = descriptor;
	}

	public JavaInfo getJavaInfo() {
		return m_javaInfo;
	}

	public PropertyDescriptor getDescriptor() {
		return m_descriptor;
	}

	public String getTitle() {
		return m_descriptor.getName();
	}

	public Object getValue() throws Exception {
		// Reads the live object on each call with no caching. Reflection failures, and exceptions
		// thrown by the getter wrapped by reflection, go to the caller.
		return m_descriptor.getReadMethod().invoke(m_javaInfo.getObject());
	}

	public void setValue(Object value) throws Exception {
		// The setter only changes the object; refreshing the model is left to the caller.
		m_descriptor.getWriteMethod().invoke(m_javaInfo.getObject(), value);
	}
}

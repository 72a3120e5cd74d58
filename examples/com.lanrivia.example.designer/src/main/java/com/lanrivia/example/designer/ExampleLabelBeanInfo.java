/*
 * Describes ExampleLabel to the JavaBeans introspector: its customizer class and its three
 * properties, each tied to one of the example editors.
 */
package com.lanrivia.example.designer;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Names the label's customizer and the editor class of each property.
 */
public class ExampleLabelBeanInfo extends SimpleBeanInfo {
	public BeanDescriptor getBeanDescriptor() {
		return new BeanDescriptor(ExampleLabel.class, ExampleLabelCustomizer.class);
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		// Each PropertyDescriptor finds its getter and setter by name and throws
		// IntrospectionException when one is missing; that checked exception is rethrown
		// unchecked.
		try {
			PropertyDescriptor text = new PropertyDescriptor("text", ExampleLabel.class);
			text.setPropertyEditorClass(TextEditor.class);
			PropertyDescriptor alignment = new PropertyDescriptor("alignment", ExampleLabel.class);
			alignment.setPropertyEditorClass(AlignmentEditor.class);
			PropertyDescriptor color = new PropertyDescriptor("color", ExampleLabel.class);
			color.setPropertyEditorClass(ColorEditor.class);
			return new PropertyDescriptor[] {text, alignment, color};
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Gives java.beans metadata for Gadget: a bean descriptor naming its customizer and three property
 * descriptors, each bound to one of Gadget's nested editor classes.
 */
package com.lanrivia.designer.core.tests;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/** Test fixture: names the Gadget's customizer and its property editors. */
public class GadgetBeanInfo extends SimpleBeanInfo {
	public BeanDescriptor getBeanDescriptor() {
		return new BeanDescriptor(Gadget.class, Gadget.Customizer.class);
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		// PropertyDescriptor throws IntrospectionException when it cannot find the matching getter
		// and setter; it is rethrown unchecked because the overridden method declares no checked
		// exception.
		try {
			PropertyDescriptor text = new PropertyDescriptor("text", Gadget.class);
			text.setPropertyEditorClass(Gadget.TextEditor.class);
			PropertyDescriptor mode = new PropertyDescriptor("mode", Gadget.class);
			mode.setPropertyEditorClass(Gadget.ComboEditor.class);
			PropertyDescriptor count = new PropertyDescriptor("count", Gadget.class);
			count.setPropertyEditorClass(Gadget.CountEditor.class);
			// Order is text, mode, count.
			return new PropertyDescriptor[] {text, mode, count};
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

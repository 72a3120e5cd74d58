package com.lanrivia.designer.core.customize;

import com.lanrivia.designer.core.model.JavaInfo;
import com.lanrivia.designer.core.model.property.GenericProperty;
import com.lanrivia.designer.core.model.property.Property;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A copy of a component for its customizer: a new object of the component's class holding the
 * component's property values, and, in parallel lists, each property, its getter and the value it
 * had, so that only the values the customizer changed are written back.
 */
final class JavaInfoState {
	Object object;
	final List<Property> properties = new ArrayList<Property>();
	final List<Method> getters = new ArrayList<Method>();
	final List<Object> oldValues = new ArrayList<Object>();

	static JavaInfoState getState(JavaInfo javaInfo) throws Exception {
		JavaInfoState state = new JavaInfoState();
		Class<?> componentClass = javaInfo.getDescription().getComponentClass();
		state.object = componentClass.getConstructor().newInstance();
		for (Property property : javaInfo.getProperties()) {
			PropertyDescriptor descriptor = ((GenericProperty) property).getDescriptor();
			Object value = property.getValue();
			descriptor.getWriteMethod().invoke(state.object, value);
			state.properties.add(property);
			state.getters.add(descriptor.getReadMethod());
			state.oldValues.add(value);
		}
		return state;
	}
}

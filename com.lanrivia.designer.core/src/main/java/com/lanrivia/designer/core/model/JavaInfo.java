/*
 * Models one component of the designed window. On construction it introspects the object's bean
 * class, wraps each read/write bean property in a GenericProperty with an editor, and then runs
 * the static participators on the finished instance. refresh rebuilds the property list before the
 * ObjectInfo broadcast, so listeners see the new properties. Parent links are used to find the
 * topmost JavaInfo.
 */
package com.lanrivia.designer.core.model;

import com.lanrivia.designer.core.customize.CustomizerSupport;
import com.lanrivia.designer.core.model.property.GenericProperty;
import com.lanrivia.designer.core.model.property.Property;
import com.lanrivia.designer.core.model.property.editor.Custom_EditorProvider;
import com.lanrivia.designer.core.model.property.editor.PropertyEditorProvider;

import java.beans.BeanDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * A component of the designed window: its live object, its variable name, its bean description and
 * its properties.
 */
public class JavaInfo extends ObjectInfo {
	/**
	 * The participators are shared by every instance and run in array order at the end of each
	 * constructor.
	 */
	private static final IJavaInfoInitializationParticipator[] PARTICIPATORS = {new CustomizerSupport()};
	private static final PropertyEditorProvider EDITOR_PROVIDER = new Custom_EditorProvider();

	private final Object m_object;
	private final VariableSupport m_variableSupport;
	private final ComponentDescription m_description;
	private final List<Property> m_properties = new ArrayList<Property>();

	/**
	 * Properties are created before the participators run, so a participator can already read
	 * getProperties.
	 */
	public JavaInfo(Object object, String name) throws Exception {
		m_object = object;
		m_variableSupport = new VariableSupport(name);
		m_description = new ComponentDescription(object.getClass(),
				Introspector.getBeanInfo(object.getClass()).getBeanDescriptor());
		createProperties();
		for (IJavaInfoInitializationParticipator participator : PARTICIPATORS) {
			participator.process(this);
		}
	}

	private void createProperties() throws Exception {
		// Clearing first makes refresh replace the list instead of appending duplicates.
		m_properties.clear();
		for (PropertyDescriptor descriptor : Introspector.getBeanInfo(m_object.getClass()).getPropertyDescriptors()) {
			// Properties that lack either a getter or a setter are skipped, because
			// GenericProperty reads and writes through both.
			if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
				Class<?> editorType = descriptor.getPropertyEditorClass();
				// When the descriptor names no editor class, the property gets a null editor, and
				// PropertyTable then paints its value as plain text.
				m_properties.add(new GenericProperty(this, descriptor,
						editorType == null ? null : EDITOR_PROVIDER.getEditorForEditorType(editorType)));
			}
		}
	}

	/**
	 * Properties are made anew, so that their editors read the changed values.
	 */
	public void refresh() throws Exception {
		createProperties();
		// The properties are rebuilt before the broadcast, so every listener that reacts to the
		// refresh reads the new list.
		super.refresh();
	}

	public Object getObject() {
		return m_object;
	}

	public VariableSupport getVariableSupport() {
		return m_variableSupport;
	}

	public ComponentDescription getDescription() {
		return m_description;
	}

	/**
	 * The bean's read/write properties, each with the editor its PropertyDescriptor names.
	 */
	public List<Property> getProperties() {
		return m_properties;
	}

	public JavaInfo getRootJava() {
		// Climbs while the parent is a JavaInfo, so the first non-JavaInfo parent, or no parent at
		// all, stops the climb at this node.
		return getParent() instanceof JavaInfo ? ((JavaInfo) getParent()).getRootJava() : this;
	}

	public List<JavaInfo> getChildrenJava() {
		// A new list is built on each call, and children that are not JavaInfo are left out.
		List<JavaInfo> children = new ArrayList<JavaInfo>();
		for (ObjectInfo child : getChildren()) {
			if (child instanceof JavaInfo) {
				children.add((JavaInfo) child);
			}
		}
		return children;
	}

	public static final class VariableSupport {
		private final String m_name;

		VariableSupport(String name) {
			m_name = name;
		}

		public boolean hasName() {
			// Returns false only when the component was constructed with a null name.
			return m_name != null;
		}

		public String getName() {
			return m_name;
		}
	}

	public static final class ComponentDescription {
		private final Class<?> m_componentClass;
		private final BeanDescriptor m_beanDescriptor;

		ComponentDescription(Class<?> componentClass, BeanDescriptor beanDescriptor) {
			m_componentClass = componentClass;
			m_beanDescriptor = beanDescriptor;
		}

		public Class<?> getComponentClass() {
			return m_componentClass;
		}

		public BeanDescriptor getBeanDescriptor() {
			return m_beanDescriptor;
		}
	}
}

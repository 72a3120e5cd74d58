package com.lanrivia.designer.core.model.property.editor;

/**
 * An editor that gives the Java source of a value.
 */
public interface IValueSourcePropertyEditor {
	String getValueSource(Object value) throws Exception;
}

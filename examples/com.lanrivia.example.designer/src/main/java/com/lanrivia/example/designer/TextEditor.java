/*
 * Keeps a String that is shown and edited as text and rendered as a Java string literal.
 */
package com.lanrivia.example.designer;

import com.swtdesigner.api.property.editor.IPropertyEditorSite;
import com.swtdesigner.api.swt.property.editor.ITextPropertyEditor;

/**
 * A text editor for a String property.
 */
public class TextEditor implements ITextPropertyEditor {
	private String value;

	public void initialize(IPropertyEditorSite site) {
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = (String) value;
	}

	public String getText() {
		return value;
	}

	public void setText(String text) {
		value = text;
	}

	public String getJavaSource() {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled: a"b\ gives "a\"b\\".
		return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}

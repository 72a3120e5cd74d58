/*
 * Holds a label's text, alignment and color, and reports each change to registered listeners as a
 * bound property; that is how the designer window learns of edits.
 */
package com.lanrivia.example.designer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * The component author's bean: a label with a text, an alignment and a color.
 */
public class ExampleLabel {
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private String text = "Hello";
	private int alignment = SWT.LEFT;
	private RGB color = new RGB(0, 0, 0);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// Arguments are evaluated left to right, so the old value is read before the assignment,
		// and the assignment yields the new value. PropertyChangeSupport fires nothing when the
		// old and new values are equal and non-null.
		changes.firePropertyChange("text", this.text, this.text = text);
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		changes.firePropertyChange("alignment", this.alignment, this.alignment = alignment);
	}

	public RGB getColor() {
		return color;
	}

	public void setColor(RGB color) {
		changes.firePropertyChange("color", this.color, this.color = color);
	}
}

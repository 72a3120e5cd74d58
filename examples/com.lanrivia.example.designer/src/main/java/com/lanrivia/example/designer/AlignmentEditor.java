/*
 * Maps a combo position to an SWT alignment constant. NAMES and VALUES are parallel arrays, so
 * index picks both the item shown and the int stored, and getJavaSource rebuilds the constant's
 * field name from the same name.
 */
package com.lanrivia.example.designer;

import com.swtdesigner.api.property.editor.IPropertyEditorSite;
import com.swtdesigner.api.swt.property.editor.IComboPropertyEditor;

import org.eclipse.swt.SWT;

/**
 * A combo editor for an SWT alignment constant.
 */
public class AlignmentEditor implements IComboPropertyEditor {
	private static final String[] NAMES = {"LEFT", "CENTER", "RIGHT"};
	private static final int[] VALUES = {SWT.LEFT, SWT.CENTER, SWT.RIGHT};
	private int index;

	public void initialize(IPropertyEditorSite site) {
	}

	public Object getValue() {
		return VALUES[index];
	}

	/**
	 * A value that matches none of VALUES leaves index, and so the item shown, as it was.
	 */
	public void setValue(Object value) {
		for (int i = 0; i < VALUES.length; i++) {
			if (VALUES[i] == (Integer) value) {
				index = i;
			}
		}
	}

	public String getText() {
		return NAMES[index];
	}

	public String[] getItems() {
		return NAMES;
	}

	public void setSelection(int idx, String text) {
		if (idx >= 0) {
			index = idx;
		}
	}

	public String getJavaSource() {
		return "SWT." + NAMES[index];
	}
}

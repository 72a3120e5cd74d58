/*
 * Serves as the test bean behind GadgetBeanInfo. Each of its three setters appends a "name=value"
 * entry to writes before storing, so a test can read which properties were set and in what order.
 * The nested editors cover a text, a combo and a painted row with a button, and BeanInfo binds
 * each of the three properties to one of them. CountEditor keeps its switches and observations in
 * static fields, so a test reaches every instance through them. The customizer writes into its
 * model on every text change.
 */
package com.lanrivia.designer.core.tests;

import com.swtdesigner.api.cmt.CmtPropertyState;
import com.swtdesigner.api.property.editor.IPropertyEditorSite;
import com.swtdesigner.api.swt.customizer.ICustomizer;
import com.swtdesigner.api.swt.property.editor.IButtonPropertyEditor;
import com.swtdesigner.api.swt.property.editor.IComboPropertyEditor;
import com.swtdesigner.api.swt.property.editor.IPaintPropertyEditor;
import com.swtdesigner.api.swt.property.editor.IPropertyEditorExt;
import com.swtdesigner.api.swt.property.editor.ITextPropertyEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/** Test fixture: a component author's bean (see GadgetBeanInfo), its editors and its customizer. */
public class Gadget {
	/**
	 * Package-private so tests in this package read it directly; for example setCount(3) appends
	 * "count=3", and a repeated set appends again.
	 */
	final List<String> writes = new ArrayList<String>();
	private String text = "start";
	/**
	 * "B" is one of the three items ComboEditor offers, so the combo starts on an entry it lists.
	 */
	private String mode = "B";
	private int count;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		writes.add("text=" + text);
		this.text = text;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		writes.add("mode=" + mode);
		this.mode = mode;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		writes.add("count=" + count);
		this.count = count;
	}

	public static class TextEditor implements ITextPropertyEditor {
		private String value;

		public void initialize(IPropertyEditorSite site) {
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			// The cast requires a String or null; any other type throws ClassCastException.
			this.value = (String) value;
		}

		public String getText() {
			return value;
		}

		public void setText(String text) {
			value = text;
		}

		public String getJavaSource() {
			// The value is wrapped in double quotes as a Java string literal, for example hi
			// becomes "hi" with the quotes.
			return "\"" + value + "\"";
		}
	}

	public static class ComboEditor implements IComboPropertyEditor {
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

		public String[] getItems() {
			return new String[] {"A", "B", "C"};
		}

		/**
		 * The index is ignored; only the item text is kept as the value.
		 */
		public void setSelection(int idx, String text) {
			value = text;
		}

		public String getJavaSource() {
			return "\"" + value + "\"";
		}
	}

	/** Paints its row; its button adds one, and is accepted only while accept is true. */
	public static class CountEditor implements IPaintPropertyEditor, IPropertyEditorExt {
		/**
		 * Static and shared by every CountEditor, so a test sets it before the button is clicked.
		 */
		static boolean accept;
		/**
		 * Holds the state given to whichever instance received setPropertyState last.
		 */
		static CmtPropertyState state;
		static boolean painted;
		private int value;

		public void initialize(IPropertyEditorSite site) {
		}

		public void setPropertyState(CmtPropertyState propertyState) {
			state = propertyState;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			// Unboxing needs a non-null Integer; null throws NullPointerException.
			this.value = (Integer) value;
		}

		public void paint(GC gc, Rectangle bounds, boolean editor) {
			painted = true;
		}

		public Image getButtonImage() {
			return null;
		}

		public boolean onButtonClick() {
			// The increment stays even when false is returned, so a value of 4 becomes 5 either
			// way.
			value++;
			return accept;
		}

		public String getJavaSource() {
			return Integer.toString(value);
		}
	}

	/**
	 * Not bound to any property in GadgetBeanInfo; it only offers a button and always reports
	 * false.
	 */
	public static class ButtonOnlyEditor implements IButtonPropertyEditor {
		public Image getButtonImage() {
			return null;
		}

		public boolean onButtonClick() {
			return false;
		}
	}

	/** Changes the text of the object it customizes at once. */
	public static class Customizer implements ICustomizer {
		public Control createControl(Composite parent, Object model) {
			Text text = new Text(parent, SWT.BORDER);
			// The listener is added before the text is set, so setText("customized") below already
			// fires it and writes "text=customized" into the model; the model must be a Gadget or
			// the cast fails.
			text.addModifyListener(event -> ((Gadget) model).setText(text.getText()));
			text.setText("customized");
			return text;
		}
	}
}

/*
 * Builds a two-column panel with a caption and a text field that shows the label's current text.
 * Every edit of the field is written straight into the model through setText.
 */
package com.lanrivia.example.designer;

import com.swtdesigner.api.swt.customizer.ICustomizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The label's customizer: edits its text.
 */
public class ExampleLabelCustomizer implements ICustomizer {
	public Control createControl(Composite parent, Object model) {
		// model must be an ExampleLabel; anything else makes the cast throw ClassCastException.
		final ExampleLabel label = (ExampleLabel) model;
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText("Text:");
		final Text text = new Text(composite, SWT.BORDER);
		text.setText(label.getText());
		text.addModifyListener(event -> label.setText(text.getText()));
		return composite;
	}
}

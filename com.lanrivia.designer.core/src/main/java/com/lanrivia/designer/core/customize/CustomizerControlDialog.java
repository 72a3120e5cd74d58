/*
 * A JFace dialog titled "Customize" whose content area is filled by the customizer's own control
 * for the object. OK and Cancel come from the JFace base class.
 */
package com.lanrivia.designer.core.customize;

import com.swtdesigner.api.swt.customizer.ICustomizer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog holding the customizer's control for the object, with OK and Cancel.
 */
final class CustomizerControlDialog extends Dialog {
	private final ICustomizer m_customizer;
	private final Object m_object;

	CustomizerControlDialog(Shell parentShell, ICustomizer customizer, Object object) {
		super(parentShell);
		m_customizer = customizer;
		m_object = object;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Customize");
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// The customizer builds its controls inside the area that the base class created, so they
		// get its standard margins and layout.
		m_customizer.createControl(area, m_object);
		return area;
	}
}

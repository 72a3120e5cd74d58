package com.lanrivia.designer.core.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;

/**
 * The read-only combo that property editors place in the value cell.
 */
public class CCombo3 extends CCombo {
	public CCombo3(Composite parent, int style) {
		super(parent, style | SWT.READ_ONLY | SWT.FLAT);
	}
}

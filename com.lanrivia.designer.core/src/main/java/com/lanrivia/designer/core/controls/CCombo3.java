/*
 * Wraps a CCombo inside a plain Composite so that property editors can size and listen to the
 * combo as a single control. Each item, selection and listener call is passed straight to the
 * inner combo. The one exception is addListener, which sends only key-down events to the combo.
 */
package com.lanrivia.designer.core.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

/**
 * The read-only combo that property editors place in the value cell: a flat CCombo (which can't be
 * subclassed) filling this composite, which hands on its items and listeners.
 */
public class CCombo3 extends Composite {
	private final CCombo m_combo;

	public CCombo3(Composite parent, int style) {
		super(parent, SWT.NONE);
		// FillLayout stretches the single combo over whatever bounds the composite is given, so
		// setting bounds on this composite sizes the combo.
		setLayout(new FillLayout());
		// READ_ONLY and FLAT are always added to the caller's style, so the combo never accepts
		// typed text.
		m_combo = new CCombo(this, style | SWT.READ_ONLY | SWT.FLAT);
	}

	public void add(String item) {
		m_combo.add(item);
	}

	public String getItem(int index) {
		return m_combo.getItem(index);
	}

	public int getItemCount() {
		return m_combo.getItemCount();
	}

	public int getSelectionIndex() {
		return m_combo.getSelectionIndex();
	}

	public void setText(String text) {
		m_combo.setText(text);
	}

	public void addSelectionListener(SelectionListener listener) {
		m_combo.addSelectionListener(listener);
	}

	public void addFocusListener(FocusListener listener) {
		m_combo.addFocusListener(listener);
	}

	public void addMouseListener(MouseListener listener) {
		m_combo.addMouseListener(listener);
	}

	/**
	 * Keys go to the focused inner combo, so key-down listeners must sit there to fire. Every
	 * other event type is registered on this composite itself.
	 */
	public void addListener(int eventType, Listener listener) {
		if (eventType == SWT.KeyDown) {
			m_combo.addListener(eventType, listener);
		} else {
			super.addListener(eventType, listener);
		}
	}
}

/*
 * Wraps an external editor object, an IPropertyEditor, an IButtonPropertyEditor or both, as a
 * PropertyEditor for the property table. Button and paint editors get a button presentation, and
 * paint editors draw the cell themselves; other cells are drawn from text. Activation creates a
 * Text or CCombo3 control with an EditProcessor that moves values between control, editor and
 * property. Deactivation saves through that processor and disposes the control. Every path runs
 * through initializeEditor, whose m_property records the single property the wrapped editor is
 * currently bound to; passing another property rebinds it.
 */
package com.lanrivia.designer.core.model.property.editor;

import com.lanrivia.designer.core.DesignerPlugin;
import com.lanrivia.designer.core.controls.CCombo3;
import com.lanrivia.designer.core.model.property.GenericProperty;
import com.lanrivia.designer.core.model.property.Property;
import com.lanrivia.designer.core.model.property.editor.presentation.ButtonPropertyEditorPresentation;
import com.lanrivia.designer.core.model.property.editor.presentation.PropertyEditorPresentation;
import com.lanrivia.designer.core.model.property.table.PropertyTable;
import com.lanrivia.designer.core.utils.ui.DrawUtils;
import com.swtdesigner.api.cmt.CmtPropertyStateImpl;
import com.swtdesigner.api.property.editor.IPropertyEditorSite;
import com.swtdesigner.api.swt.property.editor.IButtonPropertyEditor;
import com.swtdesigner.api.swt.property.editor.IComboPropertyEditor;
import com.swtdesigner.api.swt.property.editor.IPaintPropertyEditor;
import com.swtdesigner.api.swt.property.editor.IPropertyEditor;
import com.swtdesigner.api.swt.property.editor.IPropertyEditorExt;
import com.swtdesigner.api.swt.property.editor.ITextPropertyEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class CustomPropertyEditor extends PropertyEditor implements IValueSourcePropertyEditor {
	/**
	 * Kept uncast so the IPropertyEditorExt check in initializeEditor can see the original object.
	 */
	private final Object m_editorObject;
	private final IPropertyEditor m_editor;
	private final IButtonPropertyEditor m_button;
	private final PropertyEditorPresentation m_presentation;
	/**
	 * Property the editor was last bound to; it is null until a first initializeEditor call gets
	 * through initialize, and getValueSource returns null while it is null.
	 */
	private Property m_property;
	/**
	 * True between activate and deactivate, and passed to IPaintPropertyEditor.paint.
	 */
	private boolean m_focused = false;
	private Control m_control;
	/**
	 * Set while the text processor writes a value, so a FocusOut arriving during that write does
	 * not start a nested deactivateEditor(true).
	 */
	private boolean m_ignoreFocusLost;
	/**
	 * Processor of the active control, or null when no control exists; deactivate saves only when
	 * it is non-null.
	 */
	private EditProcessor m_eventProcessor;

	////////////////////////////////////////////////////////////////////////////
	//
	// Life cycle
	//
	////////////////////////////////////////////////////////////////////////////
	public CustomPropertyEditor(Object editor) {
		m_editorObject = editor;
		m_editor = editor instanceof IPropertyEditor ? (IPropertyEditor) editor : null;
		m_button = editor instanceof IButtonPropertyEditor ? (IButtonPropertyEditor) editor : null;
		// One object may implement both interfaces; the assert requires at least one, but only
		// when assertions are enabled.
		assert m_button != null || m_editor != null;
		m_presentation = initializePresentation();
	}

	/**
	 * The button editor is checked first, so an object that is both a button editor and a paint
	 * editor gets the first presentation; null lets getPresentation fall back to the default.
	 */
	private PropertyEditorPresentation initializePresentation() {
		if (m_button != null) {
			return new ButtonPropertyEditorPresentation() {
				@Override
				protected Image getImage() {
					return m_button.getButtonImage();
				}

				@Override
				protected void onClick(PropertyTable propertyTable, Property property)
						throws Exception {
					initializeEditor(property);
					// A true result from onButtonClick means the value should be stored; a
					// button-only object has no getValue here, so nothing is written back for it.
					if (m_button.onButtonClick()) {
						if (m_editor != null) {
							Object newValue = m_editor.getValue();
							property.setValue(newValue);
						}
					}
				}
			};
		}
		if (m_editor instanceof IPaintPropertyEditor) {
			return new ButtonPropertyEditorPresentation() {
				final IPaintPropertyEditor m_paintEditor = (IPaintPropertyEditor) m_editor;

				@Override
				protected Image getImage() {
					return m_paintEditor.getButtonImage();
				}

				@Override
				protected void onClick(PropertyTable propertyTable, Property property)
						throws Exception {
					initializeEditor(property);
					if (m_paintEditor.onButtonClick()) {
						Object newValue = m_paintEditor.getValue();
						property.setValue(newValue);
					}
				}
			};
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Initialization
	//
	////////////////////////////////////////////////////////////////////////////
	private void initializeEditor(final Property property) {
		// The editor is initialized once per property; repeated paint and getText calls for the
		// same property only give it the current value, which may have changed by another route.
		// m_property is assigned last, so a failing initialize is retried on the next call.
		if (m_property == property) {
			if (m_editor != null) {
				try {
					m_editor.setValue(property.getValue());
				} catch (Throwable e) {
					DesignerPlugin.log(e);
				}
			}
			return;
		}
		if (m_editor != null) {
			// initialize
			m_editor.initialize(new IPropertyEditorSite() {
				public Shell getShell() {
					return DesignerPlugin.getShell();
				}

				public void setValue(Object value) {
					try {
						property.setValue(value);
					} catch (Throwable e) {
						DesignerPlugin.log(e);
					}
				}
			});
			// set value
			try {
				m_editor.setValue(property.getValue());
			} catch (Throwable e) {
				DesignerPlugin.log(e);
			}
		}
		// Extended editors get a property state built from the GenericProperty's JavaInfo; this
		// happens only when the editor is bound to a new property, because the same-property path
		// returns earlier.
		if (m_editorObject instanceof IPropertyEditorExt && property instanceof GenericProperty) {
			IPropertyEditorExt extEditor = (IPropertyEditorExt) m_editorObject;
			GenericProperty genericProperty = (GenericProperty) property;
			extEditor.setPropertyState(new CmtPropertyStateImpl(genericProperty.getJavaInfo()));
		}
		m_property = property;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Presentation
	//
	////////////////////////////////////////////////////////////////////////////
	@Override
	public PropertyEditorPresentation getPresentation() {
		return m_presentation == null ? super.getPresentation() : m_presentation;
	}
	@Override
	public void paint(Property property, GC gc, int x, int y, int width, int height)
			throws Exception {
		// Paint editors are rebound and draw the whole cell, including the focused state; the
		// others get the text from getText and draw nothing when it is null.
		if (m_editor instanceof IPaintPropertyEditor) {
			IPaintPropertyEditor paintEditor = (IPaintPropertyEditor) m_editor;
			initializeEditor(property);
			paintEditor.paint(gc, new Rectangle(x, y, width, height), m_focused);
		} else {
			// prepare text
			String text = getText(property);
			// draw
			if (text != null) {
				DrawUtils.drawStringCV(gc, text, x, y, width, height);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Editing
	//
	////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean activate(PropertyTable propertyTable, Property property, Point location) throws Exception {
		// A text editor gets a Text and a combo editor a CCombo3; a button-only editor gets no
		// control, yet true is returned in every case.
		super.activate(propertyTable, property, location);
		if (m_editor instanceof ITextPropertyEditor) {
			activateText(propertyTable, property);
		}
		if (m_editor instanceof IComboPropertyEditor) {
			activateCombo(propertyTable, property);
		}
		m_focused = true;
		return true;
	}
	@Override
	public void setBounds(Rectangle bounds) {
		// Keeps the active control placed over the cell as the table moves it.
		if (m_control != null) {
			m_control.setBounds(bounds);
		}
		super.setBounds(bounds);
	}
	@Override
	public void deactivate(PropertyTable propertyTable, Property property, boolean save) {
		// save value
		if (save && m_eventProcessor != null) {
			// If the save fails, the table is told to deactivate without saving and is given the
			// exception.
			try {
				m_eventProcessor.toProperty(property);
			} catch (Throwable e) {
				propertyTable.deactivateEditor(false);
				propertyTable.handleException(e);
			}
		}
		// dispose control
		if (m_control != null) {
			// Clearing the reference stops setBounds from touching the disposed control.
			m_control.dispose();
			m_control = null;
		}
		// cleanup
		m_eventProcessor = null;
		m_focused = false;
		// process other
		super.deactivate(propertyTable, property, save);
	}
	/**
	 * Typing a printable character (character != 0) without Alt or Ctrl on an inactive cell opens
	 * the editor and replays the key into the new control, so typing "7" starts editing with that
	 * keystroke.
	 */
	public void keyDown(final PropertyTable propertyTable,
			final Property property,
			KeyEvent evt) throws Exception {
		boolean altDown = (evt.stateMask & SWT.ALT) != 0;
		boolean ctrlDown = (evt.stateMask & SWT.CTRL) != 0;
		if (evt.character != 0 && !altDown && !ctrlDown) {
			propertyTable.activateEditor(property, null);
			// send event to editable control
			postKeyEvent(SWT.KeyDown, evt);
			postKeyEvent(SWT.KeyUp, evt);
		}
	}
	/**
	 * Display.getCurrent() is non-null only on the UI thread, so this must run there; the posted
	 * event carries only type, keyCode and character.
	 */
	private static void postKeyEvent(int type, KeyEvent evt) {
		Event event = new Event();
		event.type = type;
		event.keyCode = evt.keyCode;
		event.character = evt.character;
		Display.getCurrent().post(event);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// IValueSourcePropertyEditor
	//
	////////////////////////////////////////////////////////////////////////////
	public String getValueSource(Object value) throws Exception {
		// The editor takes the value first, so the source is that of the value written, also when it
		// was written elsewhere (by a customizer).
		if (m_editor != null && m_property != null) {
			// Because the editor is written to here, its current value afterwards is this value,
			// not the property's value.
			m_editor.setValue(value);
			return m_editor.getJavaSource();
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Other implementation
	//
	////////////////////////////////////////////////////////////////////////////
	private String getText(Property property) throws Exception{
		initializeEditor(property);
		if (m_editor instanceof ITextPropertyEditor) {
			return ((ITextPropertyEditor) m_editor).getText();
		}
		if (m_editor instanceof IComboPropertyEditor) {
			return ((IComboPropertyEditor) m_editor).getText();
		}
		Object value = property.getValue();
		if (value != null && value != Property.UNKNOWN_VALUE) {
			return value.toString();
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Text editing
	//
	////////////////////////////////////////////////////////////////////////////
	private void activateText(final PropertyTable propertyTable,
			final Property property) throws Exception {
		// create control
		final Text textControl = new Text(propertyTable, SWT.NONE);
		textControl.setFocus();
		// The processor must exist before the listeners below, which call it through
		// m_eventProcessor.
		m_eventProcessor = getTextProcessor(textControl);
		// key listener
		textControl.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				try {
					m_eventProcessor.processEvent(propertyTable, property, e);
				} catch (Throwable ex) {
					propertyTable.deactivateEditor(false);
					propertyTable.handleException(ex);
				}
			}
		});
		// focus listener
		textControl.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event event) {
				// Losing focus saves and closes the editor, unless a save is already in progress.
				if (!m_ignoreFocusLost) {
					propertyTable.deactivateEditor(true);
				}
			}
		});
		// initialize value
		m_eventProcessor.toWidget(property);
		m_control = textControl;
	}
	private EditProcessor getTextProcessor(final Text textControl) {
		return new EditProcessor() {
			final ITextPropertyEditor m_textEditor = (ITextPropertyEditor) m_editor;
			final Text m_textControl = textControl;
			// Text last shown or saved; toProperty writes only when the control differs from it.
			// For example, if "10" is shown and the user types "12", Enter writes 12 and records
			// "12", and the save on focus loss then finds no change.
			private String m_currentText;

			public void toProperty(Property property) throws Exception {
				initializeEditor(property);
				String text = m_textControl.getText();
				if (!m_currentText.equals(text)) {
					// save value
					try {
						m_ignoreFocusLost = true;
						// The editor turns the typed text into the value object, which is then
						// read back with getValue.
						m_textEditor.setText(text);
						Object newValue = m_textEditor.getValue();
						property.setValue(newValue);
					} finally {
						m_ignoreFocusLost = false;
					}
					// OK, done
					m_currentText = text;
				}
			}
			public void toWidget(Property property) throws Exception {
				initializeEditor(property);
				String value = m_textEditor.getText();
				if (value == null) {
					// A null editor text is shown as an empty field, so m_currentText is never
					// null after toWidget.
					value = "";
				}
				m_currentText = value;
				m_textControl.setText(value);
				m_textControl.selectAll();
			}
			public void processEvent(PropertyTable propertyTable,
					Property property,
					TypedEvent e) throws Exception {
				KeyEvent ke = (KeyEvent) e;
				// Enter saves but keeps the editor open; Escape closes it without saving.
				if (ke.character == SWT.CR) {
					toProperty(property);
				} else if (ke.keyCode == SWT.ESC) {
					propertyTable.deactivateEditor(false);
				} else if (ke.keyCode == SWT.ARROW_UP || ke.keyCode == SWT.ARROW_DOWN) {
					// doit = false keeps the Text from handling the arrow key. The value is saved
					// (a failure is logged), then the editor is deactivated and the arrow key is
					// passed to the table to navigate.
					ke.doit = false;
					try {
						toProperty(property);
					} catch (Exception ex) {
						DesignerPlugin.log(ex);
					}
					propertyTable.deactivateEditor(true);
					propertyTable.navigate(ke);
				}
			}
		};
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Combo editing
	//
	////////////////////////////////////////////////////////////////////////////
	private void activateCombo(final PropertyTable propertyTable,
			final Property property) throws Exception {
		// create control
		final CCombo3 comboControl = new CCombo3(propertyTable, SWT.NONE);
		// Items are added in the editor's order, so a combo index matches the index into getItems.
		for (String item : ((IComboPropertyEditor) m_editor).getItems()) {
			comboControl.add(item);
		}
		// Created before the listeners, which call it through m_eventProcessor.
		m_eventProcessor = getComboProcessor(comboControl);
		comboControl.setFocus();
		// focus listener
		comboControl.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				propertyTable.deactivateEditor(true);
			}
		});
		comboControl.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					m_eventProcessor.processEvent(propertyTable, property, e);
				} catch (Exception ex) {
					DesignerPlugin.log(ex);
				}
			}
		});
		// key listener
		comboControl.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				if (event.keyCode == SWT.ESC) {
					propertyTable.deactivateEditor(false);
				}
			}
		});
		// mouse listener
		comboControl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				try {
					m_eventProcessor.processEvent(propertyTable, property, e);
				} catch (Exception ex) {
					DesignerPlugin.log(ex);
				}
			}
		});
		// initialize value
		m_eventProcessor.toWidget(property);
		m_control = comboControl;
	}
	private EditProcessor getComboProcessor(final CCombo3 comboControl) {
		return new EditProcessor() {
			final IComboPropertyEditor m_comboEditor = (IComboPropertyEditor) m_editor;
			final CCombo3 m_comboControl = comboControl;
			private int m_index;
			// toProperty writes only after an event has set this flag and clears it in finally, so
			// the save in deactivate writes nothing unless a selection is pending.
			private boolean m_processEvent;

			public void processEvent(PropertyTable propertyTable,
					Property property,
					TypedEvent e) throws Exception {
				// double click selects the next item
				if (e instanceof MouseEvent) {
					MouseEvent me = (MouseEvent) e;
					if (me.count == 2) {
						// Double-clicking advances the selection by one and wraps around. With 3
						// items and index 2, (2+1)%3 = 0 selects the first; with no selection, -1
						// + 1 = 0.
						m_index = (m_comboControl.getSelectionIndex() + 1)
								% m_comboControl.getItemCount();
						m_processEvent = true;
						toProperty(property);
						// Reloads the control from the editor so it shows the value just written.
						toWidget(property);
					}
				}
				// selection event
				if (e instanceof SelectionEvent) {
					m_index = m_comboControl.getSelectionIndex();
					m_processEvent = true;
					toProperty(property);
				}
			}
			public void toProperty(Property property) throws Exception {
				initializeEditor(property);
				if (m_processEvent) {
					try {
						String value = null;
						// A negative index passes a null item text to setSelection.
						if (m_index >= 0) {
							value = m_comboControl.getItem(m_index);
						}
						m_comboEditor.setSelection(m_index, value);
						Object newValue = m_comboEditor.getValue();
						property.setValue(newValue);
					} finally {
						m_processEvent = false;
					}
				}
			}
			public void toWidget(Property property) throws Exception {
				initializeEditor(property);
				String value = m_comboEditor.getText();
				if (value == null) {
					value = "";
				}
				m_comboControl.setText(value);
				// The index is read back from the control after the text is set, so the next
				// double-click starts from what is shown.
				m_index = m_comboControl.getSelectionIndex();
			}
		};
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// EditProcessor
	//
	////////////////////////////////////////////////////////////////////////////
	private interface EditProcessor {
		void toWidget(Property property) throws Exception;
		void toProperty(Property property) throws Exception;
		void processEvent(PropertyTable propertyTable,
				Property property,
				TypedEvent e) throws Exception;
	}
}

/*
 * Paints a two-column table of properties on a Canvas, with a fixed title column and the value
 * drawn by each property's editor. Rows are addressed by index, with height taken from the font.
 * Clicking a value cell activates the editor, which must take part in deactivation; clicking a
 * title selects the row. The table tracks the selection and at most one active editor. Exceptions
 * from editors are logged so painting and input continue.
 */
package com.lanrivia.designer.core.model.property.table;

import com.lanrivia.designer.core.DesignerPlugin;
import com.lanrivia.designer.core.model.property.Property;
import com.lanrivia.designer.core.model.property.editor.PropertyEditor;
import com.lanrivia.designer.core.model.property.editor.presentation.PropertyEditorPresentation;
import com.lanrivia.designer.core.utils.ui.DrawUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * The property table: a row for each property, its title at the left and its value at the right,
 * painted, presented and edited by the property's editor.
 */
public class PropertyTable extends Canvas {
	/**
	 * Fixed width of the title column in pixels; value cells start here.
	 */
	private static final int TITLE_WIDTH = 120;

	private final List<Property> m_properties = new ArrayList<Property>();
	/**
	 * Index into m_properties, or -1 when no row is selected.
	 */
	private int m_selection = -1;
	/**
	 * Set only while an editor has returned true from activate; m_activeProperty is the property
	 * it edits.
	 */
	private PropertyEditor m_activeEditor;
	private Property m_activeProperty;

	public PropertyTable(Composite parent, int style) {
		super(parent, style | SWT.BORDER);
		addListener(SWT.Paint, event -> paint(event.gc));
		addListener(SWT.MouseDown, this::mouseDown);
		addListener(SWT.KeyDown, this::keyDown);
		// Enter is not used for traversal, so it arrives as a key-down event.
		addListener(SWT.Traverse, event -> event.doit = event.detail != SWT.TRAVERSE_RETURN);
	}

	public void setInput(List<Property> properties) {
		// Any active edit is dropped unsaved before the rows change.
		deactivateEditor(false);
		// Presentations of the old rows are hidden so their buttons are disposed before the list
		// is replaced.
		for (Property property : m_properties) {
			if (property.getEditor() != null && property.getEditor().getPresentation() != null) {
				property.getEditor().getPresentation().hide(this, property);
			}
		}
		m_properties.clear();
		m_properties.addAll(properties);
		m_selection = -1;
		redraw();
	}

	private int getRowHeight() {
		GC gc = new GC(this);
		// Row height is the font height plus 6; for example, a 15-pixel font gives 21-pixel rows.
		int height = gc.getFontMetrics().getHeight() + 6;
		gc.dispose();
		return height;
	}

	/**
	 * @return the value cell of the property, at the right of its title.
	 */
	public Rectangle getValueBounds(Property property) {
		int height = getRowHeight();
		int width = getClientArea().width - TITLE_WIDTH;
		// For example, the third property (index 2) with 21-pixel rows gets y = 42 and the client
		// width minus 120.
		return new Rectangle(TITLE_WIDTH, m_properties.indexOf(property) * height, width, height);
	}

	private void paint(GC gc) {
		for (int i = 0; i < m_properties.size(); i++) {
			Property property = m_properties.get(i);
			Rectangle cell = getValueBounds(property);
			// Only the title column is highlighted for the selected row.
			if (i == m_selection) {
				gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
				gc.fillRectangle(0, cell.y, TITLE_WIDTH, cell.height);
				gc.setBackground(getBackground());
			}
			DrawUtils.drawStringCV(gc, property.getTitle(), 4, cell.y, TITLE_WIDTH - 8, cell.height);
			gc.drawLine(0, cell.y + cell.height - 1, cell.x + cell.width, cell.y + cell.height - 1);
			gc.drawLine(TITLE_WIDTH - 1, cell.y, TITLE_WIDTH - 1, cell.y + cell.height);
			try {
				PropertyEditor editor = property.getEditor();
				// Without an editor, the raw value is painted as text via String.valueOf.
				if (editor == null) {
					DrawUtils.drawStringCV(gc, String.valueOf(property.getValue()), cell.x + 4, cell.y, cell.width - 8,
							cell.height);
					continue;
				}
				PropertyEditorPresentation presentation = editor.getPresentation();
				if (presentation != null) {
					// The presentation's width is removed first, so the editor's text stops before
					// the button; height - 1 keeps the row's bottom line visible.
					cell.width -= presentation.show(this, property, cell.x, cell.y, cell.width, cell.height - 1);
				}
				editor.paint(property, gc, cell.x + 4, cell.y, cell.width - 8, cell.height - 1);
			} catch (Throwable e) {
				handleException(e);
			}
		}
	}

	private void mouseDown(Event event) {
		// For example, y = 50 with 21-pixel rows gives row 2.
		int row = event.y / getRowHeight();
		// A click below the last row saves and closes any active editor.
		if (row >= m_properties.size()) {
			deactivateEditor(true);
			return;
		}
		Property property = m_properties.get(row);
		if (event.x >= TITLE_WIDTH) {
			// The location is relative to the value cell; for example, a click at (150, 50) on row
			// 2 gives (30, 8).
			activateEditor(property, new Point(event.x - TITLE_WIDTH, event.y - getValueBounds(property).y));
		} else {
			// A title click saves the edit, selects the row and pulls focus back to the table.
			deactivateEditor(true);
			m_selection = row;
			forceFocus();
			redraw();
		}
	}

	private void keyDown(Event event) {
		KeyEvent keyEvent = new KeyEvent(event);
		if (event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN) {
			navigate(keyEvent);
		} else if (m_activeEditor == null && m_selection != -1) {
			Property property = m_properties.get(m_selection);
			try {
				if (property.getEditor() != null) {
					property.getEditor().keyDown(this, property, keyEvent);
				}
			} catch (Throwable e) {
				handleException(e);
			}
		}
	}

	/**
	 * Selects the property and activates its editor; a previously active editor saves first.
	 */
	public void activateEditor(Property property, Point location) {
		// The previous editor saves before the new one starts.
		deactivateEditor(true);
		m_selection = m_properties.indexOf(property);
		redraw();
		PropertyEditor editor = property.getEditor();
		try {
			// Only an editor that returns true becomes active and is given the value cell's
			// bounds.
			if (editor != null && editor.activate(this, property, location)) {
				m_activeEditor = editor;
				m_activeProperty = property;
				editor.setBounds(getValueBounds(property));
			}
		} catch (Throwable e) {
			handleException(e);
		}
	}

	public void deactivateEditor(boolean save) {
		if (m_activeEditor != null) {
			PropertyEditor editor = m_activeEditor;
			// The field is cleared before deactivate, so a call back into deactivateEditor from
			// the editor does nothing.
			m_activeEditor = null;
			editor.deactivate(this, m_activeProperty, save);
			// the table itself, not its first child (a presentation's button), takes the keys
			forceFocus();
		}
		redraw();
	}

	public void handleException(Throwable e) {
		DesignerPlugin.log(e);
	}

	/**
	 * Moves the selection up or down by one row for the arrow keys.
	 */
	public void navigate(KeyEvent event) {
		// Any key other than up or down gives a step of 0 and changes nothing.
		int step = event.keyCode == SWT.ARROW_UP ? -1 : event.keyCode == SWT.ARROW_DOWN ? 1 : 0;
		int selection = m_selection + step;
		// From -1, the down arrow selects row 0; steps past either end are ignored.
		if (step != 0 && selection >= 0 && selection < m_properties.size()) {
			m_selection = selection;
			redraw();
		}
	}
}

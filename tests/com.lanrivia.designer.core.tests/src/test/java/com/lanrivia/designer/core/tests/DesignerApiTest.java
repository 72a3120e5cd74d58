/*
 * Drives the designer core's property table, editor provider, context menu and component tree
 * against a Gadget bean wrapped in a JavaInfo named gadget1, and asserts what each custom editor
 * writes back. setUp builds a fresh shell and table before every test and tearDown disposes the
 * shell, so no widget or bean state carries over between tests. type posts real key events to the
 * OS queue and then pumps the event loop, while key and direct notifyListeners calls reach one
 * widget synchronously. Helpers find properties by title, editor controls among the table's
 * children, and the Customize action of a built context menu.
 */
package com.lanrivia.designer.core.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrivia.designer.core.controls.CCombo3;
import com.lanrivia.designer.core.model.JavaInfo;
import com.lanrivia.designer.core.model.property.Property;
import com.lanrivia.designer.core.model.property.editor.CustomPropertyEditor;
import com.lanrivia.designer.core.model.property.editor.Custom_EditorProvider;
import com.lanrivia.designer.core.model.property.editor.IValueSourcePropertyEditor;
import com.lanrivia.designer.core.model.property.table.PropertyTable;
import com.swtdesigner.api.cmt.CmtComponent;
import com.swtdesigner.api.cmt.CmtComponentImpl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Custom property editors, customizers and the component tree, as the designer core joins them. */
public class DesignerApiTest {
	/**
	 * customizeAction puts a marker with this ID into an empty menu before the JavaInfo adds its
	 * entries, as ExampleWindow's menu listener does.
	 */
	private static final String MENU_GROUP = "com.lanrivia.gef.popup.group.additional";

	private Display display;
	private Shell shell;
	private PropertyTable table;
	private Gadget gadget;
	private JavaInfo javaInfo;

	@BeforeEach
	public void setUp() throws Exception {
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		table = new PropertyTable(shell, SWT.NONE);
		gadget = new Gadget();
		javaInfo = new JavaInfo(gadget, "gadget1");
		table.setInput(javaInfo.getProperties());
		shell.setSize(400, 200);
		// The shell is opened so the table is visible, can paint and can take focus; the paint and
		// key tests rely on all three.
		shell.open();
	}

	@AfterEach
	public void tearDown() {
		shell.dispose();
	}

	@Test
	public void providerGivesCustomEditorsForEditorTypesOnly() throws Exception {
		Custom_EditorProvider provider = new Custom_EditorProvider();
		assertTrue(provider.getEditorForEditorType(Gadget.TextEditor.class) instanceof CustomPropertyEditor);
		assertTrue(provider.getEditorForEditorType(Gadget.ButtonOnlyEditor.class) instanceof CustomPropertyEditor);
		assertNull(provider.getEditorForEditorType(String.class));
		assertNull(provider.getEditorForType(String.class));
		assertTrue(property("text").getEditor() instanceof CustomPropertyEditor, "the BeanInfo's editor is used");
	}

	@Test
	public void textEditorStoresOnEnterCancelsOnEscAndMovesOnArrows() throws Exception {
		Property text = property("text");
		// The editor gives no source until the table has activated it for this property, so the
		// source depends on activation.
		assertNull(valueSource(text, "start"), "no source before the editor knows its property");
		table.activateEditor(text, null);
		Text control = child(Text.class);
		assertEquals("start", control.getText());
		control.setText("typed");
		type(SWT.CR);
		// The second Enter must find the text equal to the stored value, so gadget.writes keeps a
		// single entry.
		type(SWT.CR);
		assertEquals(List.of("text=typed"), gadget.writes, "unchanged text writes nothing");
		assertEquals("\"typed\"", valueSource(text, "typed"));
		assertEquals("\"custom\"", valueSource(text, "custom"), "the source of a value written elsewhere");

		control.setText("cancelled");
		// Esc disposes the Text and keeps the value stored by the earlier Enter.
		type(SWT.ESC);
		assertTrue(control.isDisposed());
		assertEquals("typed", gadget.getText());
		// Up moves the selection to the row above text, and 'b' opens that row's editor; the
		// expected CCombo3 shows that this row uses a combo editor.
		type(SWT.ARROW_UP);
		type('b');
		assertNotNull(child(CCombo3.class), "after Esc the table takes the keys: Up selects the row above, a key opens its editor");

		// The value is written through the bean's setter, not the editor, and the editor is then
		// activated again; it must read the current value.
		gadget.setText("elsewhere");
		table.activateEditor(text, null);
		assertEquals("elsewhere", child(Text.class).getText(), "the editor shows a value written by another route");
		child(Text.class).setText("moved");
		// key hands the arrow straight to the Text's listeners, without the OS queue or focus, so
		// its effect is visible at once.
		key(child(Text.class), '\0', SWT.ARROW_DOWN);
		assertEquals("moved", gadget.getText());
		assertNull(child(Text.class), "the arrow key deactivates the editor");

		// a click on a row's title gives the table the keys, wherever the focus was
		child(Button.class).setFocus();
		Event click = new Event();
		click.x = 10;
		// y is the text row's value bounds plus 5 px, so the click hits that row wherever it sits.
		click.y = table.getValueBounds(text).y + 5;
		table.notifyListeners(SWT.MouseDown, click);
		type('q');
		// The typed 'q' becomes the editor's whole content, so the key that starts editing is not
		// lost.
		assertEquals("q", child(Text.class).getText(), "typing on the selected row starts editing with the key");
	}

	@Test
	public void comboEditorStoresTheSelectionAndCyclesOnDoubleClick() {
		// The mode combo lists A, B, C and opens on index 1, the gadget's current value. Selecting
		// index 2 writes C at once, and each double click steps to the next item and wraps, so
		// from C it goes to A and then to B.
		table.activateEditor(property("mode"), null);
		// The editor control is a CCombo3 whose first child is the SWT CCombo that holds the items
		// and receives the events.
		CCombo combo = (CCombo) child(CCombo3.class).getChildren()[0];
		assertArrayEquals(new String[] {"A", "B", "C"}, combo.getItems());
		assertEquals(1, combo.getSelectionIndex());
		combo.select(2);
		combo.notifyListeners(SWT.Selection, new Event());
		assertEquals("C", gadget.getMode());

		Event doubleClick = new Event();
		doubleClick.count = 2;
		combo.notifyListeners(SWT.MouseDoubleClick, doubleClick);
		assertEquals("A", gadget.getMode(), "after the last item comes the first");
		combo.notifyListeners(SWT.MouseDoubleClick, doubleClick);
		assertEquals("B", gadget.getMode(), "each double click goes on from the last");
		assertEquals("B", combo.getText());
		// Esc is posted as an OS key, so it reaches the control that has focus; the assert shows
		// that the combo had focus.
		type(SWT.ESC);
		assertNull(child(CCombo3.class), "the combo takes the keys: Esc closes it");
	}

	@Test
	public void paintEditorDrawsItsRowAndItsButtonStoresOnlyWhenAccepted() {
		// painted is static, so a paint from an earlier test would survive; resetting it makes the
		// loop wait up to 10 s for this table's own paint, because redraw only schedules painting.
		Gadget.CountEditor.painted = false;
		table.redraw();
		long end = System.currentTimeMillis() + 10000;
		while (!Gadget.CountEditor.painted && System.currentTimeMillis() < end) {
			display.readAndDispatch();
		}
		assertTrue(Gadget.CountEditor.painted);
		Button button = child(Button.class);
		// accept is a static switch the button handler reads. With it off the count stays 0; the
		// later accepted click gives 1, so the refused click left nothing behind.
		Gadget.CountEditor.accept = false;
		button.notifyListeners(SWT.Selection, new Event());
		assertEquals(0, gadget.getCount(), "a refused click stores nothing");
		Gadget.CountEditor.accept = true;
		button.notifyListeners(SWT.Selection, new Event());
		assertEquals(1, gadget.getCount(), "a click starts from the stored value, not from a refused one");

		// Separately built CmtComponentImpl wrappers of the same JavaInfo compare equal; this
		// assert and the tree test rely on that equality.
		assertEquals(new CmtComponentImpl(javaInfo), Gadget.CountEditor.state.getComponent(),
				"an IPropertyEditorExt gets its property's component");
		assertSame(gadget, Gadget.CountEditor.state.getComponent().getLiveInstance());
	}

	@Test
	public void customizeIsOfferedForOneSelectedComponentAndOkWritesOnlyChanges() throws Exception {
		// other wraps a plain Object, which has no customizer, and is added as a child so that a
		// two-item selection is possible.
		JavaInfo other = new JavaInfo(new Object(), "plain");
		javaInfo.addChild(other);
		assertNull(customizeAction(List.of(javaInfo, other), javaInfo), "not for a multi-selection");
		assertNull(customizeAction(List.of(other), other), "not for a component without customizer");

		runCustomizer("Cancel");
		// gadget is new for each test, so writes holds only what the customizer dialog stored.
		assertEquals(List.of(), gadget.writes, "Cancel writes nothing");
		runCustomizer("OK");
		assertEquals(List.of("text=customized"), gadget.writes, "OK writes the changed property only");
	}

	@Test
	public void componentTreeGivesParentRootChildrenAndDescendantsByClass() throws Exception {
		// The tree is gadget1 with children child (a Gadget) and plain (an Object with a null
		// name), and child has grandChild.
		JavaInfo child = new JavaInfo(new Gadget(), "child");
		JavaInfo grandChild = new JavaInfo(new Gadget(), "grandChild");
		JavaInfo plain = new JavaInfo(new Object(), null);
		javaInfo.addChild(child);
		javaInfo.addChild(plain);
		child.addChild(grandChild);
		CmtComponent root = new CmtComponentImpl(javaInfo);

		assertEquals(root, new CmtComponentImpl(grandChild).getRoot());
		assertEquals(new CmtComponentImpl(child), new CmtComponentImpl(grandChild).getParent());
		assertEquals(List.of(new CmtComponentImpl(child), new CmtComponentImpl(plain)), root.getChildren(null));
		assertEquals(List.of(new CmtComponentImpl(child)), root.getChildren(Gadget.class));
		// getAllChildren lists grandChild before child, so a child's descendants come ahead of the
		// child itself; a null class matches every type, and a leaf gives an empty list.
		assertEquals(List.of(new CmtComponentImpl(grandChild), new CmtComponentImpl(child)),
				root.getAllChildren(Gadget.class));
		assertEquals(List.of(), new CmtComponentImpl(grandChild).getAllChildren(null));
		assertTrue(root.hasName());
		assertFalse(new CmtComponentImpl(plain).hasName());
		assertEquals("gadget1", root.getName());
		assertSame(javaInfo, root.getModel());
	}

	// ---- helpers ----------------------------

	private Property property(String title) {
		// Throws AssertionError with the title when nothing matches, so a wrong title fails the
		// test at once instead of passing on null.
		for (Property property : javaInfo.getProperties()) {
			if (property.getTitle().equals(title)) {
				return property;
			}
		}
		throw new AssertionError(title);
	}

	private static String valueSource(Property property, Object value) throws Exception {
		// The cast throws ClassCastException when the property's editor cannot render source.
		return ((IValueSourcePropertyEditor) property.getEditor()).getValueSource(value);
	}

	private <T extends Control> T child(Class<T> type) {
		// Only the table's direct children are searched, where an active editor places its
		// control. The first control of the type is returned, or null, which tests use to check
		// that an editor has closed.
		for (Control control : table.getChildren()) {
			if (type.isInstance(control)) {
				return type.cast(control);
			}
		}
		return null;
	}

	private static void key(Control control, char character, int keyCode) {
		// Only KeyDown is fired, at one control; no KeyUp follows and the event loop does not run.
		Event event = new Event();
		event.character = character;
		event.keyCode = keyCode;
		control.notifyListeners(SWT.KeyDown, event);
	}

	/** Presses and releases a real key (a character, or a key code with SWT.KEYCODE_BIT), then runs what follows. */
	private void type(int key) {
		for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
			Event event = new Event();
			event.type = type;
			event.keyCode = key;
			// A key code with SWT.KEYCODE_BIT set, such as an arrow, carries no character; a plain
			// key such as 'q' serves as both key code and character.
			event.character = (key & SWT.KEYCODE_BIT) == 0 ? (char) key : '\0';
			display.post(event);
			// After each down and each up, events are dispatched for 300 ms, so the posted event
			// and whatever it triggers have run before the caller asserts.
			long end = System.currentTimeMillis() + 300;
			while (System.currentTimeMillis() < end) {
				display.readAndDispatch();
			}
		}
	}

	private static ActionContributionItem customizeAction(List<JavaInfo> selection, JavaInfo primary) throws Exception {
		// Builds a fresh menu holding only the marker group, lets primary contribute for the
		// selection, and returns the item whose action text is &Customize..., where the ampersand
		// marks the mnemonic, or null when no such item exists.
		MenuManager manager = new MenuManager();
		manager.add(new GroupMarker(MENU_GROUP));
		primary.addContextMenu(selection, manager);
		for (IContributionItem item : manager.getItems()) {
			if (item instanceof ActionContributionItem
					&& ((ActionContributionItem) item).getAction().getText().equals("&Customize...")) {
				return (ActionContributionItem) item;
			}
		}
		return null;
	}

	/** Runs "Customize..." of the component and presses the given button of its dialog. */
	private void runCustomizer(String buttonText) throws Exception {
		ActionContributionItem item = customizeAction(List.of(javaInfo), javaInfo);
		assertNotNull(item);
		List<String> seen = new ArrayList<String>();
		// The dialog blocks inside run() until it closes, so the timer is set first. It looks 200
		// ms later, and then every 100 ms, for a shell titled Customize that holds the button, and
		// presses it. seen confirms that the dialog was found exactly once.
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell dialog : display.getShells()) {
					Button button = findButton(dialog, buttonText);
					if (dialog.getText().equals("Customize") && button != null) {
						seen.add(dialog.getText());
						button.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		item.getAction().run();
		assertEquals(List.of("Customize"), seen);
	}

	private static Button findButton(Composite parent, String text) {
		// Searches depth first through nested composites; the first button whose text matches
		// exactly is returned.
		for (Control control : parent.getChildren()) {
			if (control instanceof Button && ((Button) control).getText().equals(text)) {
				return (Button) control;
			}
			if (control instanceof Composite) {
				Button button = findButton((Composite) control, text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}

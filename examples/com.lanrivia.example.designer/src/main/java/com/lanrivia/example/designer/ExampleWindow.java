/*
 * Runs a standalone SWT window that shows an ExampleLabel through the designer core. A
 * PropertyTable lists the JavaInfo's properties, and a context menu is rebuilt from the JavaInfo
 * each time it opens. Each bean property change first prints that property as Java source, then
 * refreshes the preview label and redraws the table, so both follow the bean whichever route
 * changed it. start returns only after the shell is closed.
 */
package com.lanrivia.example.designer;

import com.lanrivia.designer.core.model.JavaInfo;
import com.lanrivia.designer.core.model.broadcast.ObjectEventListener;
import com.lanrivia.designer.core.model.property.Property;
import com.lanrivia.designer.core.model.property.editor.IValueSourcePropertyEditor;
import com.lanrivia.designer.core.model.property.table.PropertyTable;

import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The designer's part: the label bean shown as a JavaInfo in a property table with a context menu,
 * a preview of the bean, and the Java source of each value printed after an edit.
 */
public class ExampleWindow implements IApplication {
	public Object start(IApplicationContext context) throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText("Designer API example");
		shell.setLayout(new GridLayout());
		ExampleLabel bean = new ExampleLabel();
		// label1 is the variable name that each printed source line starts with.
		JavaInfo javaInfo = new JavaInfo(bean, "label1");

		Label preview = new Label(shell, SWT.BORDER);
		preview.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		PropertyTable table = new PropertyTable(shell, SWT.NONE);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setInput(javaInfo.getProperties());

		MenuManager menuManager = new MenuManager();
		// The menu is emptied each time it is shown, so the listener rebuilds it on every open. It
		// adds the group marker first, as the test's customizeAction does, before the JavaInfo
		// contributes its items.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(manager -> {
			manager.add(new GroupMarker("com.lanrivia.gef.popup.group.additional"));
			try {
				javaInfo.addContextMenu(List.of(javaInfo), manager);
			} catch (Exception e) {
				table.handleException(e);
			}
		});
		table.setMenu(menuManager.createContextMenu(table));
		// When the JavaInfo is refreshed, its property list is read into the table again.
		javaInfo.addBroadcastListener(new ObjectEventListener() {
			public void refreshed() {
				table.setInput(javaInfo.getProperties());
			}
		});

		Runnable update = () -> {
			preview.setText(bean.getText());
			preview.setAlignment(bean.getAlignment());
			Color color = new Color(bean.getColor());
			preview.setForeground(color);
			table.redraw();
		};
		bean.addPropertyChangeListener(event -> {
			for (Property property : javaInfo.getProperties()) {
				// A change is printed only for a property titled like the changed bean property
				// whose editor can render source, for example label1.alignment = followed by that
				// editor's source.
				if (property.getTitle().equals(event.getPropertyName())
						&& property.getEditor() instanceof IValueSourcePropertyEditor) {
					try {
						String source = ((IValueSourcePropertyEditor) property.getEditor()).getValueSource(event.getNewValue());
						System.out.println(javaInfo.getVariableSupport().getName() + "." + property.getTitle() + " = " + source);
					} catch (Exception e) {
						table.handleException(e);
					}
				}
			}
			update.run();
		});
		// Run once before the shell opens, so the preview starts with the bean's initial values.
		update.run();

		shell.setSize(420, 260);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return IApplication.EXIT_OK;
	}

	public void stop() {
	}
}

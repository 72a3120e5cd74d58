/*
 * Edits an RGB value. paint draws a filled swatch with the three numbers beside it, and the row's
 * button opens a ColorDialog whose choice replaces the value. initialize and setPropertyState must
 * run before a button click, because the dialog's parent shell comes from the site and its title
 * comes from the state's component.
 */
package com.lanrivia.example.designer;

import com.swtdesigner.api.cmt.CmtPropertyState;
import com.swtdesigner.api.property.editor.IPropertyEditorSite;
import com.swtdesigner.api.swt.property.editor.IPaintPropertyEditor;
import com.swtdesigner.api.swt.property.editor.IPropertyEditorExt;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ColorDialog;

/**
 * A paint editor for an RGB property: draws a swatch, and its button opens a color dialog titled
 * with the component's name.
 */
public class ColorEditor implements IPaintPropertyEditor, IPropertyEditorExt {
	private IPropertyEditorSite site;
	private CmtPropertyState state;
	private RGB value;

	public void initialize(IPropertyEditorSite site) {
		this.site = site;
	}

	public void setPropertyState(CmtPropertyState state) {
		this.state = state;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = (RGB) value;
	}

	public void paint(GC gc, Rectangle bounds, boolean editor) {
		if (value != null) {
			// A new Color is made for each paint and disposed at the end, so no system color
			// outlives the call. The swatch is 20 px wide and sits 3 px in from the row's top and
			// bottom, and the text starts 6 px to its right.
			Color color = new Color(value);
			gc.setBackground(color);
			gc.fillRectangle(bounds.x, bounds.y + 3, 20, bounds.height - 6);
			gc.drawString(value.red + ", " + value.green + ", " + value.blue, bounds.x + 26, bounds.y + 2, true);
			color.dispose();
		}
	}

	public Image getButtonImage() {
		return null;
	}

	public boolean onButtonClick() {
		ColorDialog dialog = new ColorDialog(site.getShell());
		dialog.setText("Color of " + state.getComponent().getName());
		dialog.setRGB(value);
		// The dialog gives null when it is cancelled; the stored value then stays, and false is
		// returned.
		RGB chosen = dialog.open();
		if (chosen == null) {
			return false;
		}
		value = chosen;
		return true;
	}

	public String getJavaSource() {
		return value == null ? "null" : "new RGB(" + value.red + ", " + value.green + ", " + value.blue + ")";
	}
}

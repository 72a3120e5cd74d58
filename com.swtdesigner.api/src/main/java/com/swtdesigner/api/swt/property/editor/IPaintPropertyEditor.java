/*
 * Adds painting into given bounds to IPropertyEditor, plus the same button image and click methods
 * as IButtonPropertyEditor, without extending it.
 */
package com.swtdesigner.api.swt.property.editor;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public interface IPaintPropertyEditor extends IPropertyEditor {
  void paint(GC gc, Rectangle bounds, boolean editor);
  Image getButtonImage();
  boolean onButtonClick();
}

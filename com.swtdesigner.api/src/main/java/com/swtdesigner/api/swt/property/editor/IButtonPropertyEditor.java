/*
 * Editor side of a button: supplies its image and handles clicks, returning a boolean.
 */
package com.swtdesigner.api.swt.property.editor;

import org.eclipse.swt.graphics.Image;

public interface IButtonPropertyEditor {
  Image getButtonImage();
  boolean onButtonClick();
}

/*
 * Adds getText and setText on top of the value methods IPropertyEditor already declares.
 */
package com.swtdesigner.api.swt.property.editor;

public interface ITextPropertyEditor extends IPropertyEditor {
  String getText();
  void setText(String text);
}

/*
 * Adds combo behaviour to IPropertyEditor: shown text, the item list, and selection by index with
 * text.
 */
package com.swtdesigner.api.swt.property.editor;

public interface IComboPropertyEditor extends IPropertyEditor {
  String getText();
  String[] getItems();
  void setSelection(int idx, String text);
}

package com.swtdesigner.api.swt.property.editor;

import com.swtdesigner.api.property.editor.IPropertyEditorSite;

/**
 * The site arrives through initialize. getJavaSource describes the value held through getValue and
 * setValue.
 */
public interface IPropertyEditor {
  /**
   * Initialize this property editor with site.
   */
  void initialize(IPropertyEditorSite site);

  /**
   * Returns current value.
   */
  Object getValue();
  /**
   * Set current value.
   */
  void setValue(Object value);
  /**
   * Returns Java-source expression for the current value.
   */
  String getJavaSource();
}

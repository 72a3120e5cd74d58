/*
 * Passed to IPropertyEditor.initialize; supplies a Shell and takes values through setValue.
 */
package com.swtdesigner.api.property.editor;

import org.eclipse.swt.widgets.Shell;

public interface IPropertyEditorSite {
  Shell getShell();
  void setValue(Object value);
}

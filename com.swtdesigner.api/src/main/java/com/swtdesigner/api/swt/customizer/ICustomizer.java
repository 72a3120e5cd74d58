package com.swtdesigner.api.swt.customizer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Customizers create and initialize complex widgets.
 */
public interface ICustomizer {
  /**
   * Creates and initialises SWT widget.
   * 
   * @param parent parent container.
   * @param model model of the widget.
   * @return created widget.
   */
  Control createControl(Composite parent, Object model);
}

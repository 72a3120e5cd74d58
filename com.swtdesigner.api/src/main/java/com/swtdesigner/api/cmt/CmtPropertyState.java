package com.swtdesigner.api.cmt;

/**
 * @see CmtPropertyEditor
 */
public interface CmtPropertyState {
  /**
   * @return {@link CmtComponent} to which this property belongs.
   */
  CmtComponent getComponent();
}

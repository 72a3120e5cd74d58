/*
 * Hands an editor its CmtPropertyState, through which it reaches the owning CmtComponent.
 */
package com.swtdesigner.api.swt.property.editor;

import com.swtdesigner.api.cmt.CmtPropertyState;

public interface IPropertyEditorExt {
  void setPropertyState(CmtPropertyState state);
}

/*
 * Joins the java.beans PropertyEditor contract with setPropertyState, so one object serves both
 * roles.
 */
package com.swtdesigner.api.cmt;

import com.swtdesigner.api.swt.property.editor.IPropertyEditorExt;

import java.beans.PropertyEditor;

public interface CmtPropertyEditor
extends PropertyEditor, IPropertyEditorExt {
}

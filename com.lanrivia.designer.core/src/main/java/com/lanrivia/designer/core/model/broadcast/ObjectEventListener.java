package com.lanrivia.designer.core.model.broadcast;

import com.lanrivia.designer.core.model.ObjectInfo;

import java.util.List;

import org.eclipse.jface.action.IMenuManager;

/**
 * Broadcast listener of an ObjectInfo tree.
 */
public abstract class ObjectEventListener {
	/**
	 * The context menu of the selected objects is being filled; object is the primary one.
	 */
	public void addContextMenu(List<? extends ObjectInfo> objects, ObjectInfo object, IMenuManager manager)
			throws Exception {
	}

	/**
	 * The model was changed and refreshed.
	 */
	public void refreshed() throws Exception {
	}
}

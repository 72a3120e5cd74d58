package com.lanrivia.designer.core.model;

import com.lanrivia.designer.core.model.broadcast.ObjectEventListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;

/**
 * A node of the designer's object tree: a parent, children, and broadcast listeners shared by the
 * whole tree (kept at its root).
 */
public class ObjectInfo {
	private ObjectInfo m_parent;
	private final List<ObjectInfo> m_children = new ArrayList<ObjectInfo>();
	private final List<ObjectEventListener> m_broadcastListeners = new ArrayList<ObjectEventListener>();

	public ObjectInfo getParent() {
		return m_parent;
	}

	public List<ObjectInfo> getChildren() {
		return m_children;
	}

	public void addChild(ObjectInfo child) {
		child.m_parent = this;
		m_children.add(child);
	}

	/**
	 * Visits this node, then (if visit returns true) its subtree; endVisit follows the subtree. What
	 * the visitor throws comes back unchecked.
	 */
	public final void accept(ObjectInfoVisitor visitor) {
		try {
			if (visitor.visit(this)) {
				for (ObjectInfo child : m_children) {
					child.accept(visitor);
				}
			}
			visitor.endVisit(this);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private ObjectInfo getRoot() {
		return m_parent == null ? this : m_parent.getRoot();
	}

	public void addBroadcastListener(ObjectEventListener listener) {
		getRoot().m_broadcastListeners.add(listener);
	}

	/**
	 * The model was changed: tells every listener of the tree.
	 */
	public void refresh() throws Exception {
		for (ObjectEventListener listener : new ArrayList<ObjectEventListener>(getRoot().m_broadcastListeners)) {
			listener.refreshed();
		}
	}

	/**
	 * Broadcasts the context menu of the selected objects, this one the primary, to every listener
	 * of the tree.
	 */
	public void addContextMenu(List<? extends ObjectInfo> objects, IMenuManager manager) throws Exception {
		for (ObjectEventListener listener : new ArrayList<ObjectEventListener>(getRoot().m_broadcastListeners)) {
			listener.addContextMenu(objects, this, manager);
		}
	}
}

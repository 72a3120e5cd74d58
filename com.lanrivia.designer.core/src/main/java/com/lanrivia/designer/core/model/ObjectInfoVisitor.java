package com.lanrivia.designer.core.model;

/**
 * Visits an ObjectInfo tree: visit before a node's subtree, endVisit after it.
 */
public abstract class ObjectInfoVisitor {
	public boolean visit(ObjectInfo objectInfo) throws Exception {
		return true;
	}

	public void endVisit(ObjectInfo objectInfo) throws Exception {
	}
}

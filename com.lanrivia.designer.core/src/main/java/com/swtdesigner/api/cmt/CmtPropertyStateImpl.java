/*
 * Wraps the given model node once at construction and returns that same wrapper from every
 * getComponent call.
 */
package com.swtdesigner.api.cmt;

import com.lanrivia.designer.core.model.JavaInfo;

public final class CmtPropertyStateImpl implements CmtPropertyState {
	
	private final CmtComponentImpl m_cmtComponent;
	
	public CmtPropertyStateImpl(JavaInfo component) {
		m_cmtComponent = new CmtComponentImpl(component);
	}
	
	@Override
	public CmtComponent getComponent() {
		return m_cmtComponent;
	}
}

/*
 * Wraps a designer model node as a CmtComponent that exposes its name, model, live object, parent,
 * root and filtered children. Navigation calls build new wrappers, so equality goes by the wrapped
 * node, not the wrapper. Both child queries share one class filter.
 */
package com.swtdesigner.api.cmt;

import com.google.common.collect.Lists;
import com.lanrivia.designer.core.model.JavaInfo;
import com.lanrivia.designer.core.model.ObjectInfo;
import com.lanrivia.designer.core.model.ObjectInfoVisitor;

import java.util.List;

public final class CmtComponentImpl implements CmtComponent {
	
	private final JavaInfo m_component;

	public CmtComponentImpl(JavaInfo component) {
		m_component = component;
	}
	
	public int hashCode() {
		return m_component.hashCode();
	}
	
	/**
	 * Two wrappers are equal only when they hold the very same node by reference, matching the
	 * delegated hashCode.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CmtComponentImpl) {
			if (((CmtComponentImpl) obj).m_component == m_component) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	@Override
	public boolean hasName() {
		return m_component.getVariableSupport().hasName();
	}
	
	@Override
	public String getName() {
		return m_component.getVariableSupport().getName();
	}

	@Override
	public Object getModel() {
		return m_component;
	}

	@Override
	public Object getLiveInstance() {
		return m_component.getObject();
	}

	@Override
	public CmtComponent getParent() {
		// Each call returns a new wrapper, so compare results with equals rather than ==.
		final JavaInfo parentComponent = (JavaInfo) m_component.getParent();
		return new CmtComponentImpl(parentComponent);
	}

	@Override
	public CmtComponent getRoot() {
		final JavaInfo rootComponent = m_component.getRootJava();
		return new CmtComponentImpl(rootComponent);
	}

	@Override
	public List<CmtComponent> getChildren(Class<?> componentClazz) {
		final List<CmtComponent> children = Lists.newArrayList();
		// Only direct children are considered, in the order getChildrenJava yields them.
		for (final JavaInfo child : m_component.getChildrenJava()) {
			addFilteredChild(children, child, componentClazz);
		}
		return children;
	}

	// ----------------------------------------------------------
	// Accept visitor
	// ----------------------------------------------------------
	@Override
	public List<CmtComponent> getAllChildren(final Class<?> componentClazz) {
		final List<CmtComponent> children = Lists.newArrayList();
		// The visitor walks the whole subtree; the starting node and any non-JavaInfo nodes are
		// skipped.
		m_component.accept(new ObjectInfoVisitor() {
			public void endVisit(ObjectInfo objectInfo) throws Exception {
				if (objectInfo instanceof JavaInfo && objectInfo != m_component) {
					final JavaInfo javaInfo = (JavaInfo) objectInfo;
					addFilteredChild(children, javaInfo, componentClazz);
				}
			}
		});
		return children;
	}
	
	private void addFilteredChild(List<CmtComponent> children, JavaInfo component, Class<?> componentClazz) {
		// A null class accepts every node; otherwise the node's component class must be the given
		// class or a subtype, so Object.class also accepts all.
		if ((componentClazz == null) || (componentClazz.isAssignableFrom(component.getDescription()
				.getComponentClass()))) {
			children.add(new CmtComponentImpl(component));
		}
	}
}

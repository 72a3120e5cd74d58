/*
 * Adds a "Customize..." context-menu action for components whose bean descriptor names a
 * customizer class implementing ICustomizer. process resolves that class once per JavaInfo and
 * registers a broadcast listener. The listener adds the action only when the menu is built for
 * that JavaInfo alone. Running the action creates the customizer and shows it in a dialog over the
 * object held by JavaInfoState. On OK, it writes back each property whose getter result differs
 * from the stored old value.
 */
package com.lanrivia.designer.core.customize;

import com.lanrivia.designer.core.DesignerPlugin;
import com.lanrivia.designer.core.apiimpl.Activator;
import com.lanrivia.designer.core.model.IJavaInfoInitializationParticipator;
import com.lanrivia.designer.core.model.JavaInfo;
import com.lanrivia.designer.core.model.ObjectInfo;
import com.lanrivia.designer.core.model.broadcast.ObjectEventListener;
import com.lanrivia.designer.core.utils.execution.ExecutionUtils;
import com.lanrivia.designer.core.utils.execution.RunnableEx;
import com.swtdesigner.api.swt.customizer.ICustomizer;

import java.beans.BeanDescriptor;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.Dialog;

public final class CustomizerSupport implements IJavaInfoInitializationParticipator {
	////////////////////////////////////////////////////////////////////////////
	//
	// Life cycle
	//
	////////////////////////////////////////////////////////////////////////////
	public CustomizerSupport() {
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// IJavaInfoInitializationParticipator
	//
	////////////////////////////////////////////////////////////////////////////
	public void process(final JavaInfo javaInfo) throws Exception {
		// The lookup runs once, when the JavaInfo is processed, and the listener reuses the
		// resolved class for every menu it builds; components without a usable customizer get no
		// listener at all.
		final Class<?> customizerClass = getCustomizerClass(javaInfo);
		if (customizerClass != null) {
			// Add listener that contributes "Customize..." menu
			ObjectEventListener listener = new ObjectEventListener() {
				@Override
				public void addContextMenu(List<? extends ObjectInfo> objects,
						ObjectInfo object,
						IMenuManager menuManager) throws Exception {
					// The identity check plus the size check limit the action to a menu built for
					// this exact JavaInfo alone; a multi-selection that includes it gets nothing.
					if (javaInfo == object && objects.size() == 1) {
						contribute(javaInfo, menuManager, customizerClass);
					}
				}
			};
			// The listener is attached to javaInfo itself, and the anonymous class captures
			// javaInfo and customizerClass from process.
			javaInfo.addBroadcastListener(listener);

		}
	}

	/**
	 * @return the {@link ICustomizer} {@link Class}, or <code>null</code> if we
	 * 		can't (should not) handle this {@link JavaInfo}.
	 */
	private static Class<?> getCustomizerClass(JavaInfo javaInfo) throws Exception {
		// A description without a bean descriptor, or a descriptor without a customizer class,
		// yields null, and so does a customizer class not assignable to ICustomizer.
		BeanDescriptor beanDescriptor = javaInfo.getDescription().getBeanDescriptor();
		if (beanDescriptor != null) {
			Class<?> customizerClass = beanDescriptor.getCustomizerClass();
			if (customizerClass != null
					&& ICustomizer.class.isAssignableFrom(customizerClass)) {
				return customizerClass;
			}
		}
		return null;
	}

	/**
	 * Adds "Customize..." menu to the operations list
	 */
	private static void contribute(final JavaInfo javaInfo,
			IContributionManager manager,
			final Class<?> customizerClass) {
		CustomizerAction action = new CustomizerAction(javaInfo, customizerClass);
		// The action goes into the popup group named here, so it appears only where the menu
		// manager defines that group.
		manager.appendToGroup("com.lanrivia.gef.popup.group.additional", action);
	}

	/**
	 * Holds the target and the customizer class so that each click creates a fresh customizer
	 * through handleCustomizer.
	 */
	static class CustomizerAction extends Action {
		final JavaInfo m_javaInfo;
		final Class<?> m_customizerClass;

		public CustomizerAction(JavaInfo javaInfo, Class<?> customizerClass) {
			m_javaInfo = javaInfo;
			m_customizerClass = customizerClass;
			setImageDescriptor(Activator.getImageDescriptor("actions/customize.gif"));
			setText("&Customize...");
		}

		@Override
		public void run() {
			// Action.run cannot throw checked exceptions, so the work is wrapped in a RunnableEx
			// and passed to ExecutionUtils.runLog.
			ExecutionUtils.runLog(new RunnableEx() {
				public void run() throws Exception {
					handleCustomizer(m_javaInfo, m_customizerClass);
				}
			});
		}
	}

	/**
	 * Perform customization
	 */
	static void handleCustomizer(final JavaInfo javaInfo, Class<?> customizerClass)
			throws Exception {
		// instantiate customizer
		// This cast cannot fail for classes returned by getCustomizerClass, which checks
		// ICustomizer assignability.
		ICustomizer customizer = (ICustomizer) customizerClass.newInstance();
		// prepare to customization process
		final JavaInfoState state = JavaInfoState.getState(javaInfo);
		// show customizer
		CustomizerControlDialog dialog =
				new CustomizerControlDialog(DesignerPlugin.getShell(), customizer, state.object);
		// Property writes happen only on OK; any other dialog result leaves the model untouched.
		if (dialog.open() == Dialog.OK) {
			// apply changes
			RunnableEx runnable = new RunnableEx() {
				public void run() throws Exception {
					// The properties, getters and oldValues lists are read by the same index i, so
					// entry i of each must describe the same property.
					for (int i = 0; i < state.properties.size(); i++) {
						Object newValue = state.getters.get(i).invoke(state.object);
						Object oldValue = state.oldValues.get(i);
						// ObjectUtils.equals treats two nulls as equal, so a property whose value
						// stays null is not written, and only values changed by the customizer are
						// set.
						if (!ObjectUtils.equals(newValue, oldValue)) {
							state.properties.get(i).setValue(newValue);
						}
					}
				}
			};
			// The whole write-back loop runs as one ExecutionUtils.run call with javaInfo, not as
			// one call per property.
			ExecutionUtils.run(javaInfo, runnable);
		}
	}
}

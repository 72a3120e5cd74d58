/*
 * Collects which perspectives, editors and views are used in the Eclipse workbench and adds each
 * sighting to the usage data store as a datum with count 1. startDataSource schedules a UI job
 * that, after a delay, sets started and attaches a window listener, then page and perspective
 * listeners on each window, then a part listener on each page, recording what is already open
 * along the way. From then on, opened parts and activated perspectives are recorded as they
 * happen, and finishedUpload records the active page again. stopDataSource cancels the pending job
 * or removes the listeners on the UI thread.
 */
package com.lanrivia.eclipse.usageprofiler.ui.internal.datasources;

import com.lanrivia.eclipse.usageprofiler.data.AbstractDataSource;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataStore;
import com.lanrivia.eclipse.usageprofiler.data.UsageDatum;

import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * This gathers statistics on the perspectives, views and editors used in the workbench.
 */
public class WorkbenchPartDataSource extends AbstractDataSource {

	/**
	 * Each listener is a single instance kept for the object's life, so the remove calls in the
	 * unhook methods pass the same objects that the hook methods added.
	 */
	private IWindowListener windowListener = new CustomWindowListener();
	private IPageListener pageListener = new CustomPageListener();
	private IPartListener partListener = new CustomPartListener();
	private IPerspectiveListener perspectiveListener = new CustomPerspectiveListener();

	// Delay in milliseconds before hooking into the UI.
	private static final int START_DELAY = 3000;
	/**
	 * Set to true on the UI thread just before the listeners are hooked, and never reset here;
	 * finishedUpload and stopDataSource do nothing while it is false.
	 */
	boolean started;
	/** Hooks the listeners after the start delay; cancelled when stopped before it has run. */
	private WorkbenchJob initJob;

	public WorkbenchPartDataSource() {
		super("Views and Editors Used");
	}

	/**
	 * Returns null before a data store is set; otherwise up to three sorted sections, and the
	 * trailing newlines are trimmed, e.g. perspective IDs {b, a} alone give
	 * "Perspectives:\n\ta\n\tb".
	 */
	public String getDataSourceSummary() {
		if (getDataStore() == null)
			return null;

		StringBuffer buf = new StringBuffer();
		printIDs(buf, "Perspectives:", "perspective");
		printIDs(buf, "Editors:", "editor");
		printIDs(buf, "Views:", "view");

		return buf.toString().trim();
	}

	/**
	 * Sorts the array returned by getIDs in place; a kind with no IDs adds nothing, and IDs stored
	 * under kind "part" are never listed.
	 */
	private void printIDs(StringBuffer buf, String title, String type) {
		// Get, sort and dump out array of keys.
		String[] ids = getDataStore().getIDs(type);
		if (ids.length > 0) {
			buf.append(title + "\n");
			Arrays.sort(ids);
			for (int i = 0; i < ids.length; i++) {
				buf.append("\t" + ids[i] + "\n");
			}
			buf.append("\n");
		}
	}

	public void startDataSource(IUsageDataStore dataStore) {
		super.startDataSource(dataStore);

		// A WorkbenchJob runs in the UI thread, where the workbench listeners can be attached.
		initJob = new WorkbenchJob("Init workbench data source") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// Set before hooking, so a stopDataSource that runs after this job sees true and
				// queues the unhook.
				started = true;

				hookListeners(PlatformUI.getWorkbench());
				return Status.OK_STATUS;
			}
		};
		// System, non-user job, so the delayed start is not shown to the user as progress.
		initJob.setSystem(true);
		initJob.setUser(false);
		initJob.schedule(START_DELAY);
	}

	/**
	 * Same delayed start done another way: a minimum-priority thread sleeps START_DELAY ms, then
	 * hooks the listeners through Display.asyncExec; an interrupt during the sleep skips hooking
	 * entirely.
	 */
	void startDelayed() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(START_DELAY);

					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							started = true;

							hookListeners(PlatformUI.getWorkbench());
						}
					});
				} catch (InterruptedException e) {
					// Ignore.
				}
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);

		thread.start();
	}

	public void finishedUpload() {
		if (!started) {
			// Not started yet.
			return;
		}

		// Queued on the UI thread, where the active window and page are read.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				recordCurrentActiveParts(PlatformUI.getWorkbench());
			}
		});
	}

	public void stopDataSource() {
		// Cancelling stops a still-pending job from hooking listeners after the source was
		// stopped.
		if (initJob != null) {
			initJob.cancel();
		}
		if (!started) {
			// Hasn't been started yet (still in start delay) so it doesn't
			// need to be stopped.
			return;
		}

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				unhookListeners(PlatformUI.getWorkbench());
			}
		});
	}

	/**
	 * Records the currently active parts in the UI.
	 */
	private void recordCurrentActiveParts(IWorkbench workbench) {
		// Only the active window's active page is recorded; with no window or page open nothing is
		// added.
		IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
		if (activeWindow == null)
			return;

		IWorkbenchPage activePage = activeWindow.getActivePage();
		if (activePage == null)
			return;

		recordEvent(activePage.getPerspective());
		recordEvent(activePage.getActivePart());

		IViewReference[] views = activePage.getViewReferences();
		for (int i = 0; i < views.length; i++) {
			// getView(false) returns null for views not yet created, and recordEvent skips null,
			// so only instantiated views count.
			recordEvent(views[i].getView(false));
		}
	}

	// ---- UI hooks ----------------------------

	private void hookListeners(IWorkbench workbench) {
		// The window listener is added first so windows opened later also get their page and
		// perspective listeners.
		workbench.addWindowListener(windowListener);

		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			hookListener(windows[i]);
		}
	}

	private void unhookListeners(IWorkbench workbench) {
		// The display can already be disposed (e.g. during shutdown), so
		// ignore unhook calls in that case.
		if (workbench.getDisplay().isDisposed())
			return;

		workbench.removeWindowListener(windowListener);

		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			unhookListeners(windows[i]);
		}
	}

	private void hookListener(IWorkbenchWindow window) {
		if (window == null)
			return;

		// The page listener hooks pages opened later; the perspective listener records each
		// perspective activation.
		window.addPageListener(pageListener);
		window.addPerspectiveListener(perspectiveListener);

		IWorkbenchPage[] pages = window.getPages();
		for (int i = 0; i < pages.length; i++) {
			hookListeners(pages[i]);
		}
	}

	private void unhookListeners(IWorkbenchWindow window) {
		if (window == null)
			return;

		window.removePageListener(pageListener);
		window.removePerspectiveListener(perspectiveListener);

		IWorkbenchPage[] pages = window.getPages();
		for (int i = 0; i < pages.length; i++) {
			unhookListeners(pages[i]);
		}
	}

	private void hookListeners(IWorkbenchPage page) {
		// Capture current editor/view information.

		IPerspectiveDescriptor perspective = page.getPerspective();
		// A page with no perspective records nothing, but still gets the part listener.
		if (perspective != null) {
			recordEvent(perspective);

			recordEvent(page.getActiveEditor());

			IViewReference[] views = page.getViewReferences();
			for (int i = 0; i < views.length; i++) {
				recordEvent(views[i].getView(false));
			}
		}

		page.addPartListener(partListener);
	}

	private void unhookListeners(IWorkbenchPage page) {
		page.removePartListener(partListener);
	}

	protected void recordEvent(IPerspectiveDescriptor perspective) {
		if (perspective == null)
			return;

		// Kind "perspective", count 1; note1 holds the contributing plugin ID only when the
		// descriptor is a plugin contribution.
		UsageDatum datum = new UsageDatum("perspective", perspective.getId(), 1);
		if (perspective instanceof IPluginContribution)
			datum.setNote1(((IPluginContribution) perspective).getPluginId());

		getDataStore().addDatum(datum);
	}

	private void recordEvent(IWorkbenchPart part) {
		if (part == null)
			return;

		IWorkbenchPartSite site = part.getSite();
		// The kind follows the site type, e.g. a part on an IEditorSite gives "editor"; note1 is
		// the site's plugin ID.
		UsageDatum datum = new UsageDatum(getKind(site), site.getId(), 1);
		datum.setNote1(site.getPluginId());
		getDataStore().addDatum(datum);
	}

	private String getKind(IWorkbenchPartSite site) {
		if (site instanceof IEditorSite) {
			return "editor";
		} else if (site instanceof IViewSite) {
			return "view";
		} else {
			return "part";
		}
	}

	// ---- Listeners ----------------------------

	private class CustomWindowListener implements IWindowListener {
		public void windowOpened(IWorkbenchWindow window) {
			hookListener(window);
		}

		/**
		 * Removes this window's page and perspective listeners and the part listener of each of
		 * its pages.
		 */
		public void windowClosed(IWorkbenchWindow window) {
			unhookListeners(window);
		}

		public void windowActivated(IWorkbenchWindow window) {
			// Ignore.
		}

		public void windowDeactivated(IWorkbenchWindow window) {
			// Ignore.
		}
	}

	private class CustomPageListener implements IPageListener {
		public void pageActivated(IWorkbenchPage page) {
			// Ignore.
		}

		public void pageClosed(IWorkbenchPage page) {
			unhookListeners(page);
		}

		public void pageOpened(IWorkbenchPage page) {
			hookListeners(page);
		}
	}

	private class CustomPerspectiveListener implements IPerspectiveListener {
		/**
		 * Every activation adds a datum, so switching back and forth between two perspectives
		 * counts each switch.
		 */
		public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
			recordEvent(perspective);
		}

		public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
				String changeId) {
			// Ignore.
		}
	}

	private class CustomPartListener implements IPartListener {
		public void partActivated(IWorkbenchPart part) {
			// Ignore.
		}

		public void partBroughtToTop(IWorkbenchPart part) {
			// Ignore.
		}

		public void partClosed(IWorkbenchPart part) {
			// Ignore.
		}

		public void partDeactivated(IWorkbenchPart part) {
			// Ignore.
		}

		/**
		 * Only openings are recorded; activating or bringing a part to the top adds nothing.
		 */
		public void partOpened(IWorkbenchPart part) {
			recordEvent(part);
		}
	}
}

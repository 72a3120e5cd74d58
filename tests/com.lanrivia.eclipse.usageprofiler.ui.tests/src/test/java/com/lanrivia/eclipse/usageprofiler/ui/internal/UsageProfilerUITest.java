/*
 * Exercises the running profiler UI plug-in inside a live workbench on the UI thread, against the
 * same core plug-in and data store that normal operation uses. Results are read through the core's
 * data sources and through the UI plug-in's data store, which is reached by reflection on its
 * private controller field. Much of the recording happens on listeners and jobs, so waitUntil
 * keeps pumping the SWT event loop while polling a condition. setUp enables profiling without
 * asking before every test so that no upload job opens a dialog. Tests that touch the store file
 * or the upload port restore or close them in finally blocks.
 */
package com.lanrivia.eclipse.usageprofiler.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.lanrivia.eclipse.usageprofiler.UsageProfilerPlugin;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataStore;
import com.lanrivia.eclipse.usageprofiler.data.UsageDatum;
import com.lanrivia.eclipse.usageprofiler.ui.UsageProfilerUIPlugin;
import com.lanrivia.eclipse.usageprofiler.ui.internal.util.UsageUtils;
import com.lanrivia.eclipse.usageprofiler.ui.preferences.UsageProfilerPreferencePage;
import com.lanrivia.common.core.IProduct;
import com.lanrivia.stubs.upload.UploadServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/** The profiler's UI plug-in as the workbench starts it, in a real workbench (UI harness, UI thread). */
public class UsageProfilerUITest {

	private static final int UPLOAD_PORT = 8765; // the port of %uploadURL in plugin.properties

	/**
	 * Both plug-ins are singletons, so the store persists across tests; assertions compare against
	 * earlier counts where that matters.
	 */
	private final UsageProfilerPlugin core = UsageProfilerPlugin.getPlugin();
	private final UsageProfilerUIPlugin ui = UsageProfilerUIPlugin.getPlugin();

	@BeforeEach
	public void setUp() {
		// profiling on without asking, so that no upload job opens a dialog during a test
		core.setUsageProfilingEnabled(true, false);
	}

	@Test
	public void startsWithTheWorkbenchAndStartsItsSixDataSources() {
		List<String> names = new ArrayList<String>();
		// Sources are matched by simple class name and containsAll allows extra sources.
		for (Object source : core.getDataSources()) {
			names.add(source.getClass().getSimpleName());
		}
		assertTrue(names.containsAll(Arrays.asList("BundleDataSource", "CommandDataSource", "PlatformDataSource",
				"PreferencesDataSource", "ProductsDataSource", "WorkbenchPartDataSource")), names.toString());
		assertNotNull(source("BundleDataSource").getDataSourceSummary(), "started sources have a store");
		// Startup is recorded asynchronously, so the test polls until the datum appears.
		waitUntil("the UI plug-in recorded as started", () -> datum("plugin", UsageProfilerUIPlugin.PLUGIN_ID) != null);
		assertNotNull(uploadJob(), "the upload job is scheduled");
	}

	@Test
	public void commandsExecutedAndActionsReportedAreCounted() throws Exception {
		String commandId = "com.lanrivia.eclipse.usageprofiler.ui.tests.count";
		// The store may already count this command from earlier runs, so the expected value is
		// relative.
		int before = count("command", commandId);
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		handlers.executeCommand(commandId, null);
		handlers.executeCommand(commandId, null);
		core.actionWasExecuted("test.reported.action");
		core.actionWasExecuted("AUTOGEN:::menu.item");

		assertEquals(before + 2, count("command", commandId));
		assertEquals(1, count("command", "test.reported.action"));
		// An id with this prefix is passed to actionWasExecuted but must not be stored.
		assertNull(datum("command", "AUTOGEN:::menu.item"));
		int ids = store().getIDs("command").length;
		// The summary starts with the pluralized number of distinct command ids, followed by "
		// executed a total of ".
		assertTrue(source("CommandDataSource").getDataSourceSummary()
				.startsWith(UsageUtils.pluralize(ids, "command") + " executed a total of "));
	}

	@Test
	public void bundlesStartedLaterAreRecordedWithTheirVersion() throws Exception {
		Bundle later = null;
		// A RESOLVED bundle is not yet started; skipping fragments and bundles with an activator
		// picks one that can be started without running bundle code.
		for (Bundle bundle : ui.getBundleContext().getBundles()) {
			if (bundle.getState() == Bundle.RESOLVED && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null
					&& bundle.getHeaders().get(Constants.BUNDLE_ACTIVATOR) == null) {
				later = bundle;
				break;
			}
		}
		assertNotNull(later, "a resolved bundle to start");
		assertNull(datum("plugin", later.getSymbolicName()));
		// START_TRANSIENT keeps the start from being persisted by the OSGi framework.
		later.start(Bundle.START_TRANSIENT);
		String name = later.getSymbolicName();
		waitUntil("the started bundle recorded", () -> datum("plugin", name) != null);
		// The plugin datum's first note must hold the bundle's Bundle-Version header.
		assertEquals(later.getHeaders().get(Constants.BUNDLE_VERSION), datum("plugin", name).getNote1());
	}

	@Test
	public void viewsOpenedAreRecordedAsViews() throws Exception {
		String viewId = "org.eclipse.ui.views.PropertySheet";
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(viewId);
		waitUntil("the view recorded", () -> datum("view", viewId) != null);
		// The view datum's first note holds "org.eclipse.ui.views".
		assertEquals("org.eclipse.ui.views", datum("view", viewId).getNote1());
		assertTrue(source("WorkbenchPartDataSource").getDataSourceSummary().contains("Views:\n\t"));
	}

	@Test
	public void beforeAnUploadPlatformDataAndDeclaredPreferencesAreRecordedAndNoProduct() throws Exception {
		String node = "com.lanrivia.eclipse.usageprofiler.ui.tests.prefs";
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(node);
		// A value with a comma and a backslash checks that the recorded note keeps such characters
		// unchanged.
		preferences.put("name", "a,b\\c");
		preferences.putInt("size", 7);
		preferences.putBoolean("flag", true);

		// Asks every data source to record its pre-upload data, which fills the platform and
		// preferences entries read below.
		core.notifyDataSourceAboutToUpload();

		assertEquals(Platform.getOS(), datum("platform", "os").getNote1());
		assertEquals("1.0", datum("platform", "profiler.version").getNote1());
		assertEquals(UsageUtils.getInstanceID(), datum("platform", "instance").getNote1());
		assertEquals("a,b\\c", datum("preferences", node + "/name").getNote1());
		assertEquals("7", datum("preferences", node + "/size").getNote1());
		assertEquals("true", datum("preferences", node + "/flag").getNote1());
		assertNull(datum("preferences", node + "/unset"), "a preference the store doesn't know is left out");
		// Three keys were set, so the summary counts 3 preferences for the node.
		assertTrue(source("PreferencesDataSource").getDataSourceSummary().contains(node + " (3 preferences)"));
		assertEquals(0, store().getIDs("product").length, "the licence stand-in holds no product");
		// With no product recorded, the products summary is the empty string.
		assertEquals("", source("ProductsDataSource").getDataSourceSummary());
	}

	@Test
	public void dataStoreWrittenAtStopIsLoadedAgainWithCountsMerged() throws Exception {
		File file = new File(core.getConfigurationDirectory(), "usageData.dat");
		// The live store file is backed up and written back in finally, since this test overwrites
		// it.
		byte[] saved = file.exists() ? Files.readAllBytes(file.toPath()) : null;
		try {
			// The id holds a comma, CRLF and a backslash so the file round trip must escape and
			// restore each of them.
			String id = "id,with\r\nnewline\\and comma";
			UsageDataStore first = new UsageDataStore();
			first.resetDataStore();
			UsageDatum datum = new UsageDatum("test", id, 2);
			datum.setNote1("note,1\n");
			datum.setNote2("\\note2");
			first.addDatum(datum);
			// Closing writes the store to the file that the second store reads.
			first.closeDataStore();
			// A line with too few fields is appended; loading must still succeed.
			Files.write(file.toPath(), "test,truncated\n".getBytes(), StandardOpenOption.APPEND);

			UsageDataStore second = new UsageDataStore();
			second.addDatum(new UsageDatum("test", id, 3));
			// The loaded count 2 plus the added 3 gives 5, showing the saved datum was read before
			// the add merged into it.
			assertEquals(5, second.getDatum("test", id).getCount());
			assertEquals("note,1\n", second.getDatum("test", id).getNote1());
			assertEquals("\\note2", second.getDatum("test", id).getNote2());
			assertEquals(List.of("test"), Arrays.asList(second.getTypes()));
		} finally {
			if (saved != null) {
				Files.write(file.toPath(), saved);
			}
		}
	}

	@Test
	public void uploadPostsTheStoreWithItsSignatureResetsItAndWaitsAWeek() throws Exception {
		// The stub server listens on the same port as the upload URL, so the plug-in's upload
		// reaches it.
		UploadServer server = new UploadServer(UPLOAD_PORT);
		server.start();
		try {
			core.actionWasExecuted("upload.marker");
			// Taken before the upload so the next upload time can be checked against it.
			long start = System.currentTimeMillis();
			ui.initiateUpload();
			waitUntil("the upload", () -> !server.getUploads().isEmpty());
			UploadServer.Upload upload = server.getUploads().get(0);
			assertEquals(UsageUtils.calculateMD5(upload.body.getBytes()), upload.headers.get("x-signature"));
			assertEquals(ui.getMachineID(), upload.headers.get("x-machineid"));
			assertEquals("1.0", upload.headers.get("x-profilerversion"));
			// Each body line reads type,id,count,note1,note2; here count 1 and two empty notes.
			assertTrue(upload.body.contains("command,upload.marker,1,,\n"), upload.body);
			// Platform data is recorded with count 0 and the version in the first note.
			assertTrue(upload.body.contains("platform,profiler.version,0,1.0,\n"), upload.body);
			waitUntil("the next upload a week later",
					() -> core.getNextUploadTime() >= start + UsageProfilerUIPlugin.DELAY_BETWEEN_UPLOADS);
			// After a successful upload the store is reset, so the marker is gone.
			assertNull(datum("command", "upload.marker"), "the store is reset");
		} finally {
			server.close();
		}
	}

	@Test
	public void aPingAnsweredNon200UploadsNothing() throws Exception {
		List<String> requests = new ArrayList<String>();
		// A raw loopback socket on the upload port answers the first connection with 503 and keeps
		// the first four bytes it received.
		ServerSocket refusing = new ServerSocket(UPLOAD_PORT, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try (Socket socket = refusing.accept()) {
				// Four bytes are enough to show the ping's request method.
				requests.add(new String(socket.getInputStream().readNBytes(4)));
				socket.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
			} catch (Exception e) {
				// closed
			}
		});
		thread.start();
		try {
			core.actionWasExecuted("kept.marker");
			ui.initiateUpload();
			waitUntil("the ping", () -> !requests.isEmpty());
			// Instead of uploading, the job goes back to SLEEPING.
			waitUntil("the job to wait a day", () -> uploadJob() != null && uploadJob().getState() == Job.SLEEPING);
			assertEquals(List.of("GET "), requests);
			// Count 1 shows the store was neither uploaded nor reset.
			assertEquals(1, count("command", "kept.marker"), "nothing uploaded, nothing reset");
		} finally {
			refusing.close();
		}
	}

	@Test
	public void uploadDialogStoresTheAnswerWhenToldNotToAskAgain() {
		// The dialog opens without blocking, so the test presses its buttons directly.
		UploadVerificationDialog yes = openDialog();
		// The details button shows a StyledText with the data overview.
		yes.buttonPressed(IDialogConstants.DETAILS_ID);
		StyledText details = find(yes.getShell(), StyledText.class, null);
		assertTrue(details.getText().contains("Plugins Used\n"), details.getText());
		// With this box checked, Yes keeps profiling on and stops future asking.
		find(yes.getShell(), Button.class, "Don't ask me again").setSelection(true);
		yes.buttonPressed(IDialogConstants.YES_ID);
		assertEquals(2, yes.getReturnCode(), "the upload job accepts return code 2");
		assertTrue(core.getUsageProfilingEnabled());
		assertFalse(core.getAskBeforeUpload());

		UploadVerificationDialog no = openDialog();
		find(no.getShell(), Button.class, "Don't ask me again").setSelection(true);
		// No with the box checked turns profiling off, which empties the store.
		no.buttonPressed(IDialogConstants.NO_ID);
		assertFalse(core.getUsageProfilingEnabled());
		assertEquals(0, store().getTypes().length, "disabling clears the data");
	}

	@Test
	public void overviewMachineIdAndNextUploadDateForOtherPlugins() {
		core.actionWasExecuted("overview.action");
		String overview = ui.getDataStoreOverview();
		int platform = overview.indexOf("<b>Platform Information</b>\n");
		int plugins = overview.indexOf("<b>Plugins Used</b>\n");
		int commands = overview.indexOf("<b>Workspace Actions</b>\n");
		// Sections must appear in order: platform first at offset 0, then plugins, then workspace
		// actions.
		assertTrue(0 == platform && platform < plugins && plugins < commands, overview);
		assertFalse(overview.contains("<b>Instantiations Products</b>"), "an empty summary is left out");
		// The machine id is 32 upper-case hexadecimal digits.
		assertTrue(ui.getMachineID().matches("[0-9A-F]{32}"), ui.getMachineID());
		// The next upload date is formatted with short date and time styles of the default locale.
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(core.getNextUploadTime())),
				ui.getNextUploadDate());
	}

	@Test
	public void preferencePageShowsStoresAndFollowsTheSettings() {
		// Enabled and asking corresponds to combo index 1; index 0 is enabled without asking and
		// index 2 is disabled, as the later assertions show.
		core.setUsageProfilingEnabled(true, true);
		Shell shell = new Shell(Display.getCurrent());
		// The product name supplied here appears in the page's heading label.
		UsageProfilerPreferencePage page = new UsageProfilerPreferencePage(new IProduct() {
			public String getName() {
				return "Test Product";
			}

			public String getVersion() {
				return "1.0";
			}

			public boolean isInstalled() {
				return true;
			}

			public boolean isEvaluation() {
				return false;
			}
		}) {
		};
		try {
			page.createControl(shell);
			Combo combo = find(shell, Combo.class, null);
			assertEquals(1, combo.getSelectionIndex(), "enabled, ask before uploading");
			assertNotNull(find(shell, Label.class, "Help us improve Test Product by sharing anonymous usage data"));
			StyledText summary = find(shell, StyledText.class, null);
			assertTrue(summary.getText().startsWith("Platform Information\n"), summary.getText());
			// The section heading at offset 0 is styled bold.
			assertEquals(SWT.BOLD, summary.getStyleRangeAtOffset(0).fontStyle);

			combo.select(0);
			page.performOk();
			assertTrue(core.getUsageProfilingEnabled());
			assertFalse(core.getAskBeforeUpload());
			// Selection is sent to the button directly, since no user clicks it.
			find(shell, Button.class, "Restore &Defaults").notifyListeners(SWT.Selection, new Event());
			assertEquals(1, combo.getSelectionIndex(), "Restore Defaults selects ask before uploading");

			core.setUsageProfilingEnabled(false, true);
			// The page follows the core setting change through the event loop, so the test polls
			// for index 2.
			waitUntil("the page to follow", () -> combo.getSelectionIndex() == 2);
			// With profiling off, the page shows an empty summary.
			assertEquals("", summary.getText());
		} finally {
			page.dispose();
			shell.dispose();
		}
	}

	// ---- helpers ----------------------------

	private UploadVerificationDialog openDialog() {
		UploadVerificationDialog dialog = new UploadVerificationDialog(Display.getCurrent().getActiveShell());
		// Without this, open would run a modal loop and not return until the dialog closes.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Depth-first search: a composite's own children are checked before descending into each child
	 * composite. Only Button and Label texts are compared, so a non-null text never matches other
	 * control types; returns null when nothing matches.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			String childText = child instanceof Button ? ((Button) child).getText()
					: child instanceof Label ? ((Label) child).getText() : null;
			if (type.isInstance(child) && (text == null || text.equals(childText))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private IUsageDataStore store() {
		try {
			// The controller field is private in the UI plug-in, so it is read reflectively.
			Field field = UsageProfilerUIPlugin.class.getDeclaredField("usageDataController");
			field.setAccessible(true);
			return ((UsageDataController) field.get(ui)).getDataStore();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private UsageDatum datum(String type, String id) {
		return store().getDatum(type, id);
	}

	private int count(String type, String id) {
		UsageDatum datum = datum(type, id);
		// An absent datum counts as 0.
		return datum == null ? 0 : datum.getCount();
	}

	private IUsageDataSource source(String simpleName) {
		for (Object source : core.getDataSources()) {
			if (source.getClass().getSimpleName().equals(simpleName)) {
				return (IUsageDataSource) source;
			}
		}
		// A missing source fails the test with its class name.
		throw new AssertionError(simpleName);
	}

	private static Job uploadJob() {
		// A null family returns every known job; the upload job is picked by name, or null if none
		// exists.
		for (Job job : Job.getJobManager().find(null)) {
			if (job.getName().equals("Usage Data Upload")) {
				return job;
			}
		}
		return null;
	}

	private static void waitUntil(String what, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		// Each wait gives up after 30 seconds with a failure naming what was awaited.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// readAndDispatch handles one pending UI event; when none is pending the loop sleeps
			// 20 ms so conditions set by other threads, such as sockets and jobs, are rechecked.
			// Display.getCurrent is only non-null on the UI thread.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					fail(e);
				}
			}
		}
	}
}

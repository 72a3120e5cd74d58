/*
 * Drives the shared singleton core plug-in and checks its settings, runtime-workspace flag,
 * data-source list, listener notices and command routing. Before and after each test the plug-in's
 * configuration-scope node is cleared and the runtime-workspace flag reset, so stored settings
 * fall back to their defaults and do not leak between tests. Two named listeners append prefixed
 * events to one list that the assertions compare in order; tearDown unregisters both. Tests that
 * add data sources remove them in a finally block because the plug-in outlives each test.
 */
package com.lanrivia.eclipse.usageprofiler.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrivia.eclipse.usageprofiler.IUsageProfilerListener;
import com.lanrivia.eclipse.usageprofiler.UsageProfilerPlugin;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.action.Action;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The core plug-in as the framework starts it: settings, data sources, listeners, commands. */
public class UsageProfilerPluginTest {

	/**
	 * One instance for the whole run, so anything a test adds to it must be undone.
	 */
	private final UsageProfilerPlugin plugin = UsageProfilerPlugin.getPlugin();
	/**
	 * JUnit Jupiter makes a new test instance per method by default, so this list starts empty in
	 * every test.
	 */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Inner class so every listener appends to the same events list of the current test, prefixed
	 * by its name, for example "first:enabled=false".
	 */
	private class RecordingListener implements IUsageProfilerListener {
		final String name;

		RecordingListener(String name) {
			this.name = name;
		}

		public void dataSourceAdded(IUsageDataSource dataSource) {
			events.add(name + ":added:" + dataSource.getDataSourceName());
		}

		public void dataSourceRemoved(IUsageDataSource dataSource) {
			events.add(name + ":removed:" + dataSource.getDataSourceName());
		}

		public void usageProfilingEnablementChanged(boolean enabled) {
			events.add(name + ":enabled=" + enabled);
		}
	}

	private final RecordingListener first = new RecordingListener("first");
	private final RecordingListener second = new RecordingListener("second");

	@BeforeEach
	public void setUp() throws Exception {
		// Clearing the node makes the getters return their defaults, which the first test asserts
		// are profiling on and asking before upload.
		new ConfigurationScope().getNode(UsageProfilerPlugin.PLUGIN_ID).clear();
		plugin.setIsRuntimeWorkspace(false);
	}

	@AfterEach
	public void tearDown() throws Exception {
		plugin.removeUsageProfilerListener(first);
		plugin.removeUsageProfilerListener(second);
		plugin.setIsRuntimeWorkspace(false);
		new ConfigurationScope().getNode(UsageProfilerPlugin.PLUGIN_ID).clear();
	}

	@Test
	public void settingsAreStoredInConfigurationScopeAndTellListenersInOrder() throws Exception {
		assertTrue(plugin.getUsageProfilingEnabled(), "profiling is on by default");
		assertTrue(plugin.getAskBeforeUpload());
		plugin.addUsageProfilerListener(first);
		plugin.addUsageProfilerListener(second);
		// Registering first again adds no second notice: the asserted events hold first once, in
		// registration order.
		plugin.addUsageProfilerListener(first);

		// The second argument sets ask-before-upload, as the following getter shows; the enabled
		// flag is stored as the string "false".
		plugin.setUsageProfilingEnabled(false, false);

		assertFalse(plugin.getUsageProfilingEnabled());
		assertFalse(plugin.getAskBeforeUpload());
		assertEquals("false", new ConfigurationScope().getNode(UsageProfilerPlugin.PLUGIN_ID)
				.get("usageprofiler.profilingEnabled", null));
		assertEquals(List.of("first:enabled=false", "second:enabled=false"), events);

		plugin.setNextUploadTime(1234L);
		assertEquals(1234L, plugin.getNextUploadTime());
	}

	@Test
	public void runtimeWorkspaceReportsProfilingOffAndTellsListenersOnce() {
		plugin.addUsageProfilerListener(first);
		plugin.setIsRuntimeWorkspace(true);
		// Setting the flag to true a second time must not notify again, so only one event is
		// expected.
		plugin.setIsRuntimeWorkspace(true);

		assertTrue(plugin.isRuntimeWorkspace());
		assertFalse(plugin.getUsageProfilingEnabled());
		assertEquals(List.of("first:enabled=false"), events);

		// Clearing the flag reports profiling as enabled again from the stored setting.
		plugin.setIsRuntimeWorkspace(false);
		assertTrue(plugin.getUsageProfilingEnabled());
		assertEquals(1, events.size(), "clearing the flag sends no notice");
	}

	@Test
	public void dataSourcesAreKeptWithoutDuplicatesAndListenersToldOnce() {
		CommandDataSource source = new CommandDataSource();
		plugin.addUsageProfilerListener(first);
		// Fetched once before the adds; the later size checks read this same list to show it
		// follows the plug-in.
		List<?> sources = plugin.getDataSources();
		int before = sources.size();

		plugin.addDataSource(source);
		// The second add of the same source changes neither the size nor the events.
		plugin.addDataSource(source);
		assertEquals(before + 1, sources.size(), "the list is a live view without duplicates");
		assertThrows(UnsupportedOperationException.class, () -> plugin.getDataSources().clear());

		plugin.removeDataSource(source);
		// Removing an absent source sends no second removed notice.
		plugin.removeDataSource(source);
		assertEquals(before, sources.size());
		assertEquals(List.of("first:added:Test Commands", "first:removed:Test Commands"), events);
	}

	@Test
	public void actionWasExecutedReachesTheFirstCommandDataSourceOnlyWhileProfiling() {
		CommandDataSource firstSource = new CommandDataSource();
		CommandDataSource secondSource = new CommandDataSource();
		// Both sources are registered, yet only the first CommandDataSource is expected to record
		// commands.
		plugin.addDataSource(firstSource);
		plugin.addDataSource(secondSource);
		try {
			plugin.actionWasExecuted("test.command");
			Action withoutId = new Action("no id") {
			};
			// An action without an id records nothing, so only "test.command" and "test.action"
			// reach the first source.
			plugin.actionWasExecuted(withoutId);
			Action withId = new Action("with id") {
			};
			withId.setId("test.action");
			plugin.actionWasExecuted(withId);

			// With profiling off, "while.off" is not passed on.
			plugin.setUsageProfilingEnabled(false, true);
			plugin.actionWasExecuted("while.off");

			assertEquals(List.of("test.command", "test.action"), firstSource.recorded);
			assertTrue(secondSource.recorded.isEmpty());
		} finally {
			plugin.removeDataSource(firstSource);
			plugin.removeDataSource(secondSource);
		}
	}
}

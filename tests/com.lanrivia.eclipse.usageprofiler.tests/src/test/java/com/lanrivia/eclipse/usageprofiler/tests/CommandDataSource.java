package com.lanrivia.eclipse.usageprofiler.tests;

import com.lanrivia.eclipse.usageprofiler.data.AbstractDataSource;

import java.util.ArrayList;
import java.util.List;

/** Test helper: found by UsageProfilerPlugin through its class name, as the UI plug-in's source is. */
public class CommandDataSource extends AbstractDataSource {
	final List<String> recorded = new ArrayList<String>();

	public CommandDataSource() {
		super("Test Commands");
	}

	public void recordCommand(String commandId) {
		recorded.add(commandId);
	}
}

/*
 * Records platform and JVM facts in two separate ways. getDataSourceSummary builds readable text
 * straight from UsageUtils and does not read the store. aboutToUpload adds one "platform" datum
 * per fact to the data store, with the fact's name as the ID and its value in note 1. The Linux
 * distro appears in both only when isLinux() is true.
 */
package com.lanrivia.eclipse.usageprofiler.ui.internal.datasources;

import com.lanrivia.eclipse.usageprofiler.UsageProfilerPlugin;
import com.lanrivia.eclipse.usageprofiler.data.AbstractDataSource;
import com.lanrivia.eclipse.usageprofiler.data.UsageDatum;
import com.lanrivia.eclipse.usageprofiler.ui.internal.util.UsageUtils;

/**
 * A data source that records versioning and platform information.
 */
public class PlatformDataSource extends AbstractDataSource {
		
	/**
	 * Default Constructor 
	 */
	public PlatformDataSource() {
		super("Platform Information");
	}
	
	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#getDataSourceSummary()
	 */
	public String getDataSourceSummary() {	
		StringBuffer buf = new StringBuffer();
		buf.append("Platform: " + UsageUtils.getEclipseProductName() + "\n");
		buf.append("Eclipse version: " + UsageUtils.getEclipseVersion() + "\n");
		buf.append("Operating system: " + UsageUtils.getOSName() + "\n");
		if(UsageUtils.isLinux()) {
			buf.append("Distro: " + UsageUtils.getLinuxDistroName() + "\n");
		}
		buf.append("Compiler compliance: JDK " + UsageUtils.getCompilerComplianceLevel() + "\n");
		buf.append("Default JVM: " + UsageUtils.getDefaultJVM() + "\n");
		// Each appended line ends in "\n", and trim drops the last one so the summary has no
		// trailing newline.
		return buf.toString().trim();
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#aboutToUpload()
	 */
	public void aboutToUpload() {
		// Each call goes through logData, which uses getDataStore() without a null check, so this
		// method needs the source to have been started with a store.
		logData("os", UsageUtils.getOS());
		logData("os.name", UsageUtils.getOSName());
		logData("os.version", System.getProperty("os.version"));
		if(UsageUtils.isLinux()) {
			logData("os.linux.distro", UsageUtils.getLinuxDistroName());
		}
		logData("swt.platform", UsageUtils.getSWTPlatform());
		logData("eclipse.product", UsageUtils.getEclipseProductName());
		logData("eclipse.version", UsageUtils.getEclipseVersion());
		logData("locale", UsageUtils.getCurrentLocale());
		logData("instance", UsageUtils.getInstanceID());
		logData("java.compiler.version", UsageUtils.getCompilerComplianceLevel());
		logData("java.jvm.version", UsageUtils.getDefaultJVM());
		// Free and total heap are read at the moment of upload, so they show the heap as it is
		// then, not over the whole period.
		logData("java.memory.free", Long.toString(Runtime.getRuntime().freeMemory()));
		logData("java.memory.total", Long.toString(Runtime.getRuntime().totalMemory()));
		
		// only log max memory if it is known (-1 means unknown)
		long maxMemory = UsageUtils.getMaxRuntimeMemory();
		if(maxMemory != -1) {
			logData("java.memory.max", Long.toString(maxMemory));
		}
		
		logData("profiler.version", UsageProfilerPlugin.PROFILER_VERSION);
	}

	private void logData(String type, String notes) {
		// The category is always "platform" and the fact's key becomes the datum ID, so each key
		// names a single fact.
		UsageDatum datum = new UsageDatum("platform", type);
		datum.setNote1(notes);
		getDataStore().addDatum(datum);
	}
	
}

/*
 * Sets up the UI side of the usage profiler. On bundle start it registers six data sources with
 * the core profiler plugin, then hands them to a UsageDataController, which starts or stops them
 * according to the profiling enablement. Start stores the static instance returned by getPlugin;
 * stop disposes the controller and clears that instance. Upload requests and the data summary both
 * go through the controller, and both do nothing once it has been disposed.
 */
package com.lanrivia.eclipse.usageprofiler.ui;

import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.eclipse.usageprofiler.UsageProfilerPlugin;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource;
import com.lanrivia.eclipse.usageprofiler.ui.internal.UsageDataController;
import com.lanrivia.eclipse.usageprofiler.ui.internal.datasources.BundleDataSource;
import com.lanrivia.eclipse.usageprofiler.ui.internal.datasources.CommandDataSource;
import com.lanrivia.eclipse.usageprofiler.ui.internal.datasources.PlatformDataSource;
import com.lanrivia.eclipse.usageprofiler.ui.internal.datasources.PreferencesDataSource;
import com.lanrivia.eclipse.usageprofiler.ui.internal.datasources.ProductsDataSource;
import com.lanrivia.eclipse.usageprofiler.ui.internal.datasources.WorkbenchPartDataSource;
import com.lanrivia.eclipse.usageprofiler.ui.internal.util.UsageUtils;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class UsageProfilerUIPlugin extends AbstractUIPlugin implements
        IStartup {

    public static final String PLUGIN_ID = "com.lanrivia.eclipse.usageprofiler.ui";
    
    public static final IStatus OK_STATUS = new Status(IStatus.OK,PLUGIN_ID,IStatus.OK,"OK",null);

    public static final long MILLIS_IN_DAY = 86400000;

	/**
	 * Seven days in milliseconds (7 × 86,400,000 = 604,800,000). The controller adds it to the
	 * current time to set the first upload time when none is stored yet.
	 */
	public static final long DELAY_BETWEEN_UPLOADS = 7 * MILLIS_IN_DAY;

	/**
	 * Created along with the plugin object but only initialized in start. Stop sets it to null,
	 * and initiateUpload and getDataStoreOverview check for that null.
	 */
	private UsageDataController usageDataController = new UsageDataController();

    private static UsageProfilerUIPlugin plugin;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        this.context = context;
        // Assigned before any data source is registered or the controller initializes, so
        // getPlugin already returns this instance during that work.
        plugin = this;

        // The sources are added before the controller registers as a listener. The controller
        // therefore finds them through getDataSources when it starts them, not through
        // dataSourceAdded callbacks.
        UsageProfilerPlugin.getPlugin().addDataSource(
                new BundleDataSource());
        UsageProfilerPlugin.getPlugin().addDataSource(
                new CommandDataSource());
        UsageProfilerPlugin.getPlugin().addDataSource(
                new PlatformDataSource());
        UsageProfilerPlugin.getPlugin().addDataSource(
                new PreferencesDataSource());
        UsageProfilerPlugin.getPlugin().addDataSource(
                new ProductsDataSource());
        UsageProfilerPlugin.getPlugin().addDataSource(
                new WorkbenchPartDataSource());

        // Registers the controller as a profiler listener, and starts the data sources and the
        // upload job only if profiling is currently enabled.
        usageDataController.initialize();
    }
    
    /**
     * This method is intentionally empty.
     * It is used by the UsageProfilerUIEarlyStartup class to force
     * the call to earlyStartup so that the plugin itself
     * will get started (as opposed to being lazy-loaded).
     */
    protected void handleEarlyStartup() {}

    /**
     * The controller is disposed before the static instance is cleared and the superclass stops.
     * Disposing removes the listener, stops running sources and closes the data store.
     */
    public void stop(BundleContext context) throws Exception {
        if (usageDataController != null) {
            usageDataController.dispose();
            usageDataController = null;
        }
        plugin = null;
        super.stop(context);
    }

    private BundleContext context;
    
    public BundleContext getBundleContext() {
        return context;
    }

    public static UsageProfilerUIPlugin getPlugin() {
        return plugin;
    }

    public static void logError(String message) {
        Logger.log(message);
    }

    public static void logError(String message, Throwable exception) {
        Logger.log(message, exception);
    }

    public void earlyStartup() {
        getPlugin().handleEarlyStartup();
    }

	public String getUploadURL() {
		// Resolves the "%uploadURL" key against the bundle's localized resource strings, not a
		// literal URL.
		return Platform.getResourceString(getBundle(), "%uploadURL");
	}

	public void initiateUpload() {
		if (usageDataController != null) {
			usageDataController.initiateUpload();
		}
	}

	public String getProfilerVersion() {
		return UsageProfilerPlugin.PROFILER_VERSION;
	}

	public String getMachineID() {
		return UsageUtils.getInstanceID();
	}
	
	public String getNextUploadDate() {
		return UsageUtils.getNextUploadDate();
	}
	
	/**
	 * Sorts the sources by name with compareToIgnoreCase, so "bundles" comes before "Workbench".
	 * Sources with a null or empty summary are left out. Each remaining one adds "<b>name</b>",
	 * its summary and a blank line. The final trim drops the trailing blank lines, and any
	 * Throwable is logged and gives an empty string.
	 */
	public String getDataStoreOverview() {
		if(usageDataController == null)
			return "";
		try {
			StringBuffer buf = new StringBuffer();
			IUsageDataSource[] dataSources = (IUsageDataSource[])UsageProfilerPlugin.getPlugin().getDataSources().toArray(new IUsageDataSource[0]);
			Arrays.sort(dataSources, new Comparator() {
				public int compare(Object o1, Object o2) {
					String name1 = ((IUsageDataSource)o1).getDataSourceName();
					String name2 = ((IUsageDataSource)o2).getDataSourceName();
					return name1.compareToIgnoreCase(name2);
				}
			});
			for (int i = 0; i < dataSources.length; i++) {
				String summary = dataSources[i].getDataSourceSummary();
				if(summary != null && summary.length() > 0) {
					buf.append("<b>").append(dataSources[i].getDataSourceName()).append("</b>\n");
					buf.append(summary).append("\n\n");
				}
			}
			return buf.toString().trim();
		} catch (Throwable exception) {
			Logger.log(exception);
		}
		return "";
	}
}

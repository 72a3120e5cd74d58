package com.lanrivia.eclipse.usageprofiler.ui.internal.datasources;

import com.lanrivia.eclipse.usageprofiler.data.AbstractDataSource;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataStore;
import com.lanrivia.eclipse.usageprofiler.data.UsageDatum;
import com.lanrivia.eclipse.usageprofiler.ui.UsageProfilerUIPlugin;

import java.util.Arrays;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * A data source that records all Eclipse plugins used over the last usage reporting period.
 *
 */
public class BundleDataSource extends AbstractDataSource {
	/**
	 * The listener is kept so that stopDataSource removes the same instance that was added.
	 */
	private BundleListener bundleListener;
	
	/**
	 * Default Constructor 
	 */
	public BundleDataSource() {		
		super("Plugins Used");
	}
	
	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#getDataSourceSummary()
	 */
	public String getDataSourceSummary() {	
		// return null if we haven't started yet.
		if(getDataStore() == null) return null;
		
		StringBuffer buf = new StringBuffer();
		// get sorted list of bundles
		String[] ids = getDataStore().getIDs("plugin");
		// Sorting gives a stable, alphabetical summary regardless of store order.
		Arrays.sort(ids);
		for(int i = 0; i < ids.length; ++i) buf.append(ids[i] + "\n");
		// trim drops the final newline. With no recorded plugins, the result is an empty string
		// rather than null.
		return buf.toString().trim();
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#aboutToUpload()
	 */
	public void aboutToUpload() {
		// do nothing
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#finishedUpload()
	 */
	public void finishedUpload() {
		// record list of all active bundles in the system at this time. we
		// do this since there won't be any bundle activation events during 
		// this time period and we don't want to miss any.
		recordExistingBundles();
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#startDataSource()
	 */
	public void startDataSource(IUsageDataStore dataStore) { 
		super.startDataSource(dataStore);

		// record active bundles and add bundle listener
		recordExistingBundles();
		// Bundles that are already active are recorded first, because they will send no further
		// STARTED event. The listener then covers later starts.
		BundleContext bundleContext = UsageProfilerUIPlugin.getPlugin().getBundleContext();
		bundleListener = new BundleListener() {
			public void bundleChanged(BundleEvent event) {
				// Only STARTED events count as use. Stopping, resolving or installing a bundle
				// records nothing.
				if(event.getType() == BundleEvent.STARTED) {
					recordBundle(event.getBundle());
				}
			}
		};
		bundleContext.addBundleListener(bundleListener);
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#stopDataSource()
	 */
	public void stopDataSource() {
		BundleContext bundleContext = UsageProfilerUIPlugin.getPlugin().getBundleContext();
		bundleContext.removeBundleListener(bundleListener);
	}
	
	/**
	 * Records all the bundles that are active at this time. Used on startup
	 * and after an upload to capture the set of active bundles. Subsequent bundle 
	 * activations are recorded per the BundleListener installed in startDataSource(). 
	 */
	private void recordExistingBundles() {
		BundleContext bundleContext = UsageProfilerUIPlugin.getPlugin().getBundleContext();
		Bundle[] existingBundles = bundleContext.getBundles();
		for(int i = 0; i < existingBundles.length; ++i) {
			Bundle bundle = existingBundles[i];
			// Bundles that are only installed, resolved or starting are not counted as used.
			if(bundle.getState() == Bundle.ACTIVE) {
				recordBundle(bundle);
			}
		}
	}

	/**
	 * Records the fact that the given bundle was used in the system.
	 */
	private void recordBundle(Bundle bundle) {
		// Each recording adds one datum with count 1, keyed by symbolic name, with the bundle
		// version kept in note 1.
		UsageDatum datum = new UsageDatum("plugin", bundle.getSymbolicName(), 1);
		datum.setNote1(getBundleVersion(bundle));
		getDataStore().addDatum(datum);		
	}
	
	/**
	 * Returns the version of the given bundle.
	 */
	private String getBundleVersion(Bundle bundle) {
		// Null if the bundle's manifest has no Bundle-Version header.
		return bundle.getHeaders().get("Bundle-Version");
	}
	
}

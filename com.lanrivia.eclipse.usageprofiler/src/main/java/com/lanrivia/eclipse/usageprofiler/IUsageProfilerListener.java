package com.lanrivia.eclipse.usageprofiler;

import com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource;

/**
 * The plugin calls listeners directly, in the order they were added, on whatever thread made the
 * change.
 */
public interface IUsageProfilerListener {

    /**
	  * informs the listener about adding a data source at runtime
	  */
	 void dataSourceAdded(IUsageDataSource dataSource);
	
	 /**
	  * informs the listener about removing a data source at runtime
	  */
	 void dataSourceRemoved(IUsageDataSource dataSource);
	
	 /**
	  * informs the listener when usage profiling goes on or off
	  */
	 void usageProfilingEnablementChanged(boolean enabled);
	 
}

/*
 * Keeps the registered usage data sources running only while profiling is enabled and gives them
 * one shared, lazily created UsageDataStore. It starts and stops the upload job together with
 * them. initialize registers this object as a profiler listener, and dispose removes it, stops any
 * running sources and closes the store. In between, the listener callbacks handle enablement
 * changes and data sources being added or removed. The dataSourcesRunning flag makes each start or
 * stop happen once per change and lets a newly added source join only a running set.
 */
package com.lanrivia.eclipse.usageprofiler.ui.internal;

import com.lanrivia.eclipse.usageprofiler.IUsageProfilerListener;
import com.lanrivia.eclipse.usageprofiler.UsageProfilerPlugin;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataStore;
import com.lanrivia.eclipse.usageprofiler.ui.UsageProfilerUIPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class UsageDataController implements IUsageProfilerListener {

    private UsageDataStore dataStore;
    
    /**
     * True from startDataSources until stopDataSources. The listener callbacks read it to decide
     * whether to act.
     */
    private boolean dataSourcesRunning;
    
    /**
     * Set only while the data sources are running; stopUploadJob cancels it and sets it back to
     * null.
     */
    private UsageUploadJob usageUploadJob;
    
    public void initialize() {
        UsageProfilerPlugin.getPlugin().addUsageProfilerListener(this);
        if(UsageProfilerPlugin.getPlugin().getUsageProfilingEnabled())
            startDataSources();
    }
    
    public void dispose() {
        UsageProfilerPlugin.getPlugin().removeUsageProfilerListener(this);
        if(dataSourcesRunning) {
            stopDataSources();
        }
        if(dataStore != null)
            dataStore.closeDataStore();
    }
    
    /**
     * Each source is started separately, so one that throws is logged and the rest still start.
     * The upload job is scheduled after all of them.
     */
    private void startDataSources() {
        dataSourcesRunning = true;
        List dataSources = UsageProfilerPlugin.getPlugin().getDataSources();
        for (int i = 0; i < dataSources.size(); i++) {
            IUsageDataSource dataSource = (IUsageDataSource)dataSources.get(i);
            startDataSource(dataSource);
        }
        startUploadJob();
    }
    private void startDataSource(IUsageDataSource dataSource) {
        try {
            // getDataStore creates the store on first use, so every source is given the same
            // instance.
            dataSource.startDataSource(getDataStore());
        } catch (Throwable exception) {
            UsageProfilerUIPlugin.logError("Error starting data source", exception);
        }
    }
    private void stopDataSources() {
        dataSourcesRunning = false;
        List dataSources = UsageProfilerPlugin.getPlugin().getDataSources();
        for (int i = 0; i < dataSources.size(); i++) {
            IUsageDataSource dataSource = (IUsageDataSource)dataSources.get(i);
            stopDataSource(dataSource);
        }
        stopUploadJob();
    }
    private void stopDataSource(IUsageDataSource dataSource) {
        try {
            dataSource.stopDataSource();
        } catch (Throwable exception) {
            UsageProfilerUIPlugin.logError("Error stopping data source", exception);
        }        
    }
    /**
     * A stored next upload time of 0 means none is set, so one is set seven days from now. The
     * delay has a floor of 30 s: an upload that was due 5 s ago gives -5,000 ms, which is raised
     * to 30,000 ms after startup.
     */
    private void startUploadJob() {
        if(UsageProfilerPlugin.getPlugin().getNextUploadTime() == 0)
            UsageProfilerPlugin.getPlugin().setNextUploadTime(
                    System.currentTimeMillis() + UsageProfilerUIPlugin.DELAY_BETWEEN_UPLOADS);
        long uploadDelay = UsageProfilerPlugin.getPlugin().getNextUploadTime() - System.currentTimeMillis();
        if(uploadDelay < 30000)
            uploadDelay = 30000;
        usageUploadJob = new UsageUploadJob(this);
        usageUploadJob.schedule(uploadDelay);
    }
    private void stopUploadJob() {
        if(usageUploadJob != null) {
            usageUploadJob.cancel();
            usageUploadJob = null;
        }
    }

    public void initiateUpload() {
        if(!UsageProfilerPlugin.getPlugin().getUsageProfilingEnabled())
            return;
        // Cancelling and then scheduling with no delay runs the pending upload now instead of at
        // its planned time.
        usageUploadJob.cancel();
        usageUploadJob.schedule();
    }
    
    public IUsageDataStore getDataStore() {
        if(dataStore == null)
            dataStore = new UsageDataStore();
        return dataStore;
    }
    
    /**
     * The cast holds because getDataStore only ever creates a UsageDataStore.
     */
    public void writeDataStoreData(OutputStream out) throws IOException {
        ((UsageDataStore)getDataStore()).writeData(out);
    }
    
    public void resetDataStore() {
        ((UsageDataStore)getDataStore()).resetDataStore();
    }
    
    public void dataSourceAdded(IUsageDataSource dataSource) {
        if(dataSourcesRunning)
            startDataSource(dataSource);
    }

    public void dataSourceRemoved(IUsageDataSource dataSource) {
        if(dataSourcesRunning)
            stopDataSource(dataSource);
    }

    /**
     * Disabling profiling also resets the store, so data collected so far is discarded. Enabling
     * it again while the sources are already running starts nothing.
     */
    public void usageProfilingEnablementChanged(boolean profilingEnabled) {
        if(profilingEnabled) {
            if(!dataSourcesRunning)
                startDataSources();
        } else {
            if(dataSourcesRunning) {
                stopDataSources();
                resetDataStore();
            }
        }        
    }
}

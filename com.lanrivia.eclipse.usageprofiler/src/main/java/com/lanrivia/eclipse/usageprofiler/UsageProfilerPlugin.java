package com.lanrivia.eclipse.usageprofiler;

import com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.IAction;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class UsageProfilerPlugin extends Plugin 
{

	// The shared instance.
	private static UsageProfilerPlugin plugin;
	
	public static final boolean DEBUG = false;
	public static final String PLUGIN_ID = "com.lanrivia.eclipse.usageprofiler";
    public static final String PROFILER_VERSION = "1.0";
    
    /**
     * These keys are stored in the configuration scope, so every workspace that uses this
     * configuration shares them.
     */
    private static final String USAGE_ENABLED_KEY = "usageprofiler.profilingEnabled";
    private static final String ASK_BEFORE_UPLOAD_KEY = "usageprofiler.askBeforeUpload";
    private static final String NEXT_UPLOAD_TIME_PREF_ID = "usageprofiler.nextUploadTime";
    

	/**
	 * Neither list ever holds a duplicate, because the add methods check contains first.
	 * Notification follows insertion order.
	 */
	private List dataSources = new ArrayList(); /* of IUsageDataSource */ 
	private List listeners = new ArrayList(); /* of IUsageProfilerListener */ 

	
    
	
    
	private ILog log;
	
	/*
	 * Indicates that the workspace is the SWT runtime workspace.
	 * (possibly set by calling setIsRuntimeWorkspace())
	 */
	private boolean runtimeWorkspace;
	
	/**
	 * The constructor.
	 */
	public UsageProfilerPlugin()
	{
		super();
	}

	/**
	 * Returns the shared instance.
	 */
	public static UsageProfilerPlugin getPlugin()
	{
		return plugin;
	}
	
	public void logError(String message, Throwable exception)
	{
        // The log is fetched the first time an error is logged and then reused.
        if(this.log == null) this.log = getLog();
        IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, 0, message, exception);
        this.log.log(status);
	}
 
	public boolean getUsageProfilingEnabled()
	{
		// A runtime workspace always reports profiling as off, whatever the stored preference
		// says.
		if(isRuntimeWorkspace()) return false;

        IEclipsePreferences prefs = new ConfigurationScope().getNode(PLUGIN_ID);
        // A missing key counts as enabled, so profiling is on until someone stores false.
        return prefs.getBoolean(USAGE_ENABLED_KEY, true);
    }

    public boolean getAskBeforeUpload()
    {    
        IEclipsePreferences prefs = new ConfigurationScope().getNode(PLUGIN_ID);
        return prefs.getBoolean(ASK_BEFORE_UPLOAD_KEY, true);
    }

    public void setUsageProfilingEnabled(boolean enableProfiling, boolean askBeforeUpload) 
    {	    	
    	IEclipsePreferences prefs = new ConfigurationScope().getNode(PLUGIN_ID);
    	prefs.putBoolean(USAGE_ENABLED_KEY, enableProfiling);
        prefs.putBoolean(ASK_BEFORE_UPLOAD_KEY, askBeforeUpload); 
        try
        {
            // A failed flush is only logged. Listeners are still notified, and the preference node
            // keeps the new values.
            prefs.flush();
        }
        catch(Exception exception)
        {
            logError("Error writing preferences", exception);
        }
        // Listeners are told the new value even when it equals the old one.
        notifyListenersOfEnablementChange(enableProfiling);
    }

    public long getNextUploadTime() 
    {
    	IEclipsePreferences prefs = new ConfigurationScope().getNode(PLUGIN_ID);
		// Returns 0 when no upload time has been stored yet.
		return prefs.getLong(NEXT_UPLOAD_TIME_PREF_ID, 0);
    }
    
    public void setNextUploadTime(long timeInMillis)
    {
    	IEclipsePreferences prefs = new ConfigurationScope().getNode(PLUGIN_ID);
    	prefs.putLong(NEXT_UPLOAD_TIME_PREF_ID, timeInMillis);
        try
        {
            prefs.flush();
        }
        catch(Exception exception)
        {
            logError("Error writing preferences", exception);
        }
    }
    
    public File getConfigurationDirectory()
    {
        IPath configurationLocation = new ConfigurationScope().getLocation();
        File directory = configurationLocation.toFile();
        // mkdir creates only the last path segment and its result is ignored, so the returned
        // directory may still be missing.
        if(!directory.exists()) directory.mkdir();
        return directory;
    }   
    

	/*
	 * adds the data source to my internal list and informs the listeners
	 */
	public void addDataSource(IUsageDataSource dataSource)
	{
	 	// Adding a source a second time does nothing, and listeners are not told again.
	 	if(this.dataSources.contains(dataSource)) return;
	 	this.dataSources.add(dataSource);	 
	 	for(int i = 0; i < this.listeners.size(); i++)
         {
	  		IUsageProfilerListener listener = (IUsageProfilerListener)
             this.listeners.get(i);
	  		listener.dataSourceAdded(dataSource);
      } // for(int i = 0; i < this listeners size
	}
	
	public void removeDataSource(IUsageDataSource dataSource)
	{
	 	// Listeners are told only when the source was actually in the list.
	 	if(this.dataSources.remove(dataSource)) // removed successfully?
	 	{
	 		for(int i = 0; i < this.listeners.size(); i++)
	 		{
	 			IUsageProfilerListener listener = (IUsageProfilerListener)this.listeners.get(i);
	 			listener.dataSourceRemoved(dataSource);
      } // for(int i = 0; i < this listeners size
	  return;
	 	} // if(remove(dataSource))
	}
	
	/**
	 * @return an unmodifiable List of IUsageDataSources
	 */
	public List getDataSources()
	{
		// This is a read-only view, so later adds and removes show through it.
		return Collections.unmodifiableList(this.dataSources);
	}
	
    /*
     * Tells the profiler that a command was invoked.  
     */
    public void actionWasExecuted(IAction action)
    {
        // An action without an id is not recorded.
        if(action.getId() != null) // same as actionWasExecuted(String)
        {
            actionWasExecuted(action.getId());
        }
        
    }
    
    public void actionWasExecuted(String actionID)
    {
        // don't bother going through all the work if not profiling
	  	if(!this.getUsageProfilingEnabled()) return;
        // The enablement check comes before the null check, so a null id still reads the
        // preferences.
        if(actionID == null) return;
        for(int i = 0; i < this.dataSources.size(); i++)
        {
            IUsageDataSource source = (IUsageDataSource)this.dataSources.get(i);
         
         	// The command data source is matched by class name and called
            // through reflection, so its class need not be referenced here.
	        if(source.getClass().getName().endsWith(".CommandDataSource"))
	        {
	            // Reflection failures are swallowed, including a missing recordCommand(String) or
	            // an exception it throws.
	            try
	            {
	                Method recordMethod = source.getClass().getMethod("recordCommand", new Class[] {String.class});
                    recordMethod.invoke(source, new Object[] {actionID});
	            }
	            catch(Exception e)
	            {
	                // ignored
	            }
	            // Only the first matching source gets the command, even if the call failed.
	            return;
	        }
        }
     }
     
     public void notifyDataSourceAboutToUpload()
     {
     	for(int i = 0; i < this.dataSources.size(); i++)
     	{
      		IUsageDataSource dataSource = (IUsageDataSource)
                this.dataSources.get(i);
      		// Each source is guarded separately, so one failing source does not stop the others
      		// from being notified.
      		try
      		{
      			dataSource.aboutToUpload();
      		}
      		catch(Throwable exception)
      		{
      			logError("exception while calling aboutToUpload()", exception);
      		}
     	}     	
     }
    
     public void notifyDataSourceFinishedUpload()
     {
        for(int i = 0; i < this.dataSources.size(); i++)
        {
            IUsageDataSource dataSource = (IUsageDataSource)
                this.dataSources.get(i);
            try
            {
                // Any Throwable is logged and the loop goes on to the next source.
                dataSource.finishedUpload();
            }
            catch(Throwable exception)
            {
                logError("exception while calling finishedUpload()", exception);
            }
        }           
     }
     
	public void addUsageProfilerListener(IUsageProfilerListener listener)
	{
		// Registering the same listener twice has no effect.
		if(this.listeners.contains(listener)) return;
		this.listeners.add(listener);
	}

	public void removeUsageProfilerListener(IUsageProfilerListener listener)
	{
		 this.listeners.remove(listener);
	}
     
	private void notifyListenersOfEnablementChange(boolean enableProfiling)
	{
		for(int i = 0; i < this.listeners.size(); i++)
		{
			IUsageProfilerListener listener = (IUsageProfilerListener)
                this.listeners.get(i);
			listener.usageProfilingEnablementChanged(enableProfiling);
         }
	}
	
	/*
	 * Returns true if usage profiling is not supported for the current workspace.
	 */
	public boolean isRuntimeWorkspace()
	{
		// if the tools plugin is present, usage profiling is always allowed
		if(toolsPluginExists()) return false;
		
		// explicitly set runtime workspace
        if(this.runtimeWorkspace) return true;
        
		// if launched from PDE (and the tools plugin is not present) this is
		// always the runtime workspace
		String pdeLaunchProperty = System.getProperty("eclipse.pde.launch");
		// Only the exact string "true" counts. Any other value falls through to the directory
		// check.
		if(pdeLaunchProperty != null && pdeLaunchProperty.equals("true")) return true;
		
		// runtime and JUnit workspaces are recognized by their directory name
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IPath location = workspaceRoot.getLocation();
		// With no local location, the workspace is not treated as a runtime workspace.
		if(location == null) return false;
		String directoryName = location.lastSegment();
		if(directoryName == null) return false;
		// For example, a folder named "runtime-EclipseApplication" or "junit-workspace" is treated
		// as runtime.
		if(!directoryName.startsWith("runtime-") && !directoryName.startsWith("junit-")) return false;
		
		return true;
	}
	
	/*
	 * Explicitly sets whether we are in the runtime workspace.
	 * Usage profiling then is disabled or enabled depending on this setting.
	 */
	public void setIsRuntimeWorkspace(boolean value)
	{
		// Enablement must be read before the flag changes, because afterwards it would already
		// reflect the new value.
		boolean wasEnabled = this.getUsageProfilingEnabled();
		this.runtimeWorkspace = value;	
		// Only the switch to off is announced (with the tools plugin the flag changes nothing).
		// Clearing the flag sends no enabled notice.
		if(wasEnabled && !this.getUsageProfilingEnabled()) this.notifyListenersOfEnablementChange(false);
	}
	
	  private boolean toolsPluginExists() 
	  {
	    // looks up the tools plugin by its bundle id
        final String toolsPluginID = "com.lanrivia.tools.ui";
        Bundle pluginBundle = Platform.getBundle(toolsPluginID);
        // Any non-null bundle counts. Whether the bundle is active is not checked.
        if(pluginBundle != null) return true;
        return false;
	  }	
	
	/**
	 * This method is called upon plug-in activation.
	 */
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// The shared instance is set only after super.start succeeds. Until then getPlugin returns
		// null.
		plugin = this;
	}
	
}

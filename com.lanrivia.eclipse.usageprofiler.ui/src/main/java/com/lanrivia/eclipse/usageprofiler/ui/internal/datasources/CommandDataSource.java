package com.lanrivia.eclipse.usageprofiler.ui.internal.datasources;

import com.lanrivia.eclipse.usageprofiler.data.AbstractDataSource;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataStore;
import com.lanrivia.eclipse.usageprofiler.data.UsageDatum;
import com.lanrivia.eclipse.usageprofiler.ui.internal.util.UsageUtils;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * A data source that records user commands invoked.
 */
public class CommandDataSource extends AbstractDataSource {
	/**
	 * A single listener instance is created once, so removeExecutionListener matches the one that
	 * was added.
	 */
	private IExecutionListener executionListener = new CustomExecutionListener();

	/**
	 * Default Constructor 
	 */
	public CommandDataSource() {
		super("Workspace Actions");
	}
	
	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#getDataSourceSummary()
	 */
	public String getDataSourceSummary() {	
		// return null if we haven't started yet.
		if(getDataStore() == null) return null;
		
		StringBuffer buf = new StringBuffer();
		
		// get list of command IDs
		String[] ids = getDataStore().getIDs("command");
		
		// compute total number of times invoked
		int total = 0;
		for(int i = 0; i < ids.length; ++i) {
			// Every ID returned by getIDs is expected to have a datum here. The counts are summed,
			// so IDs with counts 2, 5 and 1 give a total of 8.
			UsageDatum datum = getDataStore().getDatum("command", ids[i]);
			total += datum.getCount();
		}
		
		// With no recorded commands, the summary is an empty string, not null; null means only
		// "not started".
		if(ids.length > 0) {
			buf.append(UsageUtils.pluralize(ids.length, "command"));
			buf.append(" executed a total of ");
			buf.append(UsageUtils.pluralize(total, "time"));
		}
		
		return buf.toString().trim();
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#startDataSource()
	 */
	public void startDataSource(IUsageDataStore dataStore) { 
		super.startDataSource(dataStore);

		// add execution listener
		ICommandService commandService = getCommandService();
		// If the workbench offers no command service, no listener is added and no commands are
		// recorded.
		if(commandService != null) commandService.addExecutionListener(executionListener);
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#stopDataSource()
	 */
	public void stopDataSource() {
		// remove execution listener
		ICommandService commandService = getCommandService();
		if(commandService != null) commandService.removeExecutionListener(executionListener);
	}
	
	/**
	 * Records a command executed by the user. If dataStore != null, this will add the data
	 * to the data source's data store.
	 */
	public void recordCommand(String commandId) {
		// don't record the automatically generated menu command. Otherwise, it is 
		// counted twice when the command is executed through it.
		if(commandId.startsWith("AUTOGEN:::")) return;
		// record the command
		if(getDataStore() != null) getDataStore().addDatum(new UsageDatum("command", commandId, 1));
	}

    
	private ICommandService getCommandService() {
		// The adapter lookup may return null; both callers check for that.
		return PlatformUI.getWorkbench().getAdapter(ICommandService.class);
	}
	
	//--------------------------------------------------------------------------------
	// Custom Execution Listener
	
	private class CustomExecutionListener implements IExecutionListener {
		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.IExecutionListener#preExecute(java.lang.String, org.eclipse.core.commands.ExecutionEvent)
		 */
		public void preExecute(String commandId, ExecutionEvent event) {
			// nothing to do			
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.IExecutionListener#postExecuteSuccess(java.lang.String, java.lang.Object)
		 */
		public void postExecuteSuccess(String commandId, Object returnValue) {
			// Only successful executions are counted. Failed and unhandled commands are ignored.
			recordCommand(commandId);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.IExecutionListener#notHandled(java.lang.String, org.eclipse.core.commands.NotHandledException)
		 */
		public void notHandled(String commandId, NotHandledException exception) {
			// nothing to do			
		}

		/* (non-Javadoc)
		 * @see org.eclipse.core.commands.IExecutionListener#postExecuteFailure(java.lang.String, org.eclipse.core.commands.ExecutionException)
		 */
		public void postExecuteFailure(String commandId, ExecutionException exception) {
			// nothing to do						
		}
	}
}

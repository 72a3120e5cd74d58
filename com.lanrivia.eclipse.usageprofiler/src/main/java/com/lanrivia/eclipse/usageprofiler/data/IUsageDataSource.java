package com.lanrivia.eclipse.usageprofiler.data;

/**
 * The plugin calls aboutToUpload and finishedUpload on every registered source, and logs any
 * Throwable without stopping.
 */
public interface IUsageDataSource
{
	/**
	 * @return the name of this data source. 
	 */
	public String getDataSourceName();
	
	/** 
	 * @return a html/plain text description of this source
	 */
	public String getDataSourceSummary();
	
	/**
	 * is called by the client to allow me to send data 
	 * into the given data store.
	 */ 
	public void startDataSource(IUsageDataStore dataStore);

	/**
	 * is called by the client to prepare an upload: this is the last moment before the upload
	 * to write data into the data store.
	 */
	public void aboutToUpload();
	
	/**
	 * informs me that the current upload has finished
	 */
	public void finishedUpload();
	
	/**
	 * asks me to stop
	 */
	public void stopDataSource();
}

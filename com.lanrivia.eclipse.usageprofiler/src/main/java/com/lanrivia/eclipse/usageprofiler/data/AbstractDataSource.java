/*
 * Base for usage data sources that keeps the name given to its constructor and the store handed to
 * startDataSource, and leaves the stop and upload hooks empty for subclasses to override.
 */
package com.lanrivia.eclipse.usageprofiler.data;

public abstract class AbstractDataSource implements IUsageDataSource {

	private String dataSourceName;
	private IUsageDataStore dataStore;

    public AbstractDataSource(String dataSourceName)
    {
        this.dataSourceName = dataSourceName;
    }
    
	public String getDataSourceName()
	{
		return this.dataSourceName;
	}

	/**
	 * default implementation returns null meaning that I have no summary
	 */
	public String getDataSourceSummary() { return null; }

	public void startDataSource(IUsageDataStore dataStore)
	{
		this.dataStore = dataStore;
	}
	
	public void stopDataSource() 
	{
	}
	
	/**
	 * Returns null until startDataSource has run; stopDataSource does not clear it.
	 */
	protected IUsageDataStore getDataStore()
	{
		return this.dataStore;
	}
	
	public void finishedUpload()
	{	
	}
	
	public void aboutToUpload()
	{
	}
		

}

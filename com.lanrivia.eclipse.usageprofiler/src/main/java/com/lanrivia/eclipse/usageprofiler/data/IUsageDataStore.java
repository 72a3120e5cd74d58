package com.lanrivia.eclipse.usageprofiler.data;

// this "container like" data store is somewhat similiar to a DOM document
public interface IUsageDataStore 
{
	/**
	 * @param datum - the datum data to be added. This must not be null.<br>
	 * If a UsageDatum with the same type and id already exists in the store,
	 * then it is replaced with the argument.
	 * An Exception is thrown if the given UsageDatum is not a valid IUsageData.
	 */
	public void addDatum(UsageDatum datum);
	
	/**
	 * @return the datum with the given typeID and id or null if no datum exists
	 * 		  for this typeID and id.
	 * @param typeID - the type of the data to be retrieved
	 * @param id - the ID of the datum to be retrieved
	 */
	public UsageDatum getDatum(String typeID, String id);
	
	/**
	 * @return all managed typeIDs in this store
	 */
	public String[] getTypes();

	/**
	 * @return all managed ids for a given typeID
	 */
	public String[] getIDs(String typeID);
	
}

/*
 * Holds usage counts in memory in a two-level map, from type code to ID to UsageDatum. The
 * constructor loads them from usageData.dat in the core plugin's configuration directory, and
 * closeDataStore writes them back when the changed flag is set. Each file line has the form
 * type,id,count,note1,note2, with the ID and notes passed through UsageUtils encoding. Adding a
 * datum whose type and ID are already stored adds its count to the existing one and overwrites
 * only the notes that are not null.
 */
package com.lanrivia.eclipse.usageprofiler.ui.internal;

import com.lanrivia.eclipse.usageprofiler.UsageProfilerPlugin;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataStore;
import com.lanrivia.eclipse.usageprofiler.data.UsageDatum;
import com.lanrivia.eclipse.usageprofiler.ui.UsageProfilerUIPlugin;
import com.lanrivia.eclipse.usageprofiler.ui.internal.util.UsageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsageDataStore implements IUsageDataStore {

	private static final boolean VERBOSE = false;
	
	/**
	 * Maps each type code to an inner map from decoded ID to its UsageDatum.
	 */
	private Map mapOfTypes = new HashMap();
	
	/**
	 * Set by every add and reset, including the adds made while loading. closeDataStore writes the
	 * file only when it is true.
	 */
	private boolean changed;
	
	public UsageDataStore() {
		init();
	}
	
	/**
	 * Merges by type and ID. For example, stored count 3 plus an added count 2 with note1 set and
	 * note2 null gives count 5, the new note1 and the old note2. Only new pairs create entries,
	 * and a type's inner map is created on its first ID.
	 */
	public synchronized void addDatum(UsageDatum datum) {
		datum = datum.copy();
		changed = true;
		UsageDatum existing = getDatum(datum.getType(), datum.getID());
		if(existing != null) {
			existing.setCount(existing.getCount()+datum.getCount());
			if(datum.getNote1() != null)
				existing.setNote1(datum.getNote1());
			if(datum.getNote2() != null)	
				existing.setNote2(datum.getNote2());
		} else {
			Map mapOfIds = (Map)mapOfTypes.get(datum.getType());
			if(mapOfIds == null) {
				mapOfIds = new HashMap();
				mapOfTypes.put(datum.getType(),mapOfIds);
			}
			mapOfIds.put(datum.getID(), datum);
		}
	}
	
	public synchronized UsageDatum getDatum(String typeCode, String id) {
		Map mapOfIds = (Map)mapOfTypes.get(typeCode);
		if(mapOfIds == null)
			return null;
		return (UsageDatum)mapOfIds.get(id);
	}

    private static String[] EMPTY_ARRAY = new String[0];

    public synchronized String[] getTypes() {
		// A zero-length array is passed as the type for toArray; with no types stored, the result
		// is an empty array.
		return (String[])mapOfTypes.keySet().toArray(EMPTY_ARRAY);
	}

	public synchronized String[] getIDs(String type) {
		Map mapOfIds = (Map)mapOfTypes.get(type);
		if(mapOfIds == null)
			return EMPTY_ARRAY;
		return (String[])mapOfIds.keySet().toArray(EMPTY_ARRAY);
	}
	
	/**
	 * A missing file leaves the store empty and reset. Blank lines are skipped. The type field is
	 * used as read, while the ID and the notes are decoded. An empty or missing note field leaves
	 * that note unset.
	 */
	private void init() {
		changed = false;
		File usageFile = getUsageFile();
        // if no file exists, leave it empty
        if (!usageFile.exists()) {
        	resetDataStore();
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(usageFile))) {
            String line = reader.readLine();
            while (line != null) {
            	line = line.trim();
            	if(line.length() != 0) {
            		// A malformed line (too few fields, a count that is no number) is skipped.
            		try {
            			String[] values = UsageUtils.splitString(line, ",", true);
            			UsageDatum datum = new UsageDatum();
            			datum.setType(values[0]);
            			datum.setID(UsageUtils.decodeString(values[1]));
            			datum.setCount(Integer.parseInt(values[2]));
            			if (values.length > 3 && values[3].length() > 0) {
            				datum.setNote1(UsageUtils.decodeString(values[3]));
            			}
            			if (values.length > 4 && values[4].length() > 0) {
            				datum.setNote2(UsageUtils.decodeString(values[4]));
            			}
            			// Lines repeating a type and ID are merged through addDatum, so their
            			// counts add up.
            			addDatum(datum);
            		} catch (RuntimeException e) {
            			UsageProfilerUIPlugin.logError("Skipped a malformed line of the data store", e);
            		}
            	}
 		       line = reader.readLine();
            }
		} catch (IOException ioe) {
			UsageProfilerUIPlugin.logError("Error closing data store",ioe);
        }
	}
	
	/**
	 * Replaces the whole file with the current contents; a write failure is logged, not thrown.
	 */
	synchronized void closeDataStore() {
		if(!changed)
			return;
		File usageFile = getUsageFile();
        try {
        	PrintWriter writer = new PrintWriter(new FileWriter(usageFile));
        	writeDataToWriter(writer);
        	writer.close();
		} catch (IOException ioe) {
			UsageProfilerUIPlugin.logError("Error closing data store",ioe);
        }
	}
	
    private static File getUsageFile() {
    	File configurationDirectory = UsageProfilerPlugin
                .getPlugin().getConfigurationDirectory();
        return new File(configurationDirectory,"usageData.dat");
    }
    
    /**
     * Clears all entries and marks the store changed, so the next close writes an empty file.
     */
    public synchronized void resetDataStore() {
    	changed = true;
    	mapOfTypes.clear();
    }
	
	/**
	 * Flushes but does not close the writer, so the caller's stream stays open.
	 */
	public synchronized void writeData(OutputStream out) throws IOException {
    	PrintWriter writer = new PrintWriter(out);
    	writeDataToWriter(writer);
    	writer.flush();
	}
	
	/**
	 * Called only from synchronized methods, so the maps cannot change during the loop. HashMap
	 * iteration order is not fixed, so lines may come out in any order. A null encoded note is
	 * written as an empty field, which gives "type,id,5,," when both notes are absent.
	 */
	private void writeDataToWriter(PrintWriter writer) {
		for(Iterator i = mapOfTypes.keySet().iterator(); i.hasNext();) {
			String typeCode = (String)i.next();
			Map mapOfIds = (Map)mapOfTypes.get(typeCode);
			for(Iterator j = mapOfIds.keySet().iterator(); j.hasNext();) {
				// look up by the stored (decoded) id, write the encoded one
				String rawId = (String)j.next();
				String id = UsageUtils.encodeString(rawId);
				UsageDatum datum = getDatum(typeCode, rawId);
				String note1 = UsageUtils.encodeString(datum.getNote1());
				String note2 = UsageUtils.encodeString(datum.getNote2());
				// format should be type,id,count,note1,note2
				String line = typeCode + "," + id + "," + datum.getCount()
				            + "," + ((note1 == null) ? "" : note1)
				            + "," + ((note2 == null) ? "" : note2);
				writer.println(line);
			}
		}	
	}}

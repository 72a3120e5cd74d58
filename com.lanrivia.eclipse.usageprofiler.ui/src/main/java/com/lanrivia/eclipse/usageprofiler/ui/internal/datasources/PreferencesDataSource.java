/*
 * Collects the values of preferences that plugins declare through the profilerPreferences
 * extension point, and summarizes them per plugin. aboutToUpload calls visit, which walks the
 * registry and drives a visitor in order: startingPlugin, then foundPreference for each child
 * preference, then finishedPlugin. PreferencesVisitorImpl reads each value from that plugin's
 * instance-scope preference store and adds a "preferences" datum whose ID is
 * "pluginID/preferenceID". getDataSourceSummary reads those IDs back, groups them by the part
 * before the first '/', sorts the plugins by Bundle-Name, and counts the preferences of each.
 */
package com.lanrivia.eclipse.usageprofiler.ui.internal.datasources;

import com.lanrivia.eclipse.usageprofiler.data.AbstractDataSource;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataStore;
import com.lanrivia.eclipse.usageprofiler.data.UsageDatum;
import com.lanrivia.eclipse.usageprofiler.ui.internal.util.UsageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;

/**
 * A data source that records end user preferences for selected Eclipse plugins.  
 */
public class PreferencesDataSource extends AbstractDataSource {
	
	/**
	 * Default Constructor 
	 */
	public PreferencesDataSource() {
		super("Plugin Preferences");
	}
	
	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#aboutToUpload()
	 */
	public void aboutToUpload() {
		// scan all the plugins looking for the registered preferences
		visit(new PreferencesVisitorImpl(getDataStore()));
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource#getDataSourceSummary()
	 */
	public String getDataSourceSummary() {	
		// return null if we haven't started yet.
		if(getDataStore() == null) return null;
		
		StringBuffer buf = new StringBuffer();
		String[] ids = getDataStore().getIDs("preferences");
		
		// compute set of plugin IDs
		Set pluginIDs = new HashSet();
		for(int i = 0; i < ids.length; ++i) {
			// The visitor builds IDs as pluginID + "/" + preferenceID, so "org.x/tabWidth" yields
			// "org.x". The Set keeps each plugin once, however many preferences it has.
			String pluginID = ids[i].substring(0, ids[i].indexOf('/'));
			pluginIDs.add(pluginID);
		}
		
		// first sort the plugin IDs by plugin name
		List list = new ArrayList();
		Iterator itor = pluginIDs.iterator();
		// Maps plugin ID to display name, so two plugins that share a Bundle-Name keep their own
		// rows and counts.
		final Map map = new HashMap();
		while(itor.hasNext()) {
			String pluginId = (String)itor.next();
            String name = null;
			// getBundle gives null for a plugin ID that is not installed, and then the name falls
			// back to the ID itself at the next check.
			Bundle bundle = Platform.getBundle(pluginId);
			if(bundle != null && bundle.getHeaders() != null) {
				name = bundle.getHeaders().get("Bundle-Name");
            }
			if(name == null) name = pluginId;
			map.put(pluginId, name);	
			list.add(pluginId);
		}
		// Plugins are sorted by display name. Plugins with equal names keep the order they had in
		// the list, which comes from HashSet iteration and so is not fixed.
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				return ((String)map.get(a)).compareTo((String)map.get(b));
			}
		});
		
		// print out plugins and prefs
		for(int i = 0; i < list.size(); ++i) {
			String pluginID = (String)list.get(i);
            String pluginName = (String)map.get(pluginID);
			int count = getPreferenceCount(pluginID);
			buf.append(pluginName + " (" +  UsageUtils.pluralize(count, "preference") + ")\n");
		}

		return buf.toString().trim();
	}
				
	private int getPreferenceCount(String pluginID) {
		// Adding the slash makes the prefix test exact: "org.x/" matches "org.x/a" but not
		// "org.xy/a", which a bare "org.x" prefix would also count.
		pluginID += "/";
		int count = 0;
		// The ID list is fetched again for each plugin, so the summary does a full scan of the IDs
		// once per plugin.
		String[] ids = getDataStore().getIDs("preferences");
		for(int i = 0; i < ids.length; ++i) {
			if(ids[i].startsWith(pluginID)) {
				++count;
            }
		}
		return count;
	}
		
	private void visit(IPreferencesVisitor visitor) {
		String extensionID = "com.lanrivia.eclipse.usageprofiler.profilerPreferences";
		IConfigurationElement[] configElements = Platform.getExtensionRegistry().getConfigurationElementsFor(extensionID);
		for(int i = 0; i < configElements.length; ++i) {  // for each plugin
			// Only top-level "preferences" elements are visited. Any other element name is
			// skipped, and no startingPlugin or finishedPlugin call is made for it.
			if(configElements[i].getName().equals("preferences") == true) {
				IConfigurationElement configElement = configElements[i];
				visitor.startingPlugin(configElement.getAttribute("pluginID"));
				IConfigurationElement[] preferences = configElement.getChildren();
				for(int index = 0; index < preferences.length; ++index) {  // for each preference
					// Child elements not named "preference" are ignored. The visitor sees only
					// id/type pairs.
					if(preferences[index].getName().equals("preference") == true) {
						IConfigurationElement preference = preferences[index];
						visitor.foundPreference(preference.getAttribute("id"), preference.getAttribute("type"));
					}
				}
				visitor.finishedPlugin();
			}
		}
	}
	
	//--------------------------------------------------------------------------------

	private interface IPreferencesVisitor {
		void startingPlugin(String pluginID);
		
		void foundPreference(String preferenceID, String type);
		
		void finishedPlugin();
	}

	private static class PreferencesVisitorImpl implements IPreferencesVisitor {
		private IUsageDataStore dataStore;
		private String pluginID;
		private ScopedPreferenceStore preferenceStore;
		
		public PreferencesVisitorImpl(IUsageDataStore dataStore) {
			this.dataStore = dataStore;
		}
		
		public void startingPlugin(String pluginID) {
			this.pluginID = pluginID;
			// A fresh instance-scope store is opened for each plugin and replaced on the next
			// startingPlugin call, so values are always read from the plugin currently being
			// visited.
			preferenceStore = new ScopedPreferenceStore(new InstanceScope(), pluginID);
		}

		public void foundPreference(String preferenceID, String type) {
			// preferenceStore is null before the first startingPlugin and after each
			// finishedPlugin, so a preference reported outside a plugin is dropped.
			if(preferenceStore == null) return;  // outside of a plugin
						
			// don't record if the preference store doesn't know the preference
			if(preferenceStore.contains(preferenceID) == false) return;
			
			// record the value
			UsageDatum datum = new UsageDatum("preferences", pluginID + "/" + preferenceID);
			// Note 2 marks values that still equal their default. A changed value leaves note 2
			// null, and note 1 always holds the current value as text.
			datum.setNote2(preferenceStore.isDefault(preferenceID) ? "default" : null);
			// The type attribute picks the typed getter, and the number is turned back into text.
			// For example, an int preference holding 4 is stored as "4" in note 1.
			if(type.equals("string") == true) {
				datum.setNote1(preferenceStore.getString(preferenceID));
            }
			else if(type.equals("double") == true) {
				double value = preferenceStore.getDouble(preferenceID);
				datum.setNote1(Double.toString(value)); 
			}
			else if(type.equals("float") == true) {
				float value = preferenceStore.getFloat(preferenceID);
				datum.setNote1(Float.toString(value)); 
			}
			else if(type.equals("int") == true) {
				int value = preferenceStore.getInt(preferenceID);
				datum.setNote1(Integer.toString(value)); 
			}
			else if(type.equals("long") == true) {
				long value = preferenceStore.getLong(preferenceID);
				datum.setNote1(Long.toString(value)); 
			}
			else if(type.equals("boolean") == true) {
				boolean value = preferenceStore.getBoolean(preferenceID);
				datum.setNote1(value == true ? "true" : "false");
			}
			else {
				// A type string other than the six handled ones records nothing, even though the
				// store contains the key.
				return;
			}
			dataStore.addDatum(datum);
		}

		public void finishedPlugin() {
			// Clearing the store closes the plugin's scope, and the guard in foundPreference
			// depends on this.
			preferenceStore = null;
		}
	}
	
}

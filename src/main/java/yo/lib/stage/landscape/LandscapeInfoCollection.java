/*
 * Registry of loaded LandscapeInfo objects keyed by id, with side maps from url to id and from
 * alias to id. geti lazily creates one shared instance; the public constructor only logs an error
 * if that instance exists and still builds a separate collection.
 */
package yo.lib.stage.landscape;

import java.util.HashMap;

import rs.lib.Log2;

public class LandscapeInfoCollection {
	private static LandscapeInfoCollection ourInstance;
	
	private HashMap<String, LandscapeInfo> myIdToInfoMap;
	private HashMap<String, String> myUrlToIdMap;
	private HashMap<String, String> myAliasToIdMap;
	
	public LandscapeInfoCollection() {
		if(ourInstance != null) {
			Log2.error("LandscapeInfoCollection() called for the second time");
		}
		myIdToInfoMap = new HashMap<String, LandscapeInfo>();
		myUrlToIdMap = new HashMap<String, String>();
		myAliasToIdMap = new HashMap<String, String>();
		
	}
	
	/**
	 * A non-null url is mapped to the id; a second info with the same id replaces the first, while
	 * older urls stay mapped to that id.
	 */
	public synchronized void put(LandscapeInfo info) {
		if(info == null) {
			Log2.error("LandscapeInfoCollection.put(), info missing");
			return;
		}
		String id = info.getId();
		if(id == null) throw new RuntimeException("id is null");
		if(info.getUrl() != null) {
			myUrlToIdMap.put(info.getUrl(), id);
		}
		
		// duplicates are not checked
		myIdToInfoMap.put(id, info);
	}
	
	public synchronized LandscapeInfo get(String key) {
		if(key == null) return null;
		
		boolean isUrl = key.endsWith(".ywlj") || key.endsWith(".yla");
		boolean isPath = key.startsWith("/");
		if(isUrl || isPath) {
			// Urls are registered as "file://" + path.
			if(isPath) key = "file://" + key;
			key = myUrlToIdMap.get(key);
		}

		return key == null ? null : myIdToInfoMap.get(key);
	}
	
	public synchronized void addAlias(String alias, String id) {
		myAliasToIdMap.put(alias, id);
	}
	
	public synchronized LandscapeInfo getInfoForAlias(String alias) {
		String id = myAliasToIdMap.get(alias);
		return id == null ? null : myIdToInfoMap.get(id);
	}
	
	public static synchronized LandscapeInfoCollection geti() {
		if(ourInstance == null) {
			ourInstance = new LandscapeInfoCollection();
		}
		return ourInstance;
	}
}

/*
 * Keeps a process-wide registry of LocationInfo objects keyed by id, with a leading "gn:"
 * stripped, so prefixed and bare ids share one entry. geti() lazily builds the single instance,
 * whose constructor seeds two predefined entries. The readServerInfo methods parse a server
 * response (JSON or XML). When the id is already registered they update that entry's server record
 * in place and call apply() on it; otherwise they create and register a new entry. put fires an
 * "added" event, while remove fires nothing.
 */
package yo.lib.model.location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventTarget;
import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtils;
import rs.lib.xml.XmlUtil;

public class LocationInfoCollection extends EventTarget {
	/**
	 * Assigned only by geti(); the constructor logs an error if an instance already exists but
	 * still builds a new one.
	 */
	private static LocationInfoCollection ourInstance;
	private Map<String, LocationInfo> myMap;
	
	public LocationInfoCollection() {
		if (ourInstance != null) Log2.error("LocationInfoCollection() called for the second time");
		myMap = new HashMap<String, LocationInfo>();
		
		put(LocationConstants.NEW_YORK_INFO);
		put(LocationConstants.SPB_INFO);
	}

	public synchronized void put(LocationInfo info)  {
		if (info == null) {
			Log2.error("LocationInfoCollection.put(), info missing");
			return;
		}
		String id = info.getId();
		if (id == null) throw(new RuntimeException("id is null, info...\n" + info));
		
		// Stripping the prefix makes "gn:123" and "123" the same key; a repeated id replaces the
		// earlier entry and still fires "added".
		if (id.indexOf("gn:") == 0) id = id.substring("gn:".length());
		myMap.put(id, info);
		dispatchEvent(new Event("added"));
	}
	
	public synchronized LocationInfo get(String id) {
		if (id == null) return null;
		if (id.indexOf("gn:") == 0) id = id.substring("gn:".length());
		return myMap.get(id);
	}
	
	public synchronized void remove(String id) {
		if (id.indexOf("gn:") == 0) id = id.substring("gn:".length());
		// the default location is never removed
		if (StringUtils.equal(id, "5128581")) return;
		myMap.remove(id);
	}

	public synchronized LocationInfo readServerInfoFromJson(String json) throws JSONException {
		return readServerInfoFromJson(new JSONObject(json));
	}
	
	public synchronized LocationInfo readServerInfoFromJson(JSONObject json) throws JSONException {
		String id = JsonUtil.getString(json, "id");
		if (id == null) throw(new RuntimeException("location id is null, json...\n" + JsonUtil.toText(json)));
		id = LocationUtil.normalizeId(id);
		// Looks up and registers through the shared instance from geti(), not necessarily this
		// one.
		LocationInfo info = geti().get(id);
		// An in-place update keeps references to this LocationInfo valid elsewhere; apply()
		// delivers any pending delta to its listeners.
		if (info != null) {
			info.getServerInfo().readServerNode(json);
			info.apply();
		} else {
			ServerLocationInfo serverInfo = new ServerLocationInfo(json);
			info = new LocationInfo(serverInfo);
			geti().put(info);
		}
		return info;
	}

	public synchronized LocationInfo readServerInfo(String xml) {
		Element rootEl = XmlUtil.parseXml(xml).getDocumentElement();
		String id = XmlUtil.getAttribute(rootEl, "id");
		id = LocationUtil.normalizeId(id);
		LocationInfo info = geti().get(id);
		if (info != null) {
			info.getServerInfo().readServerNode(rootEl);
			info.apply();
		} else {
			ServerLocationInfo serverInfo = new ServerLocationInfo(rootEl);
			info = new LocationInfo(serverInfo);
			geti().put(info);
		}
		return info;
	}
	
	/**
	 * Static synchronized locks the class object, which is a separate lock from the instance
	 * methods.
	 */
	public synchronized static LocationInfoCollection geti() {
		if (ourInstance == null) {
			ourInstance = new LocationInfoCollection();
		}
		return ourInstance;
	}
	
	/**
	 * A fresh set, so callers can modify it without touching the registry.
	 */
	public synchronized Set<String> cloneCollectedIds() {
		HashSet<String> result = new HashSet<String>();
		for (String id: myMap.keySet()) {
			result.add(LocationUtil.normalizeId(id));
		}
		return result;
	}

	public synchronized static String getDefaultId() {
		// The same id that remove() refuses to delete.
		return "5128581";
	}

	/**
	 * Returns the live map, not a copy, and access through it bypasses the collection's
	 * synchronization.
	 */
	public Map<String,LocationInfo> getMap () {
		return myMap;
	}
}

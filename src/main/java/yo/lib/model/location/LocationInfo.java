/*
 * Wraps a server-supplied location record and layers local overrides and user settings on top of
 * it. Getters for name and ICAO return a local override first and fall back to the server record,
 * while path, position, time zone and season map come only from the server record. Setters record
 * changes in a lazily created delta, and nothing reaches listeners until apply() hands that delta
 * to onChange as a single "change" event, so several setters in a row produce one event. readJson
 * and writeJson round-trip the record, with the server part nested under a "server" child.
 */
package yo.lib.model.location;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.EventTarget;
import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import rs.lib.util.StringUtils;

import yo.lib.model.location.climate.SeasonMap;

public class LocationInfo extends EventTarget {
	private String myName;
	/**
	 * Pending change record: created by requestDelta, handed to listeners and cleared by apply;
	 * null means nothing is pending.
	 */
	private LocationInfoDelta myDelta;
	private boolean myIsAutoDetected;
	private String myLandscapeString;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private String mySeasonId;
	private ServerLocationInfo myServerInfo;
	/**
	 * Cached result of getTrafficSide; 0 means not yet computed.
	 */
	private int myTrafficSide;
	private String myIcao;
	/**
	 * Receives one "change" DataEvent per apply() call, carrying the accumulated delta.
	 */
	public ChangeNotifier onChange;
	private boolean myIsDemo = false;
	private String myCountryId;
	private StationInfo myStationInfo;

	public LocationInfo(ServerLocationInfo serverInfo) {
		myServerInfo = serverInfo;
		onChange = new ChangeNotifier();
	}

	public synchronized ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}

	/**
	 * Server info is null when constructed with null and stays so until readJson creates it; every
	 * getter that delegates to it needs it non-null.
	 */
	public synchronized boolean isComplete() {
		return myServerInfo != null;
	}

	public synchronized String getId() {
		return myServerInfo.getId();
	}

	public synchronized void setIsAutoDetected(boolean v) {
		if (myIsAutoDetected == v) return;
		myIsAutoDetected = v;
	}

	public synchronized boolean isAutoDetected() {
		return myIsAutoDetected;
	}

	public synchronized String getName() {
		// A local name set through setName wins; setting null falls back to the server name again.
		if (myName != null) return myName;
		return myServerInfo.getName();
	}
	
	public synchronized void setName(String name) {
		myName = name;
		// Only flags the delta; listeners hear about it after apply().
		requestDelta().all = true;
	}

	public synchronized void setIcao(String icao) {
		myIcao = icao;
		requestDelta().all = true;
	}

	/**
	 * Override first, then the server value; getIcao returns only the override, and writeJson
	 * persists only the override.
	 */
	public synchronized String getResolvedIcao() {
		if (myIcao != null) return myIcao;
		return myServerInfo.getIcao();
	}

	public synchronized String getIcao() {
		return myIcao;
	}

	public synchronized String getPath() {
		return myServerInfo.getPath();
	}

	public synchronized String getYrnoPath() {
		return myServerInfo.getYrnoPath();
	}
	
	public synchronized EarthPosition getEarthPosition() {
		return myServerInfo.getEarthPosition();
	}

	public synchronized float getTimeZone() {
		return myServerInfo.getTimeZone();
	}

	public synchronized SeasonMap getSeasonMap() {
		return myServerInfo.getSeasonMap();
	}

	public synchronized void setLandscapeString(String landscapeString) {
		myLandscapeString = landscapeString;
		requestDelta().all = true;
	}

	public synchronized String getLandscapeString() {
		return myLandscapeString;
	}
	
	public synchronized Date getTime() {
		float timeZone = myServerInfo.getTimeZone();
		// NaN marks an unknown zone and yields null; otherwise the current instant is shifted by
		// the zone offset, e.g. a zone of 3 gives now plus 3 hours.
		if (Float.isNaN(timeZone)) return null;
		return DateUtils.addHours(new Date(), timeZone);
	}
	
	public synchronized String getCountryId() {
		if (myCountryId != null) return  myCountryId;
		
		// The country id is the path segment before the first "/", e.g. path "123/456" gives
		// "123"; a successful result is cached, a failure is not, so it is retried on each call.
		int i = getPath() == null ? -1 : getPath().indexOf("/");
		if (i == -1) {
			Log2.error("LocationInfo.getCountryId(), country id missing");
			return null;
		} 
		
		myCountryId = getPath().substring(0, i);
		return myCountryId;
		
	}
	
	public synchronized boolean isUsa() {
		return StringUtils.equal(getCountryId(), "6252001");
	}
	
	public synchronized boolean isCis() {
		String id = getCountryId();
		return (
			StringUtils.equal(id,"2017370") ||
			StringUtils.equal(id, "690791") ||
			StringUtils.equal(id, "630336") ||
			StringUtils.equal(id, "1522867")
			);
	}

	public synchronized void setCurrentProviderId(String value) {
		// An unchanged value returns early, so no delta is raised.
		if (StringUtils.equal(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		requestDelta().all = true;
	}
	
	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public synchronized void setForecastProviderId(String value) {
		if (StringUtils.equal(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		requestDelta().all = true;
	}
	
	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}

	public String getSeasonId() {
		return mySeasonId;
	}

	/**
	 * Unlike the provider setters, this leaves the delta untouched, so no change event follows.
	 */
	public void setSeasonId(String value) {
		mySeasonId = value;
	}

	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	public void setStationInfo(StationInfo value) {
		// Reference comparison; only the stationInfo flag is set, not all.
		if (myStationInfo == value) return;
		myStationInfo = value;
		requestDelta().stationInfo = true;
	}

	public int getTrafficSide() {
		if (myTrafficSide != 0) return myTrafficSide;

		// The country id is converted by idToNumber before being looked up in the left-hand list.
		String countryNumericId = LocationUtil.idToNumber(getCountryId());
		// 2 - right-hand traffic, 1 - left-hand traffic
		myTrafficSide = 2;
		if (Arrays.asList(LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES).contains(countryNumericId)) myTrafficSide = 1;
		return myTrafficSide;

	}

	public boolean isDemo() {
		return myIsDemo;
	}

	public void setDemo(boolean v) {
		if (myIsDemo == v) return;
		myIsDemo = v;
	}

	public void apply() {
		// The unlocked check skips locking when nothing is pending; the re-check under the lock
		// handles another thread taking the delta first. Dispatch runs outside the lock, and the
		// delta is cleared beforehand, so changes made by listeners go into a fresh delta.
		if (myDelta != null) {
			rs.lib.event.DataEvent e;
			synchronized(this) {
				if (myDelta == null) return;
				e = new rs.lib.event.DataEvent("change", myDelta);
				myDelta = null;
			}
			onChange.dispatch(e);
		}
	}
	
	/**
	 * Returns the same instance until apply() clears it, so flags set by successive callers
	 * accumulate into one event.
	 */
	public synchronized LocationInfoDelta requestDelta() {
		
		if (myDelta == null) {
			myDelta = new LocationInfoDelta();
		}
		return myDelta;
	}
	
	public synchronized boolean readJson(JSONObject object) {
		// If the server part fails to read, false is returned and the remaining fields keep their
		// previous values.
		if (myServerInfo == null) myServerInfo = new ServerLocationInfo();
	
		if (!myServerInfo.readJson((JSONObject)JsonUtil.getChild(object, "server", false))) return false;
	
		myIsAutoDetected  = JsonUtil.getBoolean(object, "auto", false);
		myName = JsonUtil.getString(object, "name");
		myIcao = JsonUtil.getString(object, "icao");
		myLandscapeString = JsonUtil.getString(object, "landscape");
		myCurrentProviderId = JsonUtil.getString(object, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(object, "forecastProviderId");
		mySeasonId = JsonUtil.getString(object, "seasonId");
		myIsDemo = JsonUtil.getBoolean(object, "demo", false);
		myStationInfo = StationInfo.fromJson(JsonUtil.getJsonObject(object, "station"));
		
		// Marks a full change; the caller must still call apply() for listeners to see it.
		requestDelta().all = true;
		return true;
	}

	
	public synchronized void writeJson(JSONObject o) {
		JSONObject child = (JSONObject)JsonUtil
			.getChild(o, "server", true);
		myServerInfo.writeJson(child);
		
		// "auto" is written as the string "true" only when set, while "demo" is always written as
		// a boolean.
		if (myIsAutoDetected) JsonUtil.putString(o, "auto", "true");
		JsonUtil.putString(o, "name", myName);
		JsonUtil.putString(o, "icao", myIcao);
		JsonUtil.putString(o, "landscape", myLandscapeString);
		JsonUtil.putString(o, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(o, "forecastProviderId", myForecastProviderId);
		JsonUtil.putString(o, "seasonId", mySeasonId);
		JsonUtil.putBoolean(o, "demo", myIsDemo);
		// The station object is written only when present.
		if (myStationInfo != null) {
			JSONObject so = JsonUtil.replaceJsonObject(o, "station");
			myStationInfo.writeJson(so);
		}
	}
	
	@Override
	public synchronized String toString() {
        // Uses the resolved name and ICAO, and needs server info to be non-null.
        StringBuilder out = new StringBuilder();
        out.append("name  \"").append(this.getName())
        	.append("\"\n")
             	.append("coordinates=").append(this.getEarthPosition())
             	.append("\n")
             	.append("timeZone=").append(this.getTimeZone())
             	.append("\n")
             	.append("time=").append(this.getTime())
             	.append("\n")
             	.append("sm=").append(this.getSeasonMap())
             	.append("\n")
             	.append("icao=").append(this.getResolvedIcao())
             	.append("\n")
             	.append("path=").append(this.getPath())
             	.append("\n")
             	.append("server.digest=").append(getServerInfo().getDigest())
             	.append("\n")
             	.append("landscape=").append(this.getLandscapeString())
             	.append("\n")
             	.append("currentProviderId=").append(myCurrentProviderId)
             	.append("\n")
             	.append("forecastProviderId=").append(myForecastProviderId);
        return out.toString();
    }

}

/*
 * Holds one location as the server describes it, plus the user's choices for it (weather providers
 * and station), so it can be saved and read back. readServerNode fills only the server fields,
 * from id through season map. readJson adds the provider ids and station, so a fresh server node
 * read through readServerNode leaves those choices alone. Each public method locks the instance,
 * so a getter on another thread sees a field either before or after a read. The readers never
 * raise the invalid flag; only the four setters do, and apply() clears it.
 */
package yo.lib.model.location;

import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import rs.lib.util.StringUtils;
import rs.lib.xml.XmlUtil;

import yo.lib.model.location.climate.SeasonMap;

/**
 * Location data as the server describes it. Read from the server's XML element
 * (attributes id, name, path, lat, lon, timeZone, seasonMap, icao, e_digest) or from JSON (keys id,
 * name, path, latitude, longitude, e_time_zone, season_map, icao or icao_id, e_digest,
 * currentProviderId, forecastProviderId, station). Setters mark the info invalid until apply().
 */
public class ServerLocationInfo {
	private String myId;
	private String myName;
	private String myPath;
	private String myYrnoPath;
	private String myIcao;
	private String myDigest;
	private EarthPosition myEarthPosition;
	/**
	 * NaN until a node is read.
	 */
	private float myTimeZone = Float.NaN;
	private SeasonMap mySeasonMap;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private StationInfo myStationInfo;
	/**
	 * Raised by setIcao, the two provider setters and setStationInfo, and only when the value
	 * really changes; cleared only by apply().
	 */
	private boolean myIsInvalid = false;

	public ServerLocationInfo() {
	}

	public ServerLocationInfo(Element node) {
		readServerNode(node);
	}

	public ServerLocationInfo(JSONObject json) {
		readServerNode(json);
	}

	public synchronized void readServerNode(Element node) {
		// Numeric ids get the "gn:" prefix here, so an id from the server compares equal to the
		// ids LocationManager keeps.
		myId = LocationUtil.normalizeId(XmlUtil.getAttribute(node, "id"));
		myName = XmlUtil.getAttribute(node, "name");
		myPath = XmlUtil.getAttribute(node, "path");
		// Not named in the class comment, but read from both sources and written back by writeJson
		// under the same key.
		myYrnoPath = XmlUtil.getAttribute(node, "yrno_path");
		myIcao = XmlUtil.getAttribute(node, "icao");
		myDigest = XmlUtil.getAttribute(node, "e_digest");
		// A missing coordinate ends up as no position at all, through setCoordinates.
		setCoordinates(XmlUtil.getFloatAttribute(node, "lat"), XmlUtil.getFloatAttribute(node, "lon"));
		myTimeZone = DateUtils.parseOffset(XmlUtil.getAttribute(node, "timeZone"));
		setSeasonMapText(XmlUtil.getAttribute(node, "seasonMap"));
	}

	public synchronized void readServerNode(JSONObject json) {
		myId = LocationUtil.normalizeId(JsonUtil.getString(json, "id"));
		myName = JsonUtil.getString(json, "name");
		myPath = JsonUtil.getString(json, "path");
		myYrnoPath = JsonUtil.getString(json, "yrno_path");
		myIcao = JsonUtil.getString(json, "icao");
		// When "icao" is absent, "icao_id" is tried. writeJson always writes "icao", so saved JSON
		// reads back through the first key.
		if (myIcao == null) myIcao = JsonUtil.getString(json, "icao_id");
		myDigest = JsonUtil.getString(json, "e_digest");
		setCoordinates(JsonUtil.getFloat(json, "latitude"), JsonUtil.getFloat(json, "longitude"));
		myTimeZone = DateUtils.parseOffset(JsonUtil.getString(json, "e_time_zone"));
		setSeasonMapText(JsonUtil.getString(json, "season_map"));
	}

	/**
	 * Returns false for a missing node or one without an id; the info is left untouched then.
	 */
	public synchronized boolean readJson(JSONObject json) {
		// The id test comes before any assignment, so a rejected node keeps every field from the
		// earlier read.
		if (json == null || JsonUtil.getString(json, "id") == null) return false;
		readServerNode(json);
		// These three keys are read only here, not in readServerNode, which is why a server
		// refresh keeps them.
		myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
		myStationInfo = StationInfo.fromJson(JsonUtil.getJsonObject(json, "station"));
		return true;
	}

	public synchronized void writeJson(JSONObject json) {
		JsonUtil.putString(json, "id", myId);
		JsonUtil.putString(json, "name", myName);
		JsonUtil.putString(json, "path", myPath);
		JsonUtil.putString(json, "yrno_path", myYrnoPath);
		// Latitude and longitude are written as strings from the double values, and left out when
		// there is no position.
		if (myEarthPosition != null) {
			JsonUtil.putString(json, "latitude", Double.toString(myEarthPosition.getLatitude()));
			JsonUtil.putString(json, "longitude", Double.toString(myEarthPosition.getLongitude()));
		}
		JsonUtil.putString(json, "e_time_zone", DateUtils.formatOffset(myTimeZone));
		JsonUtil.putString(json, "season_map", mySeasonMap == null ? null : mySeasonMap.getText());
		JsonUtil.putString(json, "icao", myIcao);
		JsonUtil.putString(json, "e_digest", myDigest);
		JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
		if (myStationInfo != null) {
			// The station is nested under its own "station" key, the node readJson hands to
			// StationInfo.fromJson.
			myStationInfo.writeJson(JsonUtil.replaceJsonObject(json, "station"));
		}
	}

	private void setCoordinates(float lat, float lon) {
		// Either coordinate being NaN drops the whole position. For example, lat 51.5 with lon NaN
		// gives null, not a half-set position.
		myEarthPosition = Float.isNaN(lat) || Float.isNaN(lon) ? null : new EarthPosition(lat, lon);
	}

	private void setSeasonMapText(String text) {
		// Null text means no season map; any other text is parsed by SeasonMap.
		mySeasonMap = text == null ? null : new SeasonMap(text);
	}

	public synchronized String getId() {
		return myId;
	}

	public synchronized String getName() {
		return myName;
	}

	public synchronized String getPath() {
		return myPath;
	}

	public synchronized String getYrnoPath() {
		return myYrnoPath;
	}

	public synchronized String getIcao() {
		return myIcao;
	}

	public synchronized void setIcao(String value) {
		// Equal values, null with null included, return early without marking the info invalid.
		if (StringUtils.equal(myIcao, value)) return;
		myIcao = value;
		myIsInvalid = true;
	}

	public synchronized String getDigest() {
		return myDigest;
	}

	public synchronized EarthPosition getEarthPosition() {
		return myEarthPosition;
	}

	/**
	 * Hours from GMT, NaN when unknown.
	 */
	public synchronized float getTimeZone() {
		return myTimeZone;
	}

	public synchronized SeasonMap getSeasonMap() {
		return mySeasonMap;
	}

	public synchronized void setCurrentProviderId(String value) {
		if (StringUtils.equal(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		myIsInvalid = true;
	}

	public synchronized void setForecastProviderId(String value) {
		if (StringUtils.equal(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		myIsInvalid = true;
	}

	public synchronized StationInfo getStationInfo() {
		return myStationInfo;
	}

	public synchronized void setStationInfo(StationInfo value) {
		// Stations are compared by reference, so a new but equal StationInfo still marks the info
		// invalid.
		if (myStationInfo == value) return;
		myStationInfo = value;
		myIsInvalid = true;
	}

	public synchronized boolean isInvalid() {
		return myIsInvalid;
	}

	/**
	 * Marks the pending changes as taken; the owning LocationInfo reports them.
	 */
	public synchronized void apply() {
		// Only clears the flag; nothing is dispatched from here.
		myIsInvalid = false;
	}

	@Override
	public synchronized String toString() {
		return "id=" + myId + ", name=" + myName + ", path=" + myPath + ", icao=" + myIcao + ", timeZone=" + myTimeZone;
	}
}

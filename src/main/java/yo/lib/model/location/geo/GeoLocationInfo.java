/*
 * Holds the geo location's settings (a location id with the time it was set, coordinates,
 * landscape, current and forecast provider ids, season id) and reports their changes as batched
 * events. Each setter compares against the stored value and, on a change, marks a pending
 * LocationInfoDelta through requestDelta. apply() then sends one "change" event carrying that
 * delta on onChange and clears it, so several setter calls followed by one apply produce one
 * event. readJson and writeJson persist the same fields. All state access locks the instance,
 * while events are dispatched outside the lock.
 */
package yo.lib.model.location.geo;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import rs.lib.event.ChangeEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.EventTarget;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import rs.lib.util.StringUtils;

import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDelta;

public class GeoLocationInfo extends EventTarget implements Serializable {
	private static final long serialVersionUID = 1L;
	private String myLocationId = null;
	private Date myLocationIdTimestamp = null;
	private String myLandscapeString;
	/**
	 * Null means no pending change; requestDelta creates it and apply hands it to listeners and
	 * resets it.
	 */
	private transient LocationInfoDelta myDelta;
	/**
	 * NaN marks an unknown coordinate; readJson applies coordinates only when both parse to
	 * numbers.
	 */
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	public transient ChangeNotifier onChange = new ChangeNotifier();
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private String mySeasonId;

	public GeoLocationInfo() {
	}

	/**
	 * The incoming location id is checked before any field is touched, so an unknown id throws and
	 * leaves this instance unchanged. Each field then goes through its setter, so only real
	 * changes mark the delta. apply runs after the lock is released, so listeners can call back
	 * into this object.
	 */
	public void read(GeoLocationInfo locationInfo) {
		synchronized (this) {
			if (locationInfo.myLocationId != null && LocationInfoCollection.geti().get(locationInfo.myLocationId) == null)
				throw new RuntimeException("no info for locationId=" + locationInfo.myLocationId);
			setLocationId(locationInfo.myLocationId);
			setCoordinates(locationInfo.myLatitude, locationInfo.myLongitude);
			setLandscape(locationInfo.myLandscapeString);
			setCurrentProviderId(locationInfo.myCurrentProviderId);
			setForecastProviderId(locationInfo.myForecastProviderId);
			setSeasonId(locationInfo.mySeasonId);
		}
		apply();
	}

	public synchronized void setLocationId(String locationId) {
		// Setting the same id again returns early, so neither the timestamp nor the delta changes.
		if (StringUtils.areEqual(myLocationId, locationId)) return;
		// A null id is allowed and clears the location; a non-null id must be known to
		// LocationInfoCollection.
		if (locationId != null && LocationInfoCollection.geti().get(locationId) == null)
			throw new RuntimeException("no info for locationId=" + locationId);
		myLocationId = locationId;
		myLocationIdTimestamp = DateUtils.getNow();
		requestDelta().all = true;
	}

	public synchronized String getLocationId() {
		return myLocationId;
	}

	public synchronized Date getLocationIdTimestamp() {
		return myLocationIdTimestamp;
	}

	public synchronized void setCoordinates(double latitude, double longitude) {
		// NaN never equals itself, so while either old or new value is NaN this counts as a
		// change. For example, setting (NaN, NaN) twice marks the delta both times.
		if (myLatitude != latitude || myLongitude != longitude) {
			myLatitude = latitude;
			myLongitude = longitude;
			// Coordinates mark the delta without setting its all flag, unlike the string setters.
			requestDelta();
		}
	}

	public synchronized double getLatitude() {
		return myLatitude;
	}

	public synchronized double getLongitude() {
		return myLongitude;
	}

	public synchronized void setLandscape(String id) {
		if (StringUtils.areEqual(myLandscapeString, id)) return;
		myLandscapeString = id;
		requestDelta().all = true;
	}

	public synchronized String getLandscape() {
		return myLandscapeString;
	}

	/**
	 * The delta is taken and cleared under the lock, but the event is sent after it is released.
	 * Changes that listeners make during dispatch start a fresh delta for the next apply.
	 */
	public void apply() {
		if (myDelta == null) return;
		ChangeEvent e;
		synchronized (this) {
			e = new ChangeEvent("change", myDelta);
			myDelta = null;
		}
		onChange.dispatch(e);
	}

	public synchronized LocationInfoDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	/**
	 * Returns false and changes nothing when jGeo is null. Except for the coordinates, fields are
	 * assigned directly, so they mark no delta and the location id skips the collection check that
	 * setLocationId does.
	 */
	public synchronized boolean readJson(JSONObject jGeo, JSONObject jLocation) {
		if (jGeo == null) return false;
		myLandscapeString = JsonUtil.getString(jGeo, "landscape");
		myCurrentProviderId = JsonUtil.getString(jGeo, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(jGeo, "forecastProviderId");
		// Without a separate location object, location fields are read from the geo object, which
		// matches the flat layout writeJson produces.
		if (jLocation == null) jLocation = jGeo;
		double latitude = JsonUtil.getDouble(jLocation, "latitude");
		double longitude = JsonUtil.getDouble(jLocation, "longitude");
		// The location id and its timestamp are read only together with valid coordinates; the
		// season id is read either way.
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			setCoordinates(latitude, longitude);
			myLocationId = JsonUtil.getString(jLocation, "locationId");
			myLocationIdTimestamp = DateUtils.parseDate(JsonUtil.getString(jLocation, "locationIdTimestamp"));
		}
		mySeasonId = JsonUtil.getString(jLocation, "seasonId");
		return true;
	}

	public synchronized void writeJson(JSONObject json) {
		JsonUtil.putDouble(json, "latitude", myLatitude);
		JsonUtil.putDouble(json, "longitude", myLongitude);
		JsonUtil.putString(json, "locationId", myLocationId);
		JsonUtil.putString(json, "locationIdTimestamp", DateUtils.formatIsoDateTime(myLocationIdTimestamp));
		JsonUtil.putString(json, "landscape", myLandscapeString);
		JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
		JsonUtil.putString(json, "seasonId", mySeasonId);
	}

	public synchronized void setCurrentProviderId(String id) {
		if (StringUtils.areEqual(myCurrentProviderId, id)) return;
		myCurrentProviderId = id;
		requestDelta().all = true;
	}

	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public synchronized void setForecastProviderId(String id) {
		if (StringUtils.areEqual(myForecastProviderId, id)) return;
		myForecastProviderId = id;
		requestDelta().all = true;
	}

	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}

	public synchronized String getSeasonId() {
		return mySeasonId;
	}

	/**
	 * There is no equality check here, so every call marks the delta as all, even with an
	 * unchanged id.
	 */
	public synchronized void setSeasonId(String seasonId) {
		mySeasonId = seasonId;
		requestDelta().all = true;
	}

	@Override
	public synchronized String toString() {
		return "locatoinId=" + myLocationId + " latitude=" + myLatitude + "\n longitude=" + myLongitude + "\n landscape=" + getLandscape()
				+ "\ncurrentProviderId=" + myCurrentProviderId + "\nforecastProviderId=" + myForecastProviderId + "\nseasonId=" + mySeasonId;
	}
}

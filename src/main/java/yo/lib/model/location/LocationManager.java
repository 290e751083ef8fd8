package yo.lib.model.location;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.DataEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtils;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

/**
 * The user's locations: the list of ids, the home id, the selected id (may be Location.ID_HOME)
 * and the geo location, which stands in for home while enabled. Setters collect a
 * LocationManagerDelta; apply() dispatches it on onChange. Callers that change several things
 * lock the manager.
 *
 * JSON (the "favoriteLocations" node): {"location": [{"id": "gn:N"}, ...], "home": "gn:N",
 * "selected": "#home", "geoLocationEnabled": "true", "geoLocation": {GeoLocationInfo fields}}.
 */
public class LocationManager {
	public ChangeNotifier onChange = new ChangeNotifier();

	private Context myContext;
	private ArrayList<String> myIds = new ArrayList<String>();
	private String myHomeId;
	private String mySelectedId;
	private boolean myIsGeoLocationEnabled = false;
	private GeoLocationInfo myGeoLocationInfo = new GeoLocationInfo();
	private GeoLocationMonitor myGeoLocationMonitor;
	private LocationManagerDelta myDelta;

	/**
	 * A new geo location stands in for home, so it is reported as a home change.
	 */
	private EventListener onGeoLocationInfoChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			synchronized (LocationManager.this) {
				if (!myIsGeoLocationEnabled) return;
				requestDelta().home = true;
			}
			apply();
		}
	};

	public LocationManager(Context context) {
		myContext = context;
		myGeoLocationInfo.onChange.add(onGeoLocationInfoChange);
		myGeoLocationMonitor = new yo.host.config.GeoLocationMonitor(this, context);
	}

	public synchronized void add(String id) {
		id = LocationUtil.normalizeId(id);
		if (id == null || myIds.contains(id)) return;
		myIds.add(id);
		requestDelta().all = true;
	}

	public synchronized void remove(String id) {
		id = LocationUtil.normalizeId(id);
		if (!myIds.remove(id)) return;
		requestDelta().all = true;
	}

	public synchronized boolean have(String id) {
		return myIds.contains(LocationUtil.normalizeId(id));
	}

	public synchronized void clear() {
		if (myIds.size() == 0) return;
		myIds.clear();
		requestDelta().all = true;
	}

	/**
	 * A copy of the ids, in order.
	 */
	public synchronized ArrayList<String> getIds() {
		return new ArrayList<String>(myIds);
	}

	public synchronized String getHomeId() {
		return myHomeId;
	}

	/**
	 * Home is one of the ids (Options stores the ids' infos): one not among them joins the list
	 * first, as the first auto-detected location does.
	 */
	public synchronized void setHomeId(String id) {
		id = LocationUtil.normalizeId(id);
		if (id != null && !myIds.contains(id)) {
			myIds.add(0, id);
			requestDelta().all = true;
		}
		if (StringUtils.equal(myHomeId, id)) return;
		myHomeId = id;
		requestDelta().home = true;
	}

	/**
	 * The id home stands for: the geo location's id while geo location is enabled and has one,
	 * otherwise the home id. Null when that id is unset or has no LocationInfo.
	 */
	public synchronized String getSafeHomeId() {
		String id = null;
		if (myIsGeoLocationEnabled) id = myGeoLocationInfo.getLocationId();
		if (id == null) id = myHomeId;
		id = LocationUtil.normalizeId(id);
		if (id != null && LocationInfoCollection.geti().get(id) == null) {
			Log2.warning("LocationManager.getSafeHomeId(), info missing, id=" + id);
			return null;
		}
		return id;
	}

	public synchronized String getSelectedId() {
		return mySelectedId;
	}

	public synchronized void setSelectedId(String id) {
		if (!Location.ID_HOME.equals(id)) id = LocationUtil.normalizeId(id);
		if (StringUtils.equal(mySelectedId, id)) return;
		mySelectedId = id;
		requestDelta().all = true;
	}

	/**
	 * Location.ID_HOME becomes getSafeHomeId(), or New York when there is none; the result is
	 * normalized. Null stays null.
	 */
	public synchronized String resolveId(String id) {
		if (id == null) return null;
		if (Location.ID_HOME.equals(id)) {
			id = getSafeHomeId();
			if (id == null) id = LocationConstants.ID_NEW_YORK;
		}
		return LocationUtil.normalizeId(id);
	}

	public synchronized boolean isGeoLocationEnabled() {
		return myIsGeoLocationEnabled;
	}

	public synchronized void setGeoLocationEnabled(boolean value) {
		if (myIsGeoLocationEnabled == value) return;
		myIsGeoLocationEnabled = value;
		requestDelta().home = true;
	}

	/**
	 * Whether Android has a location provider switched on.
	 */
	public boolean isAndroidGeoLocationEnabled() {
		android.location.LocationManager lm = (android.location.LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return false;
		return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
	}

	public GeoLocationInfo getGeoLocationInfo() {
		return myGeoLocationInfo;
	}

	public GeoLocationMonitor getGeoLocationMonitor() {
		return myGeoLocationMonitor;
	}

	/**
	 * The id of the last detected geo location, null when none was detected.
	 */
	public String getLastGeoLocationId() {
		return myGeoLocationInfo.getLocationId();
	}

	/**
	 * First launch: the detected location (null when detection failed) joins the list and
	 * becomes home, and home is selected.
	 */
	public synchronized void addFirstAutoDetectedLocation(LocationInfo info) {
		if (info != null) {
			String id = LocationUtil.normalizeId(info.getId());
			info.setIsAutoDetected(true);
			if (!myIds.contains(id)) {
				myIds.add(0, id);
				requestDelta().all = true;
			}
			setHomeId(id);
		}
		setSelectedId(Location.ID_HOME);
	}

	public synchronized String getCurrentProviderId(String locationId) {
		if (isGeoHome(locationId)) return myGeoLocationInfo.getCurrentProviderId();
		LocationInfo info = LocationInfoCollection.geti().get(resolveId(locationId));
		return info == null ? null : info.getCurrentProviderId();
	}

	public synchronized String getForecastProviderId(String locationId) {
		if (isGeoHome(locationId)) return myGeoLocationInfo.getForecastProviderId();
		LocationInfo info = LocationInfoCollection.geti().get(resolveId(locationId));
		return info == null ? null : info.getForecastProviderId();
	}

	private boolean isGeoHome(String locationId) {
		return Location.ID_HOME.equals(locationId) && myIsGeoLocationEnabled && myGeoLocationInfo.getLocationId() != null;
	}

	/**
	 * Request for the current weather of the resolved id, with the location's provider (or the
	 * global one) and the station the user chose.
	 */
	public synchronized WeatherRequest createCurrentLoadRequest(String locationId) {
		String id = resolveId(locationId);
		WeatherRequest request = new WeatherRequest(id, WeatherRequest.CURRENT);
		request.providerId = WeatherManager.geti().resolveCurrentProviderId(getCurrentProviderId(locationId));
		LocationInfo info = LocationInfoCollection.geti().get(id);
		StationInfo station = info == null ? null : info.getStationInfo();
		if (station != null) request.stationId = station.getId();
		return request;
	}

	public synchronized WeatherRequest createForecastLoadRequest(String locationId) {
		String id = resolveId(locationId);
		WeatherRequest request = new WeatherRequest(id, WeatherRequest.FORECAST);
		request.providerId = WeatherManager.geti().resolveForecastProviderId(id, getForecastProviderId(locationId));
		return request;
	}

	public synchronized void readJson(JSONObject json) {
		myIds.clear();
		JSONArray items = JsonUtil.getJsonArray(json, "location");
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				String id = LocationUtil.normalizeId(JsonUtil.getString(item, "id"));
				if (id != null && !myIds.contains(id)) myIds.add(id);
			}
		}
		myHomeId = LocationUtil.normalizeId(JsonUtil.getString(json, "home"));
		mySelectedId = JsonUtil.getString(json, "selected");
		myIsGeoLocationEnabled = JsonUtil.getBoolean(json, "geoLocationEnabled", false);
		JSONObject geo = JsonUtil.getJsonObject(json, "geoLocation");
		if (geo != null) myGeoLocationInfo.readJson(geo, null);
		requestDelta().all = true;
	}

	public synchronized void writeJson(JSONObject json) {
		JSONArray items = new JSONArray();
		for (String id : myIds) {
			JSONObject item = new JSONObject();
			JsonUtil.putString(item, "id", id);
			items.put(item);
		}
		JsonUtil.putJsonArray(json, "location", items);
		JsonUtil.putString(json, "home", myHomeId);
		JsonUtil.putString(json, "selected", mySelectedId);
		JsonUtil.putBoolean(json, "geoLocationEnabled", myIsGeoLocationEnabled);
		JSONObject geo = new JSONObject();
		myGeoLocationInfo.writeJson(geo);
		JsonUtil.putJsonObject(json, "geoLocation", geo);
	}

	/**
	 * Marks everything changed, so the next apply() reports it (e.g. a location's landscape
	 * changed and the settings must be saved).
	 */
	public synchronized void invalidate() {
		requestDelta().all = true;
	}

	private synchronized LocationManagerDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationManagerDelta();
		return myDelta;
	}

	/**
	 * The delta is taken under the lock and dispatched outside it, on the main thread (posted
	 * there when applied on another thread), where the listeners (Options among them) run.
	 */
	public void apply() {
		final DataEvent<LocationManagerDelta> e;
		synchronized (this) {
			if (myDelta == null) return;
			e = new DataEvent<LocationManagerDelta>("change", myDelta);
			myDelta = null;
		}
		Dispatcher.getInstance().mainThread.invoke(new Runnable() {
			@Override
			public void run() {
				onChange.dispatch(e);
			}
		});
	}
}

/*
 * Keeps downloaded weather responses in one JSON tree laid out as locations, then location id,
 * then weather, then request id, and writes that tree to the file at path each time it is
 * validated. update takes a finished WeatherLoadTask on the main thread. It refreshes the
 * location's server info and the clock correction, stores the response's weather node or an error
 * node, and then invalidates so that the next validation saves. Only one JsonSaveTask runs at a
 * time; save requests that arrive during a save set a pending flag, and one more save follows when
 * the running one finishes. load reads the file and passes it through setJson, which holds back
 * saving while the superclass installs the new tree.
 */
package yo.lib.model.weather;

import android.support.annotation.MainThread;
import android.support.annotation.UiThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.LoadError;
import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonData;
import rs.lib.json.JsonSaveTask;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import rs.lib.util.StringUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;

public class WeatherCache extends JsonData {
	private static final String LOG_TAG = "WeatherCache";
	/**
	 * Holds the save in flight, or null; while it is set, new save calls only mark
	 * myIsSavePending.
	 */
	private JsonSaveTask myRunningSaveTask;
	/**
	 * Any number of save calls made during one running save collapse into a single follow-up save.
	 */
	private boolean myIsSavePending;
	public String path = null;
	/**
	 * Dispatched on the main thread when starting a save task throws OutOfMemoryError.
	 */
	public ChangeNotifier onOutOfMemoryError = new ChangeNotifier();
	/**
	 * True only inside setJson, so doValidate skips saving while the superclass swaps in a new
	 * tree.
	 */
	private boolean mySaveLock;

	public WeatherCache() {
		myJson = new JSONObject();
	}
	
	@Override
	@MainThread
	protected void doValidate() {
		super.doValidate();
		if (mySaveLock) return;
		save();
	}
	
	@MainThread
	private void save() {
		Log2.info(LOG_TAG, "save");
		// myRunningSaveTask and myIsSavePending are used without locking, so saves are allowed
		// from the main thread only.
		if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		
		if (path == null) {
			Log2.warn("WeatherCache.save(), path missing, skipped");
			return;
		}

		if (myRunningSaveTask != null) {
			// only one instance of save task is allowed
			Log2.info(LOG_TAG,"save: Attemt to save while saving");
			myIsSavePending = true;
			return;
		}
		
		myRunningSaveTask = new JsonSaveTask(path, myJson);
		myRunningSaveTask.onFinishSignal.addListener(onSaveTaskFinish);
		try {
			myRunningSaveTask.start();
		} catch (OutOfMemoryError oom) {
			// Clearing the task after OutOfMemoryError lets a later save start instead of being
			// queued behind a task that never ran.
			myRunningSaveTask = null;
			// Posting defers the dispatch, so listeners run after save has returned.
			Dispatcher.getInstance().mainThread.post(new Runnable() {

				@Override
				public void run() {
					onOutOfMemoryError.dispatch(null);
				}
			});
			return;
		}
	}

	/**
	 * Detaches from the finished task, then starts one more save if any were requested meanwhile,
	 * re-adding itself so that chained saves run one after another.
	 */
	private EventListener onSaveTaskFinish = new EventListener() {

		@MainThread
		@Override
		public void onEvent(Event event) {
			myRunningSaveTask.onFinishSignal.removeListener(this);
			myRunningSaveTask = null;
			if (!myIsSavePending) return;
			myIsSavePending = false;
			// The follow-up save writes the tree as it is now, so it covers every change made
			// during the previous save.
			myRunningSaveTask = new JsonSaveTask(path, myJson);
			myRunningSaveTask.onFinishSignal.addListener(this);
			try {
				myRunningSaveTask.start();
			} catch (OutOfMemoryError oom) {
				myRunningSaveTask = null;
				Dispatcher.getInstance().mainThread.post(new Runnable() {

					@Override
					public void run() {
						WeatherCache.this.onOutOfMemoryError.dispatch(null);
					}
				});
				return;
			}
		}
	};
	
	@Override
	public void setJson(JSONObject json) {
		mySaveLock = true;
		super.setJson(json);
		mySaveLock = false;
		
		// WeatherManager is told after every replacement of the tree, including the one done by
		// load.
		WeatherManager.geti().onWeatherCacheLoad();
	}

	/**
	 * Returns null when the file is read, and also when no file exists, which leaves the cache as
	 * it was; an Error comes back only for a null path or an unreadable file.
	 */
	public Error load() {
		Error result = null;
		if (path == null) {
			Log2.warn("WeatherCache.load(), path missing, skipped");
			return new Error("path missing");
		}

		File file = new File(path);
		if (file.exists()) {
			JSONObject json = null;
			try {
				json = JsonUtil.readFromFile(file);
			} catch (IOException | JSONException e) {
				// a failed read is reported below as a null result
			}
			// IOException and JSONException both leave json null, so both are reported as the same
			// error.
			if (json == null) result = new Error("XML load error");
			else {
				setJson(json);
				apply();
			}
		}
		return result;
	}
	
	/**
	 * On error, the existing request node is reused or created and given an "error" child. On
	 * success, the node is replaced by the response's weather object plus nextUpdateSec and
	 * httpHeaders. In both cases the node is then stamped with download time, provider and
	 * station.
	 */
	public void update(WeatherLoadTask task) {
		if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		
		WeatherRequest request = task.getRequest();

		String locationId = request.locationId;
		String requestId = request.requestId;
		JSONObject json = task.getJson();
		
		// Runs before the error check, so even failed tasks reach it; a null json is handled
		// inside.
		updateServerLocationInfo(request, json);
		
		// Only "current" responses carry the server time used to correct the local clock.
		if (StringUtils.equal(requestId, "current")) updateLocalGmtCorrection(json);
		
		JSONObject result = null;
		Exception exception = task.getError();
		try {
			if (exception != null) {
				result = getRequestNode(locationId, requestId, true);
				result.put("error", createErrorNode(exception));
			} else {
				if (json == null) throw new RuntimeException("response is null");
				
				JSONObject weatherNode = JsonUtil.getJsonObject(json, "weather");
				if (weatherNode == null) {
					String message = "weather is null, response...\n" + json.toString();
					// Debug builds throw with the URL; other builds only log it, and the cache
					// stays unchanged and is not invalidated.
					if (Log2.isDebug) {
						message += ", url=" + task.getUrl();
						throw new RuntimeException(message);
					}
					Log2.error(message);
					return;
				}
				
				// Debug-only check of forecast cloud and precipitation values against fixed sets;
				// any other value throws with the URL.
				if (Log2.isDebug && StringUtils.equal(requestId, "forecast")) {
					JSONObject intervalsNode = JsonUtil.getJsonObject(weatherNode, "intervals", false);
					JSONArray intervalNodes = JsonUtil.getJsonArray(intervalsNode, "interval", false);
					if (intervalNodes != null) {
						int n = intervalNodes.length();
						for (int i = 0; i < n; i++) {
							JSONObject intervalNode;
							try {
								intervalNode = (JSONObject)intervalNodes.get(i);
							} catch (JSONException e) {
								Log2.error(e);
								break;
							}
							JSONObject cloudsNode = JsonUtil.getJsonObject(intervalNode, "sky/clouds", false);
							String value = JsonUtil.getString(cloudsNode, "value");
							if (value == null 
								|| StringUtils.isEqual(value, "clear")
								|| StringUtils.isEqual(value, "fair")
								|| StringUtils.isEqual(value, "partlyCloudy")
								|| StringUtils.isEqual(value, "mostlyCloudy")
								|| StringUtils.isEqual(value, "overcast")) {
									// ok
							} else {
								throw new RuntimeException("unexpected cloud value, value=\"" + value + "\"\nurl=" + task.getUrl());
							}
							
							JSONObject precipitationNode = JsonUtil.getJsonObject(intervalNode, "sky/precipitation", false);
							if (precipitationNode != null) {
								String intensity = JsonUtil.getString(precipitationNode, "intensity");
								if (intensity == null
									|| StringUtils.isEqual(intensity, "unknown")
									|| StringUtils.isEqual(intensity, "heavy")
									|| StringUtils.isEqual(intensity, "regular")
									|| StringUtils.isEqual(intensity, "light")) {
										// ok
								} else {
									throw new RuntimeException("unexpected intensity value, value=\"" + intensity + "\"\nurl=" + task.getUrl());
								}
							}
						}
					}
				}
			
				result = JsonUtil.copyOf(weatherNode);
				result.put("nextUpdateSec", json.getString("nextUpdateSec"));
				
				// JSONObject.put stores the object itself, so fields added to result below still
				// end up in the cache.
				setNode(locationId, requestId, result);

				JSONObject httpHeadersNode = JsonUtil.getJsonObject(json, "httpHeaders");
				// A missing httpHeaders returns early, skipping noCache, downloadTime, providerId
				// and the final invalidate; setNode has already stored and invalidated the node.
				if (httpHeadersNode == null) {
					Log2.warn("WeatherCache.this.fillResponse(), httpHeaders missing");
					return;
				} 
			
				result.put("httpHeaders", JsonUtil.copyOf(httpHeadersNode));
			}
			
			// On the error path the old node is reused, so an earlier noCache is cleared first; it
			// is then set only if this request sent no_cache.
			result.remove("noCache");
			String noCache = task.getRequest().params.get("no_cache");
			if (noCache != null) result.put("noCache", noCache);
		} catch (JSONException e) {
			Log2.error(e);
			try {
				result.put("error", createErrorNode(e));
			} catch (JSONException e1) {
				throw new RuntimeException(e1);
			}
		}
		
		try {
			result.put("downloadTime", DateUtils.formatIsoDateTimeOffset(DateUtils.getNow(), Float.NaN));
			result.put("providerId", request.providerId);
			if (request.stationId != null) {
				result.put("stationId", request.stationId);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		
		invalidate();
	}

	/**
	 * Creates the location and weather nodes when absent and overwrites any earlier node for
	 * requestId.
	 */
	public void setNode(String locationId, String requestId, JSONObject responseNode) {
		locationId = LocationUtil.normalizeId(locationId);
		JSONObject loactionNode = getLocationNode(locationId, true);
		JSONObject weatherNode = JsonUtil.getJsonObject(loactionNode, "weather", true);
		try {
			weatherNode.put(requestId, responseNode);
		} catch (JSONException e) {
			Log2.error(e);
		}
		invalidate();
	}
	
	/**
	 * Copies provider ids from the response into the location's server info. For "current" it also
	 * copies the station, unless the request named one. It applies the changes and flags a server
	 * delta only when serverInfo reports itself invalid.
	 */
	private void updateServerLocationInfo(WeatherRequest request, JSONObject json) {
		String id = request.locationId;
		String requestId = request.requestId;
		LocationInfo locationInfo = LocationInfoCollection.geti().get(id);
		if (locationInfo == null) {
			Log2.error("WeatherManager.updateLocationInfo(), info missing, id=" + id);
			return;
		}
		if (json == null) return;
		ServerLocationInfo serverInfo = locationInfo.getServerInfo();
		String weatherProviderId = JsonUtil.getString(JsonUtil.getJsonObject(json, "weather/provider"), "id");
		if (StringUtils.isEqual("current", requestId)) {
			serverInfo.setCurrentProviderId(weatherProviderId);
			if (request.stationId == null) {
				serverInfo.setStationInfo(StationInfo.fromJson(JsonUtil.getJsonObject(json, "weather/station")));
			}
		} else if (StringUtils.isEqual("forecast", requestId)) {
			serverInfo.setForecastProviderId(weatherProviderId);
		}
		if (serverInfo.isInvalid()) {
			serverInfo.apply();
			locationInfo.requestDelta().server = true;
			locationInfo.apply();
		}
	}

	/**
	 * The id is the exception's class name, or a LoadError's own id.
	 */
	private JSONObject createErrorNode(Exception e) {
		JSONObject result = new JSONObject();
		try {
			String id = e.getClass().getName();
			if (e instanceof LoadError) id = ((LoadError)e).getId();
			result.put("id", id);
			result.put("message", e.getMessage());
		} catch (Exception e2) {
			throw new RuntimeException(e2);
		}
		return result;
	}

	public JSONObject getRequestNode(String locationId, String requestId, boolean doCreate) {
		JSONObject locationNode = getLocationNode(locationId, doCreate);
		JSONObject weatherNode = (JSONObject) JsonUtil.getChild(locationNode, "weather", doCreate);
		return (JSONObject) JsonUtil.getChild(weatherNode, requestId, doCreate);
	}
	
	private JSONObject getLocationNode(String locationId, boolean doCreate) {
		locationId = LocationUtil.normalizeId(locationId);
		JSONObject locationsNode = JsonUtil.getJsonObject(myJson, "locations", doCreate);
		return (JSONObject) JsonUtil.getChild(locationsNode, locationId, doCreate);
	}

	@Override
	public JSONObject getJson() {
		return myJson;
	}

	/**
	 * Ids are removed as given; an empty list leaves the cache without invalidation.
	 */
	public void purgeLocations(ArrayList<String> goners) {
		JSONObject locationsNode = JsonUtil.getJsonObject(myJson, "locations");
		boolean isChanged = false;
		for(String id : goners) {
			locationsNode.remove(id);
			isChanged = true;
		}
		if (isChanged) invalidate();
	}
	
	@UiThread
	private void updateLocalGmtCorrection(JSONObject json) {
		if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		
		if (json == null) return;
		String serverTimeString = JsonUtil.getString(json, "serverTime");
		Date serverTime = DateUtils.parseDate(serverTimeString);
		if (serverTime == null) return;
		
		Date localTime = new Date();
		// convert local time to GMT
		localTime.setTime(localTime.getTime() + localTime.getTimezoneOffset() * 60 * 1000);
		
		int gmtDifferenceMin = (int)(DateUtils.minuteIndex(serverTime) - DateUtils.minuteIndex(localTime));
		// Rounds to the nearest 30 minutes: a 44 min difference gives 1.47, so 30 min; 46 gives
		// 1.53, so 60 min; 10 gives 0.
		int gmtCorrectionMin = Math.round(gmtDifferenceMin / 30.0f) * 30;
		int extraOffset = DateUtils.getExtraOffset();
		// The global offset is only rewritten when the rounded correction differs from the current
		// one.
		if (extraOffset != gmtCorrectionMin){
			Log2.warn("Significant GMT difference between this computer and YoWindow server.\n" + 
					"delta: " + gmtCorrectionMin + " min" +
					", gmt correction: " + gmtCorrectionMin + " min" +
					"\nserverGmt=" + serverTime +
					"\nlocalGmt=" + localTime);
			DateUtils.setExtraOffset(gmtCorrectionMin);
		}
	}
}

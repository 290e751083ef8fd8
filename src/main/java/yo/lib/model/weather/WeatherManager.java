/*
 * Tracks running weather load tasks and a shared cache of JSON nodes keyed by location and
 * request, and reports changes through three notifiers. A task enters the pool in onLoadTaskLaunch
 * and leaves it in onWeatherLoadFinish. That method passes an uncancelled task to the cache, then
 * dispatches a weather-received event. setWeatherNode writes a node straight into the cache and
 * dispatches the same event type. needWeatherUpdate uses the cached node's download time and HTTP
 * cache age to decide whether a reload is due. Provider ids resolve from an explicit id, then
 * stored choices, then defaults.
 */
package yo.lib.model.weather;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.EventTarget;
import rs.lib.locale.LocaleManager;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.Task2;
import rs.lib.time.DateUtils;
import rs.lib.util.StringUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public final class WeatherManager extends EventTarget {
	public static final String CURRENT_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METAR;
	public static final String FORECAST_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METNO;
	public static final String[] DEBUG_CURRENT_PROVIDERS = new String[]{WeatherRequest.PROVIDER_METAR, WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_WUNDERGROUND, WeatherRequest.PROVIDER_OWM};
	public static final String[] CURRENT_PROVIDERS = new String[]{WeatherRequest.PROVIDER_METAR, WeatherRequest.PROVIDER_WUNDERGROUND, WeatherRequest.PROVIDER_OWM };
	public static final String[] DEBUG_FORECAST_PROVIDERS = new String[]{WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM};
	public static final String[] FORECAST_PROVIDERS = new String[]{WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_OWM};
	/**
	 * Created lazily by geti and never reset, so one manager serves the whole process.
	 */
	private static WeatherManager ourInstance;
	public boolean desktopEdition = false;
	/**
	 * Holds tasks from launch until finish; findLoadTask casts every entry to WeatherLoadTask, so
	 * any other Task2 type in the pool makes that scan throw ClassCastException.
	 */
	private List<Task2> myTaskPool;
	private WeatherCache myCache;
	/**
	 * Null means no stored choice, in which case resolveCurrentProviderId falls back to
	 * CURRENT_PROVIDER_DEFAULT.
	 */
	private String myCurrentProviderId = null;
	private String myForecastProviderId = null;
	private String myHistoryProviderId = WeatherRequest.PROVIDER_OWM;
	/**
	 * For locations whose info reports isUsa, this id takes precedence over myForecastProviderId
	 * whenever it is non-null.
	 */
	private String myUsaForecastProviderId = WeatherRequest.PROVIDER_NWS;
	private static HashMap<String, String> ourProviderIdToName;
	public ChangeNotifier onNewTask;
	public ChangeNotifier onWeatherReceived;
	public ChangeNotifier onProviderChange;

	/**
	 * Throws if an instance already exists, so geti is the only path that yields a working
	 * manager.
	 */
	private WeatherManager() {
		if (ourInstance != null) {
			throw new Error("Singleton can only be accessed through Singleton.getInstance()");
		}
		myTaskPool = new ArrayList<Task2>();
		myCache = new WeatherCache();
		onNewTask = new ChangeNotifier();
		onWeatherReceived = new ChangeNotifier();
		onProviderChange = new ChangeNotifier();
	}

	public synchronized void onLoadTaskLaunch (Task2 task)
	{
		myTaskPool.add(task);
		NewTaskEvent e = new NewTaskEvent(task);
		onNewTask.dispatch(e);
	}
	
	public synchronized void onWeatherLoadFinish (WeatherLoadTask task)
	{
		// A call off the main thread is logged as severe but still processed.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
			Log2.severe("WeatherManager.onWeatherLoadFinish() not a main thread, thread="+Thread.currentThread());
		
		// A finished task missing from the pool is only logged; the cache update and dispatch
		// below still run for it.
		int i = myTaskPool.indexOf(task);
		if (i != -1)
			myTaskPool.remove(i);
		else Log2.log("WeatherManager.onWeatherLoadFinish(), index not found");
		// Cancelled tasks leave the pool without touching the cache or notifying. A task with an
		// error is logged yet still goes to myCache.update and the event.
		if (!task.isCancelled())
		{
			if (task.getError() != null) Log2.log("WeatherManager.onWeatherLoadFinish(), error...\n"+task.getError());
			myCache.update(task);
			WeatherManagerEvent weatherManagerEvent = new WeatherManagerEvent(WeatherManagerEvent.WEATHER_RECEIVED);
			weatherManagerEvent.task = task;
			onWeatherReceived.dispatch(weatherManagerEvent);
		}
	}

	
	/**
	 * No task is attached to this event, so the location and request ids are set explicitly for
	 * listeners to read.
	 */
	public synchronized void setWeatherNode(String locationId, String request, JSONObject node) {
		myCache.setNode(locationId, request, node);
		WeatherManagerEvent weatherManagerEvent = new WeatherManagerEvent(WeatherManagerEvent.WEATHER_RECEIVED);
		weatherManagerEvent.setLocationId(locationId);
		weatherManagerEvent.setRequestId(request);
		onWeatherReceived.dispatch(weatherManagerEvent);
	}


	
	/**
	 * Linear scan returning the first task whose request matches both ids. A task with a null
	 * request or null location id throws instead of being skipped.
	 */
	public synchronized WeatherLoadTask findLoadTask(String locationId, String request)
	{
		for(Task2 task:myTaskPool)
		{
			WeatherRequest r = ((WeatherLoadTask)task).getRequest();
			if(r == null)
			{
				throw new RuntimeException("request is null, task=" + task);
			}
			if(r.locationId == null)
			{
				throw new RuntimeException("request is null, task=" + task + ", request=" + r);
			}
			if(r.locationId.equals(locationId) && r.requestId.equals(request)) return (WeatherLoadTask)task;
		}
		return null;
	}
	
	public synchronized boolean isLoading(String locationId, String request)
	{
		return findLoadTask(locationId,request) != null;
	}
	
	public synchronized JSONObject getRequestNode(String locationId, String requestId, boolean doCreate)
	{
		return myCache.getRequestNode(locationId, requestId, doCreate);
	}

	/**
	 * Reload is due when no node is cached, when its next update time can't be computed, or once
	 * that time has passed. Example: download time T with a 600 s delay gives T+600000 ms; at
	 * exactly that now diff is 0 and the result is false, one millisecond later it is true.
	 */
	public synchronized boolean needWeatherUpdate(String locationId, String request)
	{
		boolean update = false;
		JSONObject node = getRequestNode(locationId, request, false);
		if(node == null)
		{
			update = true;
		}
		else
		{
			Date nextUpdateTime = getNextUpdateTime(node);
			if (nextUpdateTime == null)
			{
				update = true;
			}
			else
			{
				long now = DateUtils.getNow().getTime();
				long diff = nextUpdateTime.getTime() - now;
				update = diff < 0;
			}
		}
		return update;
	}
	
	/**
	 * Adds to the parsed download time a delay that RequestNodeAccess derives from the node's HTTP
	 * cache age in seconds. Returns null when the download time can't be parsed.
	 */
	private synchronized Date getNextUpdateTime(JSONObject node)
	{
		Date time = null;
		time = RequestNodeAccess.parseDownloadTimeGmt(node);
		if (time == null) return null;
		
		int cacheAgeSec = RequestNodeAccess.getHttpCacheAgeSec(node);
		
		long updateDelaySec = RequestNodeAccess.getUpdateDelaySec(cacheAgeSec);

		// The 1000L literal keeps the seconds-to-milliseconds product in long arithmetic.
		time.setTime(time.getTime() + updateDelaySec * 1000L);
		
		return time;
	}
	
	/**
	 * The task is null and no ids are set, so listeners calling getLocationId or getRequestId on
	 * this event get null.
	 */
	public synchronized void onWeatherCacheLoad() {
		WeatherManagerEvent weatherManagerEvent = new WeatherManagerEvent(WeatherManagerEvent.WEATHER_RECEIVED);
		weatherManagerEvent.task = null;
		onWeatherReceived.dispatch(weatherManagerEvent);
	}

	
	public synchronized WeatherCache getCache() { return myCache; }
	
	/**
	 * Order is explicit id, stored choice, then default. With a null argument and nothing stored
	 * it returns "metar".
	 */
	public String resolveCurrentProviderId(String providerId)
	{
		String result;
		if(providerId == null) result = myCurrentProviderId; else result = providerId;
		if(result == null) result = CURRENT_PROVIDER_DEFAULT;
		return result;
	}
	
	/**
	 * A non-null providerId is returned as given, without a location lookup. With null, a USA
	 * location gets myUsaForecastProviderId ("nws" unless changed). If that is null, or for other
	 * locations, it falls to myForecastProviderId, then to "yrno".
	 */
	public synchronized String resolveForecastProviderId(String locationId, String providerId)
	{
		if(providerId == null)
		{
			LocationInfo info = LocationInfoCollection.geti().get(locationId);
			if (info != null && info.isUsa()) providerId = myUsaForecastProviderId;
			if(providerId == null) providerId = myForecastProviderId;
			if (providerId == null) providerId = FORECAST_PROVIDER_DEFAULT;
		}
		return providerId;
	}
	
	public synchronized void setCurrentProviderId(String value)
	{
		// Only a changed value is stored and announced, so repeated sets of the same id dispatch
		// nothing.
		if (!StringUtils.equal(myCurrentProviderId, value))
		{
			myCurrentProviderId = value;
			WeatherManagerEvent weatherManagerEvent = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
			onProviderChange.dispatch(weatherManagerEvent);
		}
	}
	
	public synchronized String getCurrentProviderId() { return myCurrentProviderId; }
	public synchronized void setForecastProviderId(String value) { 
		if (!StringUtils.equal(myForecastProviderId, value))
		{
			myForecastProviderId = value;
			WeatherManagerEvent weatherManagerEvent = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
			onProviderChange.dispatch(weatherManagerEvent);
		}		 
	}
	
	public synchronized String getForecastProviderId() { return myForecastProviderId; }
	public synchronized String getHistoryProviderId() { return myHistoryProviderId; }
	
	public synchronized void setUsaForecastProviderId(String value) { 
		if (!StringUtils.equal(myUsaForecastProviderId, value))
		{
			myUsaForecastProviderId = value;
			WeatherManagerEvent weatherManagerEvent = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
			onProviderChange.dispatch(weatherManagerEvent);
		}		 
	}
	
	public synchronized String getUsaForecastProviderId() { return myUsaForecastProviderId; }
	/**
	 * Synchronized on the class, so concurrent first calls create a single instance.
	 */
	public static synchronized WeatherManager geti() {
		if (ourInstance == null) {
			ourInstance = new WeatherManager();
		}
		return ourInstance;
	}

	/**
	 * The empty string maps to the translated "Default". Any id not in the table, including null,
	 * yields null. The table is filled on the first non-empty lookup.
	 */
	public static String getProviderName(String providerId)
	{
		String result;
		if("".equals(providerId)) result = LocaleManager.translate("Default");
		else
		{
			if(ourProviderIdToName == null)
			{
				ourProviderIdToName = new HashMap<String, String>();
				ourProviderIdToName.put(WeatherRequest.PROVIDER_METAR, "METAR");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_METNO, "met.no");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_OWM, "Open Weather Map");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_NWS, "NWS");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_WUNDERGROUND, "Weather Underground");
				ourProviderIdToName.put(WeatherRequest.PROVIDER_FORECA, "Foreca");
			}
			result = ourProviderIdToName.get(providerId);
		}
		return result;
	}

}

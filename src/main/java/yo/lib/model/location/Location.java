/*
 * Represents the location a view is showing. A requested id, which may be the special home id, is
 * resolved to a concrete id, and that id's LocationInfo and the LocationWeather drive this object.
 * Changes from the resolved info, the geo-location info, the weather and, for home, the location
 * manager are gathered into one pending LocationDelta through requestDelta. apply then sends that
 * delta as one change event. Info and manager changes are posted through the Lifetime controller
 * before they are handled. For home with geo-location on, the location stays transient for
 * TRANSIENT_TIMEOUT_MS after the geo id's timestamp, and a Ticker ends that state.
 */
package yo.lib.model.location;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.TaskEvent;
import rs.lib.time.DateUtils;
import rs.lib.util.StringUtils;
import rs.lib.util.Ticker;
import rs.lib.thread.Lifetime;
import rs.lib.thread.LifetimeFactory;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

public final class Location
{
	public String name;
	public LocationWeather weather;
	public ChangeNotifier onChange;
	
	private Lifetime myThreadController;
	private LocationManager myLocationManager;
	private String myLocationId;
	private String myResolvedId;
	private LocationInfo myResolvedInfo;
	private LocationDelta myDelta;
	
	public static String ID_HOME = "#home";
	public static String ID_GEO_LOCATION = "#geoLocation";
	
	/**
	 * When the ticker fires, the transient state is checked again. It turns false once the geo
	 * id's age reaches the timeout, and the resulting delta is sent.
	 */
	private final EventListener onTransientTimeout = new EventListener()
	{
		public void onEvent(Event event)
		{
			updateTransient();
			apply();
		}
	};

	public Location(LocationManager locationManager, String id)
	{
		myLocationManager = locationManager;
		this.name = id;
		myLocationManager.getGeoLocationInfo().onChange.addListener(onGeoLocationInfoChange);
		myThreadController = LifetimeFactory.create();
		// dispose and isDisposed use a null controller as the disposed marker, so it must be
		// non-null from construction on.
		if (myThreadController == null) throw new RuntimeException("threadController is null");
		weather = new LocationWeather(this);
		weather.current.metar.onNewTask.addListener(onMetarTaskLaunch);
		onChange = new ChangeNotifier();
		// The ticker starts with the full timeout. updateTransient later sets the remaining delay
		// before starting it.
		myTransientTimeout = new Ticker(TRANSIENT_TIMEOUT_MS, 1);
		myTransientTimeout.onTick.addListener(onTransientTimeout);
	}
	
	/**
	 * Clearing myThreadController makes any runnable that is already posted return without acting,
	 * because each one checks it first.
	 */
	public void dispose()
	{
		if (myResolvedInfo != null)
		{
			myResolvedInfo.onChange.removeListener(onResolvedInfoChange);
			weather.onChange.removeListener(onWeatherChange);
		}
		weather.onChange.removeListener(onWeatherChange);
		weather.current.metar.onNewTask.removeListener(onMetarTaskLaunch);
		weather.dispose();
		weather = null;
		myTransientTimeout.onTick.removeListener(onTransientTimeout);
		myTransientTimeout = null;
		myLocationManager.getGeoLocationInfo().onChange.removeListener(onGeoLocationInfoChange);
		if (myIsListeningHomeChange)
		{
			myLocationManager.onChange.removeListener(onLocationManagerChange);
		}
		myLocationManager = null;
		myThreadController = null;
	}
	
	public void setLocationId(String id)
	{
		// Asking again for the current id does nothing. A new id is resolved, for example home to
		// the manager's home id.
		if(id == null) throw new RuntimeException("locationId is null");
		if (!StringUtils.equal(myLocationId, id))
		{
			String resolvedId = resolveId(id);
			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
			// The switch is abandoned, and the previous location stays, when the resolved id has
			// no info or its info isn't complete.
			if (info == null)
			{
				Log2.warning("Location.setId(), info missing for id=" + resolvedId + ", skipped");
				return;
			}
			if (!info.isComplete())
			{
				Log2.warning("Location.setId(), info is incomplete, id=" + resolvedId + ", skipped");
				return;
			}
			// The listeners on the previous info and on the weather are removed before the new
			// info is bound, so the old info can no longer trigger updates.
			if (myResolvedInfo != null)
			{
				myResolvedInfo.onChange.removeListener(onResolvedInfoChange);
				weather.onChange.removeListener(onWeatherChange);
			}
			myLocationId = id;
			myResolvedId = resolvedId;
			if (myResolvedId == null) throw new RuntimeException("resolvedId is null");
			myResolvedInfo = info;
			updateHomeChangeListener();
			updateTransient();
			weather.onLocationSwitch();
			weather.apply();
		
			// The weather listener is added only after weather.apply, so the events from the
			// switch are covered by the full delta below and don't go through onWeatherChange.
			weather.onChange.addListener(onWeatherChange);
			myResolvedInfo.onChange.addListener(onResolvedInfoChange);
			
			// A switch is reported as everything changed, with switched set, in one event.
			myDelta = requestDelta();
			myDelta.all = true;
			myDelta.switched = true;
			apply();
		}
	}

	/**
	 * Example: with the 30-minute timeout and a geo id stamped 10 minutes ago, transientExpiredMs
	 * is 20 minutes, so the location is transient and the ticker is set to fire in 20 minutes. At
	 * 30 minutes or more it isn't transient. Non-home ids, or a missing timestamp, are never
	 * transient.
	 */
	private void updateTransient()
	{
		long transientExpiredMs = -1;
		boolean isTransient = false;
		if(isGeoLocation())
		{
			Date timestamp = getGeoLocationInfo().getLocationIdTimestamp();
			Date currentTimestamp = DateUtils.getNow();
			if(timestamp != null)
			{
				long locationIdAgeMs = currentTimestamp.getTime() - timestamp.getTime();
				Log2.info("locationIdTimestamp=" + timestamp);
				Log2.info("locationIdAgeMs=" + locationIdAgeMs / 60000f + " min");
				transientExpiredMs = TRANSIENT_TIMEOUT_MS - locationIdAgeMs;
				isTransient = transientExpiredMs > 0;
				Log2.info("isTransient=" + isTransient);
			}
		}
		
		// Only a change of state restarts the ticker and flags transientLocation in the pending
		// delta. Callers still have to call apply.
		if (myIsTransient != isTransient)
		{
			myIsTransient = isTransient;
			
			if(myIsTransient)
			{
				// isTransient is true only when transientExpiredMs is positive, so the delay given
				// to the ticker here is above zero.
				if(transientExpiredMs <= 0) throw new RuntimeException("transientExpiredMs=" + transientExpiredMs);
				myTransientTimeout.setDelay(transientExpiredMs);
				myTransientTimeout.reset();
				myTransientTimeout.start();
			}
			
			LocationDelta d = requestDelta();
			d.transientLocation = true;
		}
	}

	public String getLocationId()
	{
		return myLocationId;
	}
	
	public String getResolvedId()
	{
		return myResolvedId;
	}

	/**
	 * The delta is captured and handled later through the controller. The runnable checks the
	 * controller again because dispose may run before it executes.
	 */
	private EventListener onResolvedInfoChange = new EventListener()
	{
		public void onEvent(Event event)
		{
			final LocationInfoDelta delta = (LocationInfoDelta)((DataEvent)event).data;
			if (myThreadController != null) myThreadController.post(new Runnable()
			{
				public void run()
				{
					if (myThreadController == null) return;
					onLocationInfoChange(delta);
				}
			});
		}
	};
	
	private EventListener onGeoLocationInfoChange = new EventListener()
	{
		public void onEvent(Event event)
		{
			// The id is resolved again because home may now map to a different id. Nothing is
			// posted when that id has no info, but myResolvedId has already been updated.
			myResolvedId = resolveId(myLocationId);
			LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);
			if (info == null) return;
			final LocationInfoDelta delta = (LocationInfoDelta)((DataEvent)event).data;
			if (myThreadController != null) myThreadController.post(new Runnable()
			{
				public void run()
				{
					if (myThreadController == null) return;
					onLocationInfoChange(delta);
				}
			});
		}
	};

	private EventListener onWeatherChange = new EventListener()
	{
		public void onEvent(Event event)
		{
			// If a weather delta is already pending, a fresh delta with all set replaces it. Two
			// merged changes are then reported as a full change instead of one being lost.
			LocationWeatherDelta weatherDelta = (LocationWeatherDelta)(((DataEvent)event).data);
			LocationDelta delta = requestDelta();
			if(delta.weather != null)
			{
				weatherDelta = new LocationWeatherDelta();
				weatherDelta.all = true;
			}
			delta.weather = weatherDelta;
			apply();
		}
	};
		
	/**
	 * Each new metar task gets a finish listener, but only while the current resolved id has info.
	 */
	private EventListener onMetarTaskLaunch = new EventListener()
	{
		@Override
		public void onEvent(Event event)
		{
			NewTaskEvent e = (NewTaskEvent)event;
			LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);
			if (info == null) return;
			((WeatherLoadTask)e.getTask()).onFinishSignal.addListener(onMetarTaskFinish);
		}
	};
	
	private EventListener onMetarTaskFinish = new EventListener()
	{
		@Override
		public void onEvent(Event event)
		{
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTask();
			// The listener removes itself from the task. Results for an id other than the current
			// resolved id are dropped, as after a switch during a load.
			task.onFinishSignal.removeListener(onMetarTaskFinish);
			if(!task.getRequest().locationId.equals(myResolvedId)) return;
			handleMetarInfoInMainThread(task);
		}
	};
	
	private EventListener onLocationManagerChange = new EventListener()
	{
		public void onEvent(Event event)
		{
			LocationManagerDelta delta = (LocationManagerDelta)((DataEvent)event).data;
			// Only full or home changes of the manager matter, because home is the only id it
			// maps.
			if (!delta.all && !delta.home) return;
			if (myThreadController == null)
			{
				Log2.trace();
				return;
			}
			myThreadController.post(new Runnable()
			{
				public void run()
				{
					if (myThreadController == null) return;
					String id = resolveId(myLocationId);
					// When home now maps to a different id, the info listener moves from the old
					// info to the new one. The weather is then switched and the change is reported
					// with home and all set.
					if (!StringUtils.equal(myResolvedId, id))
					{
						if (myResolvedId != null)
						{
							LocationInfo resolvedInfo = LocationInfoCollection.geti().get(myResolvedId);
							if (resolvedInfo != null) resolvedInfo.onChange.removeListener(onResolvedInfoChange);
						}
						LocationInfo info = LocationInfoCollection.geti().get(id);

						myResolvedId = id;
						if (info == null) throw new RuntimeException("info is null, id=" + myLocationId + ", resolvedId=" + id);
						info.onChange.addListener(onResolvedInfoChange);
						myResolvedInfo = info;
		
						weather.onLocationSwitch();
						weather.apply();
		
						myDelta = requestDelta();
						myDelta.home = true;
						myDelta.all = true;
						apply();
					}
				}				
			});
		}
	};
	
	/**
	 * Compares the digest the weather response gives under location/digest with the stored server
	 * info's digest. If they differ, it starts a forced reload of the server location info. Failed
	 * or cancelled tasks, and an empty or missing digest, cause nothing.
	 */
	static private void handleMetarInfoInMainThread (WeatherLoadTask task)
	{
		// check server info
		WeatherRequest request = task.getRequest();
		if (task.getError() == null && !task.isCancelled())
		{
			String digest = JsonUtil.getString(JsonUtil.getJsonObject(task.getJson(), "location/digest"), "value");
			if(digest == null || "".equals(digest)) return;
			String locationId = request.locationId;
			LocationInfo info = LocationInfoCollection.geti().get(locationId);
			ServerLocationInfo serverInfo = info.getServerInfo();
			if(serverInfo == null) throw new RuntimeException("serverInfo is null");
			boolean digestOutdated = !serverInfo.getDigest().equals(digest);
			if (digestOutdated)
			{
				ServerLocationInfoRequest r = new ServerLocationInfoRequest(locationId);
				r.setForceUpdate(true);
				new ServerLocationInfoLoadTask(r).start();
			}
		}
	}
	
	private void onLocationInfoChange(LocationInfoDelta delta)
	{
		updateTransient();

		requestDelta().info = delta != null;
				
		// The weather listener is removed while weather takes in the info change, so weather's own
		// event skips onWeatherChange. Its delta is attached to the pending delta directly
		// instead.
		weather.onChange.removeListener(onWeatherChange);
		weather.onLocationInfoChange(delta);
		requestDelta().info = true;
		
		LocationWeatherDelta weatherDelta = weather.getDelta();
		requestDelta().weather = weatherDelta;
		weather.apply();
		weather.onChange.addListener(onWeatherChange);
		LocationInfo info = getInfo();
		if(info == null) throw new RuntimeException("LocationInfo is null");
		apply();
	}
	
	/**
	 * Creates the single pending delta on first use. Callers set flags on it, and the next apply
	 * sends it and starts over.
	 */
	public LocationDelta requestDelta()
	{
		if (myDelta == null) myDelta = new LocationDelta();
		return myDelta;
	}

	/**
	 * myDelta is cleared before the event is sent, so listeners that call requestDelta during the
	 * event start a new delta instead of changing the one being sent. With nothing pending, no
	 * event is sent.
	 */
	public void apply()
	{
		if (myDelta != null)
		{
			DataEvent event = new DataEvent("change", myDelta);
			myDelta = null;
			onChange.dispatchEvent(event);
		}
	}
	
	/**
	 * Subscribes to manager changes only while the id is home, and unsubscribes when it leaves
	 * home. A missing manager while home is only logged.
	 */
	private void updateHomeChangeListener()
	{
		boolean isHome = ID_HOME.equals(myLocationId);
		if (isHome && myLocationManager == null)
		{
			Log2.error("myLocationManager is null");
		}
		else if (myIsListeningHomeChange != isHome)
		{
			myIsListeningHomeChange = isHome;
			if (myIsListeningHomeChange)
			{
				myLocationManager.onChange.addListener(onLocationManagerChange);
			}
			else
			{
				myLocationManager.onChange.removeListener(onLocationManagerChange);
			}
		}
	}
	
	private boolean myIsTransient = false;
	
	private Ticker myTransientTimeout;
	
	private boolean myIsListeningHomeChange = false;
	
	public LocationInfo getInfo()
	{
		return LocationInfoCollection.geti().get(myResolvedId);
	}

	public Lifetime getThreadController()
	{
		return myThreadController;
	}
	
	/**
	 * Null stays null. Home becomes the manager's safe home id, or ID_NEW_YORK when that is null
	 * or there is no manager. Every non-null result is passed through LocationUtil.normalizeId.
	 */
	public String resolveId (String locationId)
	{
		String id = null;
		if (locationId != null)
		{
			id = locationId;
			if (ID_HOME.equals(id))
			{
				if(myLocationManager != null)
				{
					id = myLocationManager.getSafeHomeId();
				}
				else Log2.warning("myLocationManager missing, default id returned");
				
				if(id == null)
				{
					id = LocationConstants.ID_NEW_YORK;
				}
			}
			id = LocationUtil.normalizeId(id);
		}
		return id;
	}

	public boolean isDisposed()
	{
		return myThreadController == null;
	}
	
	public boolean isHome()
	{
		return StringUtils.equal(ID_HOME, myLocationId);
	}
	
	/**
	 * Geo-location applies only to the home id, and only when the manager has it enabled.
	 */
	public boolean isGeoLocation()
	{
		return StringUtils.equal(ID_HOME, myLocationId) && myLocationManager.isGeoLocationEnabled();
	}
	
	public GeoLocationInfo getGeoLocationInfo()
	{
		return myLocationManager.getGeoLocationInfo();
	}
	
	public String getCurrentProviderId()
	{
		return myLocationManager.getCurrentProviderId(getLocationId());
	}
	
	public String getForecastProviderId()
	{
		return myLocationManager.getForecastProviderId(getLocationId());
	}

	/**
	 * Uses the geo info's season when geo-location applies and it has one. Otherwise it uses the
	 * resolved info's season.
	 */
	public String getSeasonId()
	{
		String id = null;
		if(isGeoLocation())
		{
			id = getGeoLocationInfo().getSeasonId();
			if(id != null) return id;
		}
		
		id = getInfo().getSeasonId();
		return id;
	}

	public LocationManager getLocationManager()
	{
		return myLocationManager;
	}
	
	public boolean isTransient()
	{
		return myIsTransient;
	}
	
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
	 */
	public static long TRANSIENT_TIMEOUT_MS = 30 * 60 * 1000;
}

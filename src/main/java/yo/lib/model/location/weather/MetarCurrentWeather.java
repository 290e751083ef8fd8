/*
 * Keeps the current-conditions weather of one location in step with the shared weather manager.
 * The constructor subscribes three listeners to the manager. A new task or received weather for
 * the location's resolved id with request id "current" is re-posted onto the location's thread
 * controller. There updateData copies the cached request node into myWeather, myWeatherLink and
 * the provider id, and onChange or onNewTask fires. onLocationChange and a provider change rebuild
 * the updater's request, and reload starts or reuses a load task on the UI thread. dispose removes
 * the listeners and later clears the updater and location on the dispatcher thread, so the posted
 * runnables recheck myLocation.
 */
package yo.lib.model.location.weather;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.ChangeEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.util.StringUtils;
import rs.lib.thread.Lifetime;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherManagerEvent;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

public class MetarCurrentWeather {
    private static final String LOG_TAG = "MetarCurrentWeather";
    /**
     * Location for which this weather is built.
     */
    private Location myLocation;
    /**
     * Weather model where the data will go.
     */
    private Weather myWeather;
    /**
     * myWeatherLink instance where parsed weather info will go.
     */
    private WeatherLink myWeatherLink;
    /**
     * Debug weather json. If not null, it is used instead of the weather manager data.
     */
    private JSONObject myDebugJson;
    /**
     * Built for the location in the constructor. Its request is replaced on every location or
     * global provider change, and it is nulled by the runnable that dispose posts.
     */
    private WeatherUpdater myAutoUpdater;
    /**
     * Fired when the weather data of this MetarCurrentWeather changes.
     */
    public ChangeNotifier onChange;
    /**
     * Fires when a load task for the current weather of this location is launched.
     */
    public ChangeNotifier onNewTask;
    /**
     * Taken from the "provider" node's "id" in updateData, and left unchanged while debug JSON is
     * in use.
     */
    private String myLastResponseProviderId;
    /**
     * Passes on only those new load tasks whose location id equals the resolved id and whose
     * request id is "current". For example, a "forecast" task for the same location is ignored.
     */
    public EventListener onLoadTaskLaunch = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // After dispose clears myLocation, later task events are dropped here.
            if (myLocation == null) return;
            NewTaskEvent e = (NewTaskEvent) event;
            final WeatherLoadTask task = (WeatherLoadTask) e.getTask();
            WeatherRequest request = task.getRequest();
            String id = request.locationId;
            String type = request.requestId;
            final boolean matches = StringUtils.equal(id, getResolvedId()) && StringUtils.equal(type, "current");
            if (!matches) return;
            // onNewTask is dispatched from a runnable on the location's thread controller, so its
            // listeners run there and not on the manager's calling thread. A fresh event wrapping
            // the same task is built for them.
            myLocation.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    NewTaskEvent event = new NewTaskEvent(task);
                    onNewTask.dispatch(event);
                }
            });
        }
    };
    /**
     * Refreshes the data and fires onChange when the manager reports received weather for this
     * location's "current" request.
     */
    private EventListener onWeatherChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            WeatherManagerEvent e = (WeatherManagerEvent) event;
            final String locationId = e.getLocationId();
            final String requestId = e.getRequestId();
            // Throws if a weather event still arrives after the posted part of dispose has cleared
            // myLocation.
            if (myLocation == null) throw new RuntimeException("myLocation is null");
            if (myLocation.isDisposed()) return;
            myLocation.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    // posted before dispose, run after it: dropped
                    if (myLocation == null || myLocation.isDisposed()) return;
                    // The resolved id is read when the runnable runs, so a location change between
                    // posting and running is taken into account.
                    boolean matches = StringUtils.equal(locationId, getResolvedId()) && StringUtils.equal(requestId, "current");
                    if (!matches) return;
                    // The data is copied before onChange fires, so listeners read the new values.
                    MetarCurrentWeather.this.updateData();
                    ChangeEvent changeEvent = new ChangeEvent("change", new Object());
                    onChange.dispatch(changeEvent);
                }
            });
        }
    };

    /**
     * Occurs when global weather provider changed and we need to reload weather.
     */
    private EventListener onGlobalProviderChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // When the location has no thread controller, the provider change is logged and
            // ignored, and no reload happens.
            Lifetime threadController = myLocation.getThreadController();
            if (threadController == null) {
                Log2.warning("threadController is null, skipped");
                return;
            }
            threadController.post(new Runnable() {
                @Override
                public void run() {
                    // A request needs the location id, so nothing is reloaded until the location
                    // has one. The updater gets the new request before the data is re-read and
                    // reloaded. The load uses the weather cache, so it starts on the main thread.
                    // posted before dispose, run after it: dropped
                    if (myLocation == null || myLocation.isDisposed()) return;
                    if (myLocation.getLocationId() == null) return;
                    WeatherRequest request = createLoadRequest();
                    myAutoUpdater.setRequest(request);
                    updateData();
                    Dispatcher.getInstance().mainThreadController.post(new Runnable() {
                        @Override
                        public void run() {
                            reload(false);
                        }
                    });
                    // onChange fires right after the cached data is re-read, before the posted
                    // reload has run.
                    ChangeEvent e = new ChangeEvent("change", new Object());
                    onChange.dispatch(e);
                }
            });
        }
    };

    /**
     * Registers listeners on the weather manager singleton. Each instance must be disposed, or
     * those listeners stay registered.
     */
    public MetarCurrentWeather(Location location) {
        myLocation = location;
        myWeather = new Weather();
        myWeatherLink = new WeatherLink();
        myAutoUpdater = new WeatherUpdater(location);
        // For a location named "Home" the updater is named "current/Home".
        myAutoUpdater.name = "current/" + myLocation.name;
        WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
        WeatherManager.geti().onWeatherReceived.add(onWeatherChange);
        WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
        onChange = new ChangeNotifier();
        onNewTask = new ChangeNotifier();
    }

    /**
     * The listeners are removed at once. Disposing the updater and clearing the fields is posted
     * to the dispatcher thread, so runnables that were already queued can still see myLocation and
     * must check isDisposed.
     */
    public void dispose() {
        WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
        WeatherManager.geti().onWeatherReceived.remove(onWeatherChange);
        WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
        Dispatcher.getInstance().threadController.post(new Runnable() {
            @Override
            public void run() {
                myAutoUpdater.dispose();
                myAutoUpdater = null;
                myLocation = null;
            }
        });
    }

    /**
     * Rebuilds the load request and re-reads the cached data at once. The ICAO check runs later on
     * the main handler.
     */
    public void onLocationChange() {
        WeatherRequest request = createLoadRequest();
        myAutoUpdater.setRequest(request);
        updateData();

        // The resolved id is captured before posting, so the main-thread check uses the id that
        // was current at the time of the change.
        final String resolvedId = myLocation.getResolvedId();
        Dispatcher.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                handleIcaoChangeInMainThread(resolvedId);
            }
        });
    }

    /**
     * Requests are built from the location id, while incoming events are matched against the
     * resolved id (see getResolvedId).
     */
    public WeatherRequest createLoadRequest() {
        String id = myLocation.getLocationId();
        return myLocation.getLocationManager().createCurrentLoadRequest(id);
    }

    /**
     * Returns created or already running load task
     */
    @Nullable
    @UiThread
    public WeatherLoadTask reload(boolean forceUpdate) {
        if (YoServer.geti() == null) {
            return null;
        }

        WeatherRequest request = createLoadRequest();
        request.setIgnoreLocalCache(true);
        request.setForceUpdate(forceUpdate);

        Log2.log(LOG_TAG, "reload: request.locationId=%s, forceUpdate=%b", request.locationId, forceUpdate);
        WeatherLoadTask task = WeatherManager.geti().findLoadTask(request.locationId, "current");

        // An existing "current" task for the same location id is returned as it is, so
        // reload(true) does not force a task that is already running unforced.
        if (task != null  ) {
            Log2.log(LOG_TAG, "reload: task already running");
            return task;
        } else {
            task = new WeatherLoadTask(request);
            // The suffix marks tasks started from here, to help when reading logs.
            task.setName(task.getName() + ", from MetarCurrentWeather.post()");

            task.setForce(request.getForceUpdate());
            task.start();

            return task;
        }
    }

    /**
     * The location's own provider id wins, and a null one falls back to the manager's global
     * provider.
     */
    public String getProviderId() {
        String providerId = myLocation.getCurrentProviderId();
        return providerId != null ? providerId : WeatherManager.geti().getCurrentProviderId();
    }

    /**
     * With debug JSON set, the manager is not read, and the link and provider id keep their last
     * values. Otherwise the node and its "provider" and "link" children are read while holding the
     * manager singleton's lock.
     */
    private void updateData() {
        JSONObject json = myDebugJson;
        if (json == null) {
            synchronized(WeatherManager.geti()) {
                String id = getResolvedId();
                json = WeatherManager.geti().getRequestNode(id, "current", false);
                JSONObject provider = JsonUtil.getJsonObject(json, "provider");
                myLastResponseProviderId = JsonUtil.getString(provider, "id");
                JSONObject link = JsonUtil.getJsonObject(json, "link");
                myWeatherLink.readJson(link);
            }
        }

        // The weather is reflected and applied on both the debug path and the manager path.
        myWeather.reflectJson(json);
        myWeather.apply();
    }

    /**
     * Setting null switches back to the manager's data in this same call.
     */
    public void setDebugJson(JSONObject json) {
        myDebugJson = json;
        updateData();
    }

    /**
     * Copies the station's "icao_id" from the cached node into the location info's server data and
     * applies it. This happens only when the stored value is null or differs, for example stored
     * null and cached "ABCD". It does nothing in test mode, after dispose, or when the node,
     * station, id or info is missing.
     */
    private void handleIcaoChangeInMainThread(String locationId) {
        if ((myLocation != null) && (!Log2.isTestMode)) {
            JSONObject jsonObject = WeatherManager.geti().getRequestNode(locationId, "current", false);
            if (jsonObject != null) {
                JSONObject stationJson = JsonUtil.getJsonObject(jsonObject, "station");
                if (stationJson == null) return;
                String icao = JsonUtil.getString(stationJson, "icao_id");
                if (icao == null) return;
                LocationInfo info = LocationInfoCollection.geti().get(locationId);
                if (info == null) {
                    Log2.error("checkIcaoChange(), myLocation.info missing");
                    return;
                }

                String icao2 = info.getServerInfo().getIcao();
                if (((icao2 == null) || (!icao2.equals(icao)))) {
                    info.getServerInfo().setIcao(icao);
                    info.apply();
                }
            }
        }
    }

    public Weather getWeather() {
        return myWeather;
    }

    public Date getUpdateTime() {
        return myWeather.updateTime.value;
    }

    /**
     * This is the id that listener events and cached nodes are matched on, as opposed to the
     * location id used for requests.
     */
    private String getResolvedId() {
        return myLocation.getResolvedId();
    }

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    /**
     * Provider id as reported by the weather server in the last response.
     */
    public String getDataProviderId() {
        return myLastResponseProviderId;
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

    @Override
    public String toString() {
        return myWeather.toString();
    }
}

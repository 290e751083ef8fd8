/*
 * Keeps the parsed forecast for one location as a list of WeatherPoint intervals, read from the
 * WeatherManager "forecast" node or from a debug JSON, plus an hour grid that maps each hour from
 * the first point's start to the index of the point covering it, so lookups by GMT time are a
 * single list access. WeatherManager listeners post their work to the location's thread. There, a
 * matching response re-runs updateData and fires onChange, and a matching new load task is relayed
 * through onNewTask. updateData clears all state, parses, builds the grid, then restarts the
 * expiration timer. WeatherPoint objects are pooled and reused on every parse, and dispose
 * unregisters the listeners.
 */
package yo.lib.model.location.weather;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.LoadError;
import rs.lib.json.JsonUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.TaskAdapter;
import rs.lib.task.TaskEvent;
import rs.lib.time.DateUtils;
import rs.lib.time.TimeRange;
import rs.lib.event.ChangeEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.StringUtils;
import rs.lib.util.Ticker;
import rs.lib.thread.Lifetime;

import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherManagerEvent;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;
import yo.lib.model.yodata.YoNumber;

public final class ForecastWeather {
    /**
     * 1260 * 40 = 50400 seconds, so data counts as expired 14 hours after its update time.
     */
    private static final long EXPIRATION_AGE_SEC = 1260 * 40;
    private static final String LOG_TAG = "ForecastWeather";
    public LoadError error;
    public JSONObject myDebugJson;
    public EventListener onLocationInfoReady = new EventListener() {
        @Override
        public void onEvent(Event event) {
        }
    };
    private Date myFinishTime;
    /**
     * Entry k holds the forecastPoints index of the point covering the k-th hour after the first
     * point's start hour; null until buildHourGrid runs on a non-empty list.
     */
    private List<Long> myHourGrid;
    private boolean myIsDisposed;
    private Location myLocation;
    private String myUserPageUrl;
    private Date myUpdateTime;
    private TimeRange myTimeRange;
    /**
     * Reads the task's ids right away, then posts the match check to the location's thread, so
     * getResolvedId is compared there.
     */
    private EventListener onLoadTaskLaunch = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (myIsDisposed) {
                return;
            }
            TaskEvent taskEvent = (TaskEvent)event;
            final WeatherLoadTask forecastTask = (WeatherLoadTask) taskEvent.getTask();
            final WeatherRequest r = forecastTask.getRequest();
            final String resolvedId = r.locationId;
            final String requestId = r.requestId;
            myLocation.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    TaskAdapter adapter = new TaskAdapter(forecastTask);
                    // A location with no resolved id never matches, whatever the task's id is.
                    boolean matches = getResolvedId() != null;
                    matches = matches && (StringUtils.isEqual(resolvedId, getResolvedId()) && requestId.equals("forecast"));
                    if (matches) {
                        NewTaskEvent e = new NewTaskEvent(adapter);
                        onNewTask.dispatch(e);
                    }
                }
            });
        }
    };
    private EventListener onWeatherReceived = new EventListener() {
        @Override
        public void onEvent(Event event) {
            WeatherManagerEvent e = (WeatherManagerEvent) event;
            final String locationId = e.getLocationId();
            final String requestId = e.getRequestId();
            // Events without both ids cannot be matched to this location, so they are ignored.
            if (locationId == null || requestId == null) return;
            Lifetime threadController = myLocation.getThreadController();
            if (threadController == null) {
                Log2.warn("threadController is null, skipped");
                return;
            }
            threadController.post(new Runnable() {
                @Override
                public void run() {
                    // posted before dispose, run after it: dropped
                    if (myIsDisposed) return;
                    String resolvedId = getResolvedId();

                    // A null resolvedId makes equals return false, so unresolved locations ignore
                    // every response.
                    boolean matches = locationId.equals(resolvedId) && requestId.equals("forecast");
                    if (matches) {
                        // Re-reads the manager's cached node before notifying, so listeners see
                        // the new points.
                        updateData();
                        ChangeEvent ce = new ChangeEvent("change", new Object());
                        onChange.dispatch(ce);
                    }
                }
            });
        }
    };
    /**
     * On a provider change, rebuilds the updater's request, re-parses the cached data, schedules a
     * fresh reload and notifies, all for locations that have an id.
     */
    private EventListener onGlobalProviderChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Lifetime threadController = myLocation.getThreadController();
            if (threadController == null) {
                Log2.warn("threadController is null, skipped");
                return;
            }
            threadController.post(new Runnable() {
                @Override
                public void run() {
                    // posted before dispose, run after it: dropped
                    if (myIsDisposed) return;
                    if (myLocation.getLocationId() == null) return;
                    myAutoUpdater.setRequest(createLoadRequest());
                    updateData();
                    // reload is marked @UiThread, so it is posted to the main thread instead of
                    // being run on the location's thread.
                    AppContext.getInstance().mainThreadController.post(new Runnable() {
                        @Override
                        public void run() {
                            reload(false);
                        }
                    });
                    // Heard on the location's thread, as the other changes are.
                    ChangeEvent ce = new ChangeEvent("change", new Object());
                    onChange.dispatch(ce);
                }
            });
        }
    };
    /**
     * Fires once, when the timer armed by updateExpired runs out, and marks the data expired.
     */
    private EventListener tickExpired = new EventListener() {
        @Override
        public void onEvent(Event event) {
            setExpired(true);
        }
    };
    private String myLastResponseProviderId;
    /**
     * Number of pooled points handed out during the current parse; updateData resets it to 0 so
     * that parsing reuses the pool from its start.
     */
    public int myForecastPointCacheTail = 0;
    public ArrayList<WeatherPoint> forecastPoints;
    /**
     * Pool of WeatherPoint objects reused by requestForecastPoint; in this class it only grows
     * while the object is live.
     */
    public ArrayList<WeatherPoint> myForecastPointCache;
    private Object myData = null;
    private WeatherUpdater myAutoUpdater;
    private boolean myIsAutoUpdate = false;
    private boolean myIsExpired = false;
    private Ticker myExpirationTimer;
    private WeatherLink myWeatherLink;
    public ChangeNotifier onChange;
    public ChangeNotifier onNewTask;
    /**
     * Shared scratch value for findTemperatureForGmt; each call overwrites it, so the result is
     * read out as a float before returning.
     */
    private YoNumber myTempYoNumber = new YoNumber();

    public ForecastWeather(Location location) {
        myLocation = location;
        forecastPoints = new ArrayList<WeatherPoint>();
        myForecastPointCache = new ArrayList<WeatherPoint>();
        myAutoUpdater = new WeatherUpdater(location);
        myAutoUpdater.name = "forecast/" + myLocation.name;
        myWeatherLink = new WeatherLink();

        // Each listener added here is removed in dispose; until then the manager holds references
        // to this object.
        WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
        WeatherManager.geti().onWeatherReceived.add(onWeatherReceived);
        WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);

        // Created idle; updateExpired sets its delay and repeat count and starts it.
        myExpirationTimer = new Ticker(1000, 1);
        myExpirationTimer.onTick.add(tickExpired);
        onChange = new ChangeNotifier();
        onNewTask = new ChangeNotifier();
    }

    public void dispose() {
        // Set first so runnables already posted to the location's thread see it and drop out.
        myIsDisposed = true;

        WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
        WeatherManager.geti().onWeatherReceived.remove(onWeatherReceived);
        WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);

        myExpirationTimer.onTick.remove(tickExpired);
        myExpirationTimer.stop();
        myExpirationTimer = null;
        forecastPoints = null;
        myForecastPointCache = null;

        // The updater is disposed on the main thread, the same thread setAutoUpdate runs it on.
        AppContext.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                myAutoUpdater.dispose();
                myAutoUpdater = null;
            }
        });
    }

    /**
     * Rebuilds the updater's request for the new location id and re-parses cached data, without
     * dispatching onChange itself.
     */
    public void onLocationChange() {
        myAutoUpdater.setRequest(createLoadRequest());
        updateData();
    }

    @UiThread
    @Nullable
    public WeatherLoadTask reload(boolean forceUpdate) {
        // Returns null when there is no YoServer. Otherwise it returns a forecast task already
        // running for the resolved id, or a new task that ignores the local cache. An existing
        // task keeps its own force flag.
        WeatherLoadTask task;
        if (YoServer.geti() == null) {
            task = null;
        } else {
            WeatherRequest request = createLoadRequest();
            request.setIgnoreLocalCache(true);
            request.setForceUpdate(forceUpdate);
            Log2.log(LOG_TAG, "reload: request.locationId=%s, forceUpdate=%b", request.locationId, forceUpdate);
            task = WeatherManager.geti().findLoadTask(getResolvedId(), "forecast");
            if (task != null) {
                Log2.log(LOG_TAG, "reload: task already running");

            } else {
                task = new WeatherLoadTask(request);
                task.setForce(request.getForceUpdate());
                task.start();
            }
        }
        return task;
    }

    /**
     * Uses the location's raw id, not its resolved id, to build the request through the location
     * manager.
     */
    public WeatherRequest createLoadRequest () {
        String locationId = myLocation.getLocationId();
        return myLocation.getLocationManager().createForecastLoadRequest(locationId);
    }

    /**
     * Example: update time 2 h ago gives diffSec 7200, timerSec 50400 - 7200 = 43200, and a delay
     * of 43 201 000 ms, so the tick lands one second after the 14 h age. Data over 14 h old gives
     * a negative timerMs and is marked expired at once. A future update time (diffSec < 0) arms no
     * timer and leaves the data not expired.
     */
    private void updateExpired() {
        // Clears the flag first, which fires onChange if the old data was expired.
        setExpired(false);
        myExpirationTimer.stop();
        Date ut = getUpdateTime();

        if (ut != null) {
            long diffSec = (long)(((DateUtils.getNow()).getTime() - ut.getTime()) / 1000f);
            if (diffSec >= 0) {
                long timerSec = EXPIRATION_AGE_SEC - diffSec;
                long timerMs = timerSec * 1000;
                if (timerMs < 0) {
                    setExpired(true);
                } else {
                    myExpirationTimer.setDelay(timerMs + 1000);
                    myExpirationTimer.setRepeatCount(1);
                    myExpirationTimer.start();
                }
            }
        }
    }

    public void setExpired (boolean value) {
        // Dispatches only on an actual change, so repeated calls with the same value fire nothing.
        if (myIsExpired != value) {
            myIsExpired = value;
            ChangeEvent e = new ChangeEvent("change", new Object());
            onChange.dispatch(e);
        }
    }

    public boolean isExpired () {
        return myIsExpired;
    }

    private void updateData() {
        // Everything is cleared before reading, so with no resolved id or no node the object
        // reports no points and no time range.
        myData = null;
        error = null;
        myHourGrid = null;
        myTimeRange = null;
        myFinishTime = null;
        forecastPoints = new ArrayList<WeatherPoint>();
        myForecastPointCacheTail = 0;

        if (getResolvedId() == null) {

            return;
        }

        JSONObject n;
        // A debug JSON, when set, replaces the manager's data completely.
        if (myDebugJson != null) {
            n = myDebugJson;
            readForecastNode(n);
        } else {
            // The node is fetched and parsed while holding the WeatherManager monitor, so any code
            // that synchronizes on the manager waits for the parse.
            synchronized (WeatherManager.geti()) {
                n = WeatherManager.geti().getRequestNode(getResolvedId(), "forecast", false);
                if (n != null) {
                    readForecastNode(n);
                }
            }
        }
        if (n == null) {
            return;
        }

        // The grid and the timer are updated only when a node existed; a node with an error but no
        // intervals leaves the grid null.
        buildHourGrid();
        updateExpired();
    }

    /**
     * Reads error, provider, link and update time, then turns each interval into a point. Each
     * point ends where the next kept point starts and is linked to it with setNext. Intervals
     * marked "unknown" are skipped, so the previous point stretches over the gap: points at 00:00
     * and 06:00 around an unknown at 03:00 make the first one run 00:00–06:00.
     */
    private void readForecastNode(JSONObject n) {
        WeatherPoint myPrevForecastPoint = null;
        JSONObject error = JsonUtil.getJsonObject(n, "error", false);
        if (error != null) {
            String id = JsonUtil.getString(error, "id");
            String message = JsonUtil.getString(error, "message");
            this.error = new LoadError(id, message);
        }

        JSONObject provider = JsonUtil.getJsonObject(n, "provider");
        myLastResponseProviderId = JsonUtil.getString(provider, "id");

        JSONObject linkJson = JsonUtil.getJsonObject(n, "link");
        myWeatherLink.readJson(linkJson);

        JSONObject link = JsonUtil.getJsonObject(n, "link");
        myUserPageUrl = JsonUtil.getString(link, "url");
        JSONObject updateTimeNode = JsonUtil.getJsonObject(n, "updateTime");
        String updateTimeString = JsonUtil.getString(updateTimeNode, "value");
        myUpdateTime = DateUtils.parseDate(updateTimeString);

        JSONObject intervals = JsonUtil.getJsonObject(n, "intervals", false);
        JSONArray nodes = JsonUtil.getJsonArray(intervals, "interval", false);
        if (nodes == null) {
            return;
        }
        boolean isFirstPoint = true;
        long startTime = System.currentTimeMillis();
        int forecastPointCount = nodes.length();
        JSONObject last = null;
        for (int i = 0; i < forecastPointCount; i++) {
            JSONObject interval;

            try {
                interval = (JSONObject) nodes.get(i);
            } catch (JSONException e) {
                Log2.error(e);
                // A non-object entry stops the loop, keeping the points read before it.
                break;
            }
            // Tracks the last entry, even an unknown one, because its "finish" becomes the last
            // point's end.
            last = interval;
            String unknown = JsonUtil.getString(interval, "unknown");
            if (unknown != null) {
                // ignore gaps
                continue;
            }
            WeatherPoint fp = requestForecastPointFromNode(interval);
            if (myPrevForecastPoint != null) {
                myPrevForecastPoint.setEnd(DateUtils.copyDate(fp.getStart()));
                myPrevForecastPoint.setNext(fp);
                if (isFirstPoint) {
                    isFirstPoint = false;
                }
            }
            forecastPoints.add(fp);
            myPrevForecastPoint = fp;
        }

        if (Log2.isVerbose) {
        }

        if (last != null) {
            myPrevForecastPoint.setEnd(DateUtils.parseDate(JsonUtil.getString(last, "finish")));
            WeatherPoint firstPoint = forecastPoints.get(0);
            // Without a start or an end no time range is set, so every index lookup returns -1.
            if (firstPoint.getStart() == null || myPrevForecastPoint.getEnd() == null) {
                Log2.severe("ForecastWeather.updateData(), start or end time is missing");
                return;
            }
            myTimeRange = new TimeRange(DateUtils.copyDate(firstPoint.getStart()), DateUtils.copyDate(myPrevForecastPoint.getEnd()));
            // The overall finish comes from the intervals node itself, not from the last interval.
            myFinishTime = DateUtils.parseDate(JsonUtil.getString(intervals, "finish"));
        }
    }

    /**
     * For each point, appends its index once per hour between its start and end hour indexes.
     * Example: point 0 covers 00:00–03:00 and point 1 covers 03:00–04:00, giving [0, 0, 0, 1].
     * More than 500 points throw.
     */
    private void buildHourGrid() {
        int forecastPointCount = forecastPoints.size();
        if (forecastPointCount == 0) {
            return;
        }
        myHourGrid = new ArrayList();
        long rootIndex = DateUtils.hourIndex(forecastPoints.get(0).getStart());
        if (forecastPointCount > 500 || forecastPointCount < 0) {
            throw new RuntimeException("forecastPointCount is too big, value=" + forecastPointCount);
        }
        for (int i = 0; i < forecastPointCount; i++) {
            WeatherPoint fp = forecastPoints.get(i);
            Date from = fp.getStart();
            if (Log2.isDebug) {
                if (from.getYear() == 1970) {
                    throw new RuntimeException("unexpected year, from=" + from + ", location=" + myLocation.getLocationId() + ", name=" + myLocation.getInfo().getName() + ", from text=" + fp.getStartText());
                }
            }
            Date to = fp.getEnd();
            // An inverted interval stops the build, leaving the grid with the hours added so far.
            if (from.getTime() > to.getTime()) {
                Log2.severe("forecast interval, from > to");
                return;
            }
            long index = DateUtils.hourIndex(from);

            long indexTo = DateUtils.hourIndex(to);

            long nhours = indexTo - index;

            long offset = index - rootIndex;

            // Only logged; the point is still appended at the current grid end.
            if (offset != myHourGrid.size()) {
                Log2.severe("ForecastWeather.buildHourGrid(), index mismatched, expectedIndex=" + offset + ", grid.length=" + myHourGrid.size());
            }

            // A point spanning over 100 hours adds no grid entries; debug builds throw instead.
            if (nhours > 100) {
                if (Log2.isDebug) {
                    throw new RuntimeException("nhours is too big, value=" + nhours + ", from=" + from + ", from.text=" + fp.getStartText() + ", parsed=" + DateUtils.parseDate(fp.getStartText())  + ", to=" + to + ", location=" + myLocation.getLocationId() + ", name=" + myLocation.getInfo().getName());
                }
                continue;
            }
            pushPointIndexToHourGrid(nhours, i);
        }
    }

    private void pushPointIndexToHourGrid(long nhours, long i) {
        for (int j = 0; j < nhours; j++) {
            myHourGrid.add(i);
        }
    }

    /**
     * Returns null when no grid was built or the time falls outside it.
     */
    public WeatherPoint findForecastPointForGmt(Date time) {
        WeatherPoint myPrevForecastPoint = null;
        if (myHourGrid != null) {
            int pointIndex = findForecastPointIndexForGmt(time);
            if (pointIndex != -1) {
                myPrevForecastPoint = forecastPoints.get(pointIndex);}
        }
        return myPrevForecastPoint;
    }

    public WeatherPoint findForecastPointForGmtMs(long gmt) {
        int pointIndex = findForecastPointIndexForGmtMs(gmt);
        WeatherPoint myPrevForecastPoint = null;
        if (pointIndex == -1) {
            myPrevForecastPoint = null;
        } else {
            myPrevForecastPoint = forecastPoints.get(pointIndex);
        }
        return myPrevForecastPoint;
    }

    /**
     * Returns NaN when no point covers the date. Otherwise it starts from the point's temperature
     * and, when a next point exists, interpolates toward it by the fraction of the interval
     * elapsed. Example: at 01:00 inside 00:00–03:00 the fraction passed is 1/3. The last point is
     * not interpolated.
     */
    public float findTemperatureForGmt(Date date) {
        WeatherPoint fp = findForecastPointForGmt(date);
        if (fp == null) {
            return Float.NaN;
        }
        Weather w = fp.getWeather();
        YoNumber temp = myTempYoNumber;
        temp.setValue(w.temperature.getValue());
        if (fp.getNext() != null) {
            float normalizedTime = (float) (date.getTime() - fp.getStart().getTime()) / (fp.getEnd().getTime() - fp.getStart().getTime());
            temp.interpolate(fp.getNext().getWeather().temperature, normalizedTime);
        }
        return temp.value;
    }

    public Weather findWeatherForGmt(Date date) {
        WeatherPoint fp = findForecastPointForGmt(date);
        return fp == null ? null : fp.getWeather();
    }

    public int findForecastPointIndexForGmt(Date gmt) {
        return gmt == null ? -1 : findForecastPointIndexForGmtMs(gmt.getTime());
    }

    /**
     * Counts whole hours from the time range start, floored. Example: 90 minutes after the start
     * gives offset 1 and returns grid[1]; before the start, or past the grid end, gives -1.
     */
    public int findForecastPointIndexForGmtMs(long gmt) {
        if (myTimeRange == null) {
            return -1;
        }
        int offset = (int)Math.floor((gmt - this.myTimeRange.start.getTime()) / 1000f / 60 / 60);
        return offset < 0 || offset > myHourGrid.size() - 1 ? -1 : myHourGrid.get (offset).intValue() ;
    }

	public Object getData() {
		return myData;
	}

    public boolean have () {
        return forecastPoints.size() != 0;
    }


    public Date getUpdateTime() {
        return myUpdateTime;
    }

    public String getProviderId() {
        // A provider set on the location wins; otherwise the manager's default is used.
        String providerId = myLocation.getForecastProviderId();
        if (providerId == null) {
            providerId = WeatherManager.geti().getForecastProviderId();
        }
        return providerId;
    }
    /**
     * Throws when "start" is missing or parses to the year 1970. A precipitation amount sets the
     * rate, and derives the intensity only when the JSON gave none; apply runs last, after all
     * fields are set.
     */
    private WeatherPoint requestForecastPointFromNode(JSONObject node) {
        WeatherPoint result = requestForecastPoint();
        String from = JsonUtil.getString(node, "start");
        if (from == null) {
            throw new RuntimeException("start missing, n...\n" + JsonUtil.toText(node));
        }
        result.setStartText(from);
        result.setStart(DateUtils.parseDate(from));
        if (result.getStart().getYear() == 1970) {
            throw new RuntimeException("parseIsoDateAndTime() produced 1970 year");
        }
        result.getWeather().reflectJson(node);
        JSONObject precipitationNode = JsonUtil.getJsonObject(node, "sky/precipitation", false);
        if (precipitationNode != null) {
            Precipitation precipitation = result.getWeather().sky.precipitation;
            JSONObject amountNode = JsonUtil.getJsonObject(precipitationNode, "amount");
            if (amountNode != null && JsonUtil.getString(amountNode, "value") != null) {
                float rate = JsonUtil.getFloat(amountNode, "value");
                if (!Float.isNaN(rate)) {
                    if (precipitation.intensity == null) {
                        precipitation.intensity = WeatherUtil.mapRainRateToIntensity(rate);
                    }
                    precipitation.rate = rate;
                }
            }
        }

        result.getWeather().apply();

        return result;
    }

    private WeatherPoint requestForecastPoint() {
        WeatherPoint p;
        // Reuses a pooled point and clears its next link, since the old chain would otherwise
        // survive into the new list.
        if (myForecastPointCacheTail < myForecastPointCache.size()) {
            p = myForecastPointCache.get(myForecastPointCacheTail);
            p.setNext(null);
        }
        else {
            p = new WeatherPoint();
            myForecastPointCache.add(p);
        }
        myForecastPointCacheTail++;
        return p;
    }

    public String getUserPageUrl() {
        return myUserPageUrl;
    }

    public TimeRange getTimeRangeGmt() {
        return myTimeRange;
    }

    public Date getFinishTime() {
        return myFinishTime;
    }

    private String getResolvedId () {
        return myLocation.getResolvedId();
    }

    public void setAutoUpdate (final boolean value) {
        // No-op when the value is unchanged. The updater runs on the main thread and is skipped if
        // dispose has already cleared it.
        if (myIsAutoUpdate == value) return;
        myIsAutoUpdate = value;
        AppContext.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                WeatherUpdater updater = myAutoUpdater;
                if (updater != null) {
                    updater.run(value);
                }
            }
        });
    }

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    /**
     * Re-parses at once and dispatches no onChange; passing null returns to the manager's data.
     */
    public void setDebugJson(JSONObject data) {
        myDebugJson = data;
        updateData();
    }

    public boolean isDebugJson() {
        return myDebugJson != null;
    }


    /**
     * provider id that sent the last response
     */
    public String getDataProviderId() {
        return myLastResponseProviderId;
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < forecastPoints.size(); i++) {
            WeatherPoint wp = forecastPoints.get(i);
            sb.append(i + "  " + wp.toStringShallow() + "\n\n");
        }
        return sb.toString();
    }
}

/*
 * Keeps one weather request refreshed on the main thread. A one-second Ticker, connectivity and
 * screen-on broadcasts, internet-lock changes, request changes and transient location changes all
 * lead into validate(). validate() then waits, joins a load task already running in
 * WeatherManager, or starts a new WeatherLoadTask. When a task finishes, the error id in the
 * cached request node updates the retry counter and error category. The next validate() then
 * schedules a reload at the download time plus either a retry interval or a delay derived from the
 * cache age. Nothing happens until run(true), and run(false) or dispose() remove the
 * registrations.
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.MainThread;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.net.InternetAccessLock;
import rs.lib.task.TaskEvent;
import rs.lib.thread.Lifetime;
import rs.lib.thread.LifetimeFactory;
import rs.lib.time.DateUtils;
import rs.lib.util.StringUtils;
import rs.lib.util.Ticker;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;

public class WeatherUpdater {
	/**
	 * Retry delays in seconds, used when the cached error is an UnknownHostException.
	 */
	private static int[] LAN_RETRY_INTERVALS = {1, 1, 5, 10, 20, 60, 5 * 60};
	/**
	 * Default retry delays in seconds for every other error, replaceable through
	 * setServerRetryIntervals().
	 */
	private static int[] DEFAULT_SERVER_RETRY_INTERVALS = {5, 10, 1 * 60, 5 * 60, 15 * 60, 30 * 60};
	/**
	 * Longer retry tables in seconds, exposed publicly; this class never selects them itself.
	 */
	public static int[] LONG_CURRENT_RETRY_INTERVALS = {5 * 60, 10 * 60, 15 * 60, 30 * 60};
	public static int[] LONG_FORECAST_RETRY_INTERVALS = {10 * 60, 20 * 60, 40 * 60};
	/**
	 * Error categories: NO means no error id, LAN means UnknownHostException, and UNKNOWN covers
	 * any other id.
	 */
	private static int ERROR_SOURCE_NO = -1;
	private static int ERROR_SOURCE_UNKNOWN = 0;
	private static int ERROR_SOURCE_LAN = 1;
	public String name;
	public boolean noCache = false;
	public boolean background = false;
	/**
	 * debugInitTime and debugRequestsCount feed only the message built when starting a task runs
	 * out of memory.
	 */
	private long debugInitTime = 0;
	private long debugRequestsCount = 0;

	private Location myLocation;
	private boolean myIsRunning = false;
	private WeatherRequest myRequest;
	private Ticker myTimer;
	private WeatherLoadTask myWeatherTask;
	/**
	 * When the error category changes, myRetryCount is reset so each category walks its own
	 * interval table from the start.
	 */
	private int myLastErrorSource = ERROR_SOURCE_NO;
	/**
	 * Number of consecutive failed loads in the current error category; success, a changed request
	 * target or a reconnect sets it back to 0.
	 */
	private int myRetryCount = 0;
	private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;
	private boolean myIsConnected = false;
	private boolean myIsConnectionDetectionSupported = true;
	private Lifetime myThreadController = LifetimeFactory.get();
	private boolean myIgnoreTransientLocations = false;

	/**
	 * Fails fast if LifetimeFactory gave no Lifetime; the location is kept for transient checks
	 * and listener removal.
	 */
	public WeatherUpdater(Location location) {
		if (myThreadController == null) {
			throw new RuntimeException("threadController is null");
		}
		debugInitTime = System.currentTimeMillis();
		myLocation = location;
	}

	@MainThread
	public void dispose() {
		run(false);
		if (myIgnoreTransientLocations) {
			myLocation.onChange.remove(onLocationChange);
		}
		myLocation = null;
		myThreadController = null;
		if (Log2.debug) Log2.log("WeatherUpdater.dispose(), name=" + name);
		if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
			throw new RuntimeException("not a main thread");
		}
	}

	/**
	 * Idempotent: repeating the current state returns early, so run(false) before any run(true)
	 * never touches the still-null timer.
	 */
	public void run(boolean b) {
		if (Log2.debug) Log2.log("WeatherUpdater.validate(), run(), b=" + b + ", name=" + name);
		Context context = Dispatcher.getInstance().getContext();
		if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
			throw new RuntimeException("not a main thread");
		}
		if (myIsRunning == b) return;
		myIsRunning = b;
		if (!b) {
			myTimer.stop();
			myTimer.onTick.remove(tick);
			context.unregisterReceiver(myBroadcastReceived);
			InternetAccessLock.changeDispatcher.remove(onInternetAccessLockChange);
			return;
		}

		// The Ticker is created once and reused across stop and start cycles.
		if (myTimer == null) {
			myTimer = new Ticker(1000);
			myTimer.name = "WeatherUpdater/" + name;
		}

		myTimer.onTick.add(tick);
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(myBroadcastReceived, filter);
		InternetAccessLock.changeDispatcher.add(onInternetAccessLockChange);
		// Validates at once so starting does not wait for the first tick.
		validate();
	}

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (Log2.debug) Log2.log("WeatherUpdater.tick(), name=" + name);
			validate();
		}
	};

	/**
	 * Validates current status of the weather updater. Decides which commands to take.
	 */
	private void validate() {
		if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
			throw new RuntimeException("not a main thread");
		}
		if (Log2.debug) Log2.log("WeatherUpdater.validate(), name=" + name + ", running=" + myIsRunning + ", name=" + name + ", connected="
				+ Dispatcher.getInstance().isConnected() + ", myWeatherTask=" + myWeatherTask);
		if (!myIsRunning) {
			if (Log2.debug) Log2.log("skip a");
			return;
		}
		if (myIgnoreTransientLocations && myLocation.isTransient()) {
			Log2.log("WeatherUpdate.validate() skipped because location is transient, myRequest...\n" + myRequest);
			return;
		}
		myIsConnected = Dispatcher.getInstance().isConnected();

		// With detection turned off, the connection is always assumed to be up.
		if (!myIsConnectionDetectionSupported) {
			myIsConnected = true;
		}

		if (!myIsConnected) {
			if (Log2.debug) Log2.log("skip b");
			return;
		}

		if (InternetAccessLock.isLocked()) {
			// silently ignore
			return;
		}

		if (myRequest == null) {
			if (Log2.debug) Log2.log("skip c");
			return;
		}

		// Stopped before deciding; only the final branch restarts it, because every other path
		// either waits on a task or starts one.
		myTimer.stop();

		if (myWeatherTask != null) {
			if (Log2.debug) Log2.log("skip d");
			return;
		}
		
		String locationId = myRequest.locationId;
		String requestId = myRequest.requestId;

		// Joining an existing load for the same location and request avoids a duplicate download;
		// its finish still reaches onWeatherTaskFinish.
		WeatherLoadTask task = WeatherManager.geti().findLoadTask(locationId, requestId);
		if (task != null) {
			task.onFinishSignal.add(onWeatherTaskFinish);
			myWeatherTask = task;
			if (Log2.debug) Log2.log("skip e");
			return;
		}

		Date updateTime = null;
		JSONObject node = WeatherManager.geti().getRequestNode(locationId, requestId, false);
		if (node != null) {
			long cacheAgeSec = RequestNodeAccess.getHttpCacheAgeSec(node);
			String providerId = JsonUtil.getString(node, "providerId");
			String stationId = JsonUtil.getString(node, "stationId");
			// A cached node from a different provider or station does not describe this request,
			// so it is reloaded at once.
			if (!StringUtils.equal(providerId, myRequest.providerId) || !StringUtils.equal(stationId, myRequest.stationId)) {
				//the request scenario changed, fetch new weather
				sendRequest();
				return;
			}
			Date downloadTime = RequestNodeAccess.parseDownloadTimeGmt(node);

			if (downloadTime == null) {
				// Without a download time, the cached result is treated as due at once.
				downloadTime = new Date(0); //replacement
				Log2.severe("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
				log("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
			}

			JSONObject error = JsonUtil.getJsonObject(node, "error");

			if (error != null) {
				Log2.log("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + JsonUtil.toText(error));
				String errorId = JsonUtil.getString(error, "id");
				// A new error category restarts the retry sequence even if earlier failures were
				// counted.
				int errorSource = findErrorSource(errorId);
				if (myLastErrorSource != errorSource) {
					myRetryCount = 0;
					myLastErrorSource = errorSource;
				}
				int[] intervals = myServerRetryIntervals;
				if (errorSource == ERROR_SOURCE_LAN) {
					intervals = LAN_RETRY_INTERVALS;
				}
				long intervalSec;
				// Counts 0 and 1 both use intervals[0], and count n uses intervals[n-1], capped at
				// the last entry. For LAN errors, a count of 3 gives 5 s and a count of 10 gives
				// index 6, which is 300 s.
				if (myRetryCount == 0) {
					intervalSec = intervals[0];
				}
				else {
					int index = myRetryCount - 1;
					if (index > intervals.length - 1) {
						index = intervals.length - 1;
					}
					intervalSec = intervals[index];
				}
				Log2.log("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + intervalSec + ", name=" + name);
				updateTime = DateUtils.copyDate(downloadTime);
				updateTime.setTime(updateTime.getTime() + intervalSec * 1000);
			}
			else {
				// Without an error, the next load is due after a delay that RequestNodeAccess
				// computes from the cache age.
				long delaySec = RequestNodeAccess.getUpdateDelaySec(cacheAgeSec);
				updateTime = DateUtils.copyDate(downloadTime);
				updateTime.setTime(updateTime.getTime() + delaySec * 1000);
			}
		}

		// No cached node at all means there is nothing to wait for, so it loads now.
		if (updateTime == null) {
			if (Log2.debug) Log2.log("WeatherUpdater.validate(), nextUpdateTime is null");
			sendRequest();
			return;
		}

		long currentTime = DateUtils.getNow().getTime();
		// Example: with a download time of 1,000,000 ms, a 5 s interval and a current time of
		// 1,003,000 ms, delay is 2000 ms and the timer is armed.
		long delay = updateTime.getTime() - currentTime;
		if (delay <= 0) {
			sendRequest();
			return;
		}

		// When the timer fires, tick runs validate() again, which recomputes the schedule from the
		// latest cache node.
		myTimer.setDelay(delay);
		myTimer.start();
	}

	/**
	 * Writes the noCache and background flags into the shared request object itself, then starts a
	 * forced load; the finish listener is attached before start().
	 */
	private void sendRequest() {
		if (Log2.debug) Log2.log("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
		log("sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
		debugRequestsCount++;
		myRequest.setNoCache(noCache);
		myRequest.background = background;

		WeatherLoadTask task = new WeatherLoadTask(myRequest);
		task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
		task.setForce(true);
		myWeatherTask = task;
		task.onFinishSignal.add(onWeatherTaskFinish);
		try {
			task.start();
		}
		catch (OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, requestCount=" + debugRequestsCount + ", lifeTime=" + (System.currentTimeMillis() - debugInitTime) / (1000.0 * 60 * 60) + " hours\ncaused by " + StringUtils.stackTraceToString(e));
		}

	}

	/**
	 * Clears myWeatherTask first so validate() can schedule again. A cancelled task revalidates
	 * without touching the retry counters.
	 */
	private EventListener onWeatherTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTask();

			if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
				throw new RuntimeException("not in main thread, task.name=" + task.getName());
			}

			task.onFinishSignal.remove(this);
			myWeatherTask = null;
			if (task.isCancelled()) {
				validate();
				return;
			}

			JSONObject node = WeatherManager.geti().getRequestNode(task.getRequest().locationId, task.getRequest().requestId, false);
			String errorId = null;
			if (node != null) {
				JSONObject error = JsonUtil.getJsonObject(node, "error");
				errorId = JsonUtil.getString(error, "id");
			}
			else {
				Log2.severe("onWeatherUpdate, cache node missing");
				log("onWeatherUpdate, cache node missing");
			}

			int errorSource = findErrorSource(errorId);

			// A failure increments after any category reset, so the first failure in a new
			// category gives a count of 1, which selects intervals[0].
			if (errorId == null) {
				myRetryCount = 0;
				myLastErrorSource = ERROR_SOURCE_NO;
			}
			else {
				if (myLastErrorSource != errorSource) {
					myLastErrorSource = errorSource;
					myRetryCount = 0;
				}
				myRetryCount++;
			}
			validate();
		}
	};

	/**
	 * Only an exact UnknownHostException id counts as a LAN error; a null id means success.
	 */
	private int findErrorSource(String errorId) {
		if (errorId == null) {
			return ERROR_SOURCE_NO;
		}
		else if (StringUtils.equal(errorId, "java.net.UnknownHostException")) {
			return ERROR_SOURCE_LAN;
		}
		return ERROR_SOURCE_UNKNOWN;
	}

	/**
	 * Applied on the main thread. The counter resets when location, provider or station differ,
	 * but a changed requestId alone keeps it.
	 */
	public void setRequest(final WeatherRequest request) {
		Dispatcher.getInstance().mainThread.execute(new Runnable() {
			@Override
			public void run() {
				if (myRequest == null || !StringUtils.equal(myRequest.locationId, request.locationId) || !StringUtils.equal(myRequest.providerId, request.providerId) || !StringUtils.equal(myRequest.stationId, request.stationId)) {
					myRetryCount = 0;
				}
				myRequest = request;
				validate();
			}
		});

	}

	/**
	 * The array is stored as given and takes effect at the next validate().
	 */
	public void setServerRetryIntervals(int[] v) {
		myServerRetryIntervals = v;
	}

	/**
	 * Screen-on triggers a plain revalidation, and connectivity broadcasts go through
	 * onConnectivityAction.
	 */
	private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				if (Log2.debug) Log2.log("WeatherUpdater, onScreenOn()");
				validate();
			}
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				onConnectivityAction(context);
			}
		}
	};

	/**
	 * With detection turned off, every connectivity broadcast resets the counter and revalidates.
	 * Otherwise only a real change in connection state acts, and a reconnect resets the counter.
	 */
	private void onConnectivityAction(Context context) {
		if (!myIsConnectionDetectionSupported) {
			myRetryCount = 0;
			validate();
			return;
		}
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		boolean connected = activeNetwork != null && activeNetwork.isConnected();
		if (myIsConnected == connected) {
			return;
		}

		if (Log2.debug) Log2.log("WeatherUpdater.onConnectivityAction(), connected=" + connected + ", name=" + name + ", activeNetwork=" + activeNetwork
				+ ", extraInfo=" + (activeNetwork != null ? activeNetwork.getExtraInfo() : null));
		myIsConnected = connected;

		if (connected) {
			myRetryCount = 0;
		}

		validate();
	}

	private EventListener onInternetAccessLockChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			validate();
		}
	};

	private void log(String message) {
	}

	/**
	 * Updates the cached connection state but does not call validate(), so it only takes effect at
	 * the next trigger.
	 */
	public void setConnectionDetectionSupported(boolean v) {
		if (myIsConnectionDetectionSupported == v) return;
		myIsConnectionDetectionSupported = v;
		if (v) {
			myIsConnected = Dispatcher.getInstance().isConnected();
		}
		else {
			myIsConnected = true;
		}
	}

	/**
	 * Adds or removes the location listener to match the flag; dispose() relies on this flag to
	 * know whether to remove it.
	 */
	public void setIgnoreTransientLocations(boolean v) {
		if (myIgnoreTransientLocations == v) return;
		myIgnoreTransientLocations = v;
		if (!v) {
			myLocation.onChange.remove(onLocationChange);
		}
		else {
			myLocation.onChange.add(onLocationChange);
		}
	}

	/**
	 * Only deltas flagged transient post a deferred validate(), which itself returns early while
	 * the location still reports transient.
	 */
	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			DataEvent event = (DataEvent)e;
			LocationDelta delta = (LocationDelta)event.data;
			if (delta.transientLocation) {
				Dispatcher.getInstance().mainThread.post(new Runnable() {
					@Override
					public void run() {
						validate();
					}
				});
			}
		}
	};
}

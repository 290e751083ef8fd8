/*
 * Loads one weather request as JSON on the main thread. When started, it first asks WeatherManager
 * for a running load of the same location and request. If one exists, this task follows it,
 * mirroring its progress and finish; otherwise it builds the URL, registers itself and runs a
 * JsonLoadTask. Slave failure, cancellation or an "error" node in the response ends the task
 * through errorFinish. doFinish stops the optional timeout and reports to WeatherManager unless
 * the task was a follower.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.LoadError;
import rs.lib.Log2;
import rs.lib.KeyValueMap;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.StringUtils;
import rs.lib.util.Ticker;

import yo.lib.model.server.YoServer;

public class WeatherLoadTask extends Task2 {
	private WeatherRequest myRequest;
	/**
	 * Either a JsonLoadTask or another WeatherLoadTask; getJson reads the result through it.
	 */
	private Task2 mySlaveTask;
	private String myUrl;
	private boolean myIsForce = false;
	private Ticker myTimeoutTimer;
	/**
	 * Zero means no timeout timer is started.
	 */
	private long myTimeoutMs;
	
	public WeatherLoadTask(WeatherRequest request) {
		setThread(Dispatcher.getInstance().mainThread.getThread());
		myName = "WeatherLoadTask, request=" + request.requestId;
		myLabel = LocaleManager.translate("Updating weather");
		
		myRequest = request;
	}
	
	@Override
	protected void doStart() {
		// The Ticker takes myTimeoutMs at the first start, so setTimeoutMs must be called before
		// start to matter.
		if (myTimeoutTimer == null) {
			myTimeoutTimer = new Ticker(0, 1);
			myTimeoutTimer.setDelay(myTimeoutMs);
		}
		if (myTimeoutTimer.getDelay() != 0) {
			myTimeoutTimer.onTick.addListener(onTimeout);
			myTimeoutTimer.start();
		}
		
		WeatherManager wm = WeatherManager.geti();
		WeatherLoadTask existingTask = wm.findLoadTask(myRequest.locationId, myRequest.requestId);
		// Duplicate requests share one download; a follower neither builds a URL nor registers
		// with WeatherManager.
		if (existingTask != null) {
			mySlaveTask = existingTask;
			mySlaveTask.onProgressSignal.addListener(onSlaveProgress);
			mySlaveTask.onFinishSignal.addListener(onSlaveFinish);
			return;
		}

		String url = createUrl(myRequest);
		myUrl = url;
		if (Log2.isVerbose) {
			Log2.info("WeatherLoadTask, before load, url: " + url);
		}
		Log2.info("WeatherLoadTask, before load, url: " + url);
		mySlaveTask = new JsonLoadTask(url);
		mySlaveTask.onProgressSignal.addListener(onSlaveProgress);
		mySlaveTask.onFinishSignal.addListener(onSlaveFinish);
		
		// Registered before the download starts, so a task started meanwhile finds this one and
		// follows it.
		wm.onLoadTaskLaunch(this);
		
		mySlaveTask.start();
	}
	
	@Override
	protected boolean doNeed() {
		if (myIsForce) return true;
		if (myRequest.isIgnoreLocalCache()) return true;
		WeatherManager wm = WeatherManager.geti();
		return wm.needWeatherUpdate(myRequest.locationId, myRequest.requestId);
	}
	
	private EventListener onSlaveProgress = new EventListener() {

		@Override
		public void onEvent(Event event) {
			TaskEvent loadEvent = (TaskEvent)event;
			progress(loadEvent.units, loadEvent.totalUnits);
		}

	};
	
	private EventListener onSlaveFinish = new EventListener() {

		@Override
		public void onEvent(Event event) {
			Exception error = null;
			// A cancelled slave with no error of its own is given a generic LoadError.
			if (mySlaveTask.getError() != null || mySlaveTask.isCancelled()) {
				error = mySlaveTask.getError();
				if (error == null) error = new LoadError("loadError", "Update error");
			}
			JSONObject json = null;
			if (error == null) {
				json = getJson();
				if (json == null) {
					String message = "json is null, mySlaveTask=" + mySlaveTask;
					if (mySlaveTask != null && mySlaveTask instanceof JsonLoadTask) {
						message += ", url=" + ((JsonLoadTask)mySlaveTask).getUrl();
					}
					
					if (mySlaveTask != null && mySlaveTask instanceof WeatherLoadTask) {
						message += ", url=" + ((WeatherLoadTask)mySlaveTask).getUrl();
					}
					throw new RuntimeException(message);
				}
				try {
					// A well-formed response carrying a server error still fails the task; a
					// JSONException while reading that error is only logged and the task ends with
					// done.
					error = findServerSideError(json);
				} catch (JSONException e) {
					Log2.error(e);
				}
			}
			if (error != null) {
				LoadError loadError = null;
				if (error instanceof LoadError) {
					loadError = (LoadError) error;
				} else {
					String id = "loadError";
					loadError = new LoadError(id, "Update error");
				}
				errorFinish(loadError);
				return;
			}
			done();
		}
	};
	
	private EventListener onTimeout = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Log2.info("WeatherLoadTask.onTimeout()");
			if (!WeatherLoadTask.this.isRunning()) return;
			WeatherLoadTask.this.cancel();
		}
	};
	
	@Override
	protected void doFinish(TaskEvent event) {
		if (myTimeoutTimer != null) {
			myTimeoutTimer.onTick.removeListener(onTimeout);
			myTimeoutTimer.stop();
			myTimeoutTimer = null;
		}
		// Only the task that did the download reports to WeatherManager.
		if (!(mySlaveTask instanceof WeatherLoadTask)) WeatherManager.geti().onWeatherLoadFinish(this);
		mySlaveTask.onProgressSignal.removeListener(onSlaveProgress);
		mySlaveTask.onFinishSignal.removeListener(onSlaveFinish);
	}
	
	private static String createUrl(WeatherRequest r) {
		YoServer ys = YoServer.geti();
		String result = ys.getServerScriptUrl() + "?";
		result += "request=" + r.requestId;
		result += "&location=" + r.locationId;
		if (r.providerId != null) result += "&provider=" + r.providerId;
		if (r.stationId != null) result += "&station=" + r.stationId;
		Map<String, String> params = new HashMap<String, String>();
		params.putAll(r.params);
		
		if (r.getForceUpdate()) params.put("force_update", "true");
		// Force sets both force_update and a fresh random no_cache value; a plain no-cache request
		// sets no_cache only.
		if (r.getForceUpdate() || r.getNoCache()) params.put("no_cache", StringUtils.randomString());
		
		// Request params come first, then the server's params, each appended as given; HashMap
		// gives no fixed order.
		for(Map.Entry<String, String> e: params.entrySet()) result += "&" + e.getKey() + "=" + e.getValue();
		
		KeyValueMap p = ys.getParams();
		for(Object key : p.keys()) result += "&" + key + "=" + p.get(key);
		
		int serverVersion = YoServer.geti().version;
		if (serverVersion != 0) {
			result += "&version=" + serverVersion;
		}
		if (r.background) result += "&background";
		if (Log2.isWeatherLogging) Log2.info("Weather, url=" + result);
		return result;
	}

	private Exception findServerSideError(JSONObject json) throws JSONException {
		Exception result = null;
		if (json == null) throw new RuntimeException("json is null");
		if (json.has("error")) {
			JSONObject errorNode = json.getJSONObject("error");
			String text = JsonUtil.getString(errorNode, "$t");
			if (text != null) {
				// Text over 2000 characters is cut to 2000 and written back under "text"; the
				// exception message joins id and text.
				if (text.length() > 2000) {
					Log2.warn("Too many characters in the error text");
					text = text.substring(0, 2000);
					JsonUtil.putString(errorNode, "text", text);
				}
			}
			String id = JsonUtil.getString(errorNode, "id");
			String message = "id=" + id + ", " + text;
			result = new Exception(message);
		}
		return result;
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	public void setForce(boolean isForce) {
		myIsForce = isForce;
	}

	public void setTimeoutMs(long ms) {
		myTimeoutMs = ms;
	}

	@Override
	public String toString() {
		return "[WeatherLoadTask] " + myRequest.toString() + ", uin=" + getUin();
	}

	public JSONObject getJson() {
		// A follower delegates to the task it follows, so the chain ends at the JsonLoadTask that
		// did the download.
		return mySlaveTask instanceof JsonLoadTask ? ((JsonLoadTask)mySlaveTask).getJsonObject() : ((WeatherLoadTask)mySlaveTask).getJson(); 
	}

	public String getUrl() {
		return myUrl;
	}
}

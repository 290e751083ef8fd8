package yo.host;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.task.Task2;

import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.weather.WeatherCache;
import yo.lib.model.weather.WeatherManager;

/**
 * The part of the host start that may finish after the first screen: it drops from the weather
 * cache the locations the user no longer has. Runs on the main thread, one turn after start.
 */
public class HostInitTask extends Task2 {

	public HostInitTask() {
		setLabel("Starting...");
	}

	@Override
	protected void doStart() {
		Dispatcher.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (isCancelled()) return;
				purgeWeatherCache();
				done();
			}
		});
	}

	private void purgeWeatherCache() {
		LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
		WeatherCache cache = WeatherManager.geti().getCache();
		JSONObject locations = JsonUtil.getJsonObject(cache.getJson(), "locations");
		if (locations == null) return;
		ArrayList<String> kept = new ArrayList<String>();
		synchronized (lm) {
			for (String id : lm.getIds()) kept.add(LocationUtil.normalizeId(id));
			kept.add(LocationUtil.normalizeId(lm.getLastGeoLocationId()));
		}
		ArrayList<String> goners = new ArrayList<String>();
		Iterator<String> keys = locations.keys();
		while (keys.hasNext()) {
			String id = keys.next();
			if (!kept.contains(id)) goners.add(id);
		}
		cache.purgeLocations(goners);
	}
}

package yo.host.config;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

import com.google.android.gms.common.ConnectionResult;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationRequestTask;

/**
 * Geo location through android.location. It watches the location providers while request tasks
 * are pending or watching was requested with the geo location on, asks the server for the place
 * at each new position and hands the result to the pending tasks and to the location manager's
 * geo location. Main thread only.
 */
public class GeoLocationMonitor extends yo.lib.model.location.geo.GeoLocationMonitor {

	public interface Listener {
		void onConnectionFailed(ConnectionResult result);
	}

	/**
	 * Updates at most once a minute or after 100 m.
	 */
	private static final long MIN_TIME_MS = 60 * 1000;
	private static final float MIN_DISTANCE_M = 100;

	private Listener myConnectionListener;
	private boolean myIsWatching;
	private ServerLocationInfoLoadTask myInfoLoadTask;

	private LocationListener myAndroidListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Watching that was requested follows the geo location being switched on or off.
	 */
	private EventListener myLocationManagerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateWatching();
		}
	};

	public GeoLocationMonitor(LocationManager host, Context context) {
		super(host, context);
		host.onChange.add(myLocationManagerListener);
	}

	/**
	 * Told when the location service cannot be reached; null removes the listener.
	 */
	public void setConnectionListener(Listener listener) {
		myConnectionListener = listener;
	}

	/**
	 * With the geo location on, the last known position is looked up again.
	 */
	@Override
	public void onAppEntersForeground() {
		if (!myLocationManager.isGeoLocationEnabled()) return;
		Location last = getLastKnownLocation();
		if (last != null) onLocation(last);
	}

	@Override
	protected void updateWatching() {
		boolean need = !myLocationRequestTasks.isEmpty() || myWatchingRequestCount > 0 && myLocationManager.isGeoLocationEnabled();
		if (need == myIsWatching) return;
		android.location.LocationManager alm = getAndroidManager();
		if (alm == null) {
			if (myConnectionListener != null) myConnectionListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
			return;
		}
		if (!need) {
			alm.removeUpdates(myAndroidListener);
			myIsWatching = false;
			return;
		}
		try {
			for (String provider : alm.getProviders(true)) {
				alm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, myAndroidListener, Looper.getMainLooper());
				myIsWatching = true;
			}
		} catch (SecurityException e) {
			// No location permission: pending tasks end on their timeout.
			Log2.warning("GeoLocationMonitor, no location permission");
			return;
		}
		Location last = getLastKnownLocation();
		if (last != null) onLocation(last);
	}

	private android.location.LocationManager getAndroidManager() {
		return (android.location.LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest fix of all providers, null when there is none or no permission.
	 */
	private Location getLastKnownLocation() {
		android.location.LocationManager alm = getAndroidManager();
		if (alm == null) return null;
		Location result = null;
		try {
			for (String provider : alm.getProviders(true)) {
				Location l = alm.getLastKnownLocation(provider);
				if (l != null && (result == null || l.getTime() > result.getTime())) result = l;
			}
		} catch (SecurityException e) {
			return null;
		}
		return result;
	}

	/**
	 * A newer position replaces a lookup still running for an older one.
	 */
	private void onLocation(final Location location) {
		if (TRACE) Log2.log("GeoLocationMonitor.onLocation(), " + location.getLatitude() + ", " + location.getLongitude());
		myAndroidLocation = location;
		for (GeoLocationRequestTask task : new ArrayList<GeoLocationRequestTask>(myLocationRequestTasks)) {
			task.onLocationCoordinatesReceived(location);
		}
		if (myInfoLoadTask != null) {
			myInfoLoadTask.onFinishCallback = null;
			myInfoLoadTask.cancel();
		}
		final ServerLocationInfoLoadTask loadTask = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(location.getLatitude(), location.getLongitude()));
		myInfoLoadTask = loadTask;
		loadTask.onFinishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish(TaskEvent event) {
				myInfoLoadTask = null;
				if (loadTask.isCancelled()) return;
				onLocationInfoLoaded(location, loadTask.getInfo(), loadTask.getError());
			}
		};
		loadTask.start();
	}

	private void onLocationInfoLoaded(Location location, LocationInfo info, Exception error) {
		if (info != null) {
			myLocationInfo = info;
			GeoLocationInfo geoInfo = myLocationManager.getGeoLocationInfo();
			geoInfo.setCoordinates(location.getLatitude(), location.getLongitude());
			geoInfo.setLocationId(LocationUtil.normalizeId(info.getId()));
			geoInfo.apply();
			onLastGeoLocationChange.dispatch(null);
		}
		for (GeoLocationRequestTask task : new ArrayList<GeoLocationRequestTask>(myLocationRequestTasks)) {
			task.onLocationDetectionFinish(location, info, error);
		}
	}
}

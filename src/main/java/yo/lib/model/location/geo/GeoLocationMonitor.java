/*
 * Abstract base for watching the device's geo location; subclasses supply updateWatching and
 * onAppEntersForeground. Demand for watching comes from two sources: running
 * GeoLocationRequestTasks registered in a list, and a counter of requestWatching/releaseWatching
 * calls. Each change to either calls updateWatching, so the subclass can start or stop watching.
 * It also holds the last Android Location and the resolved LocationInfo for subclasses to fill.
 */
package yo.lib.model.location.geo;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

public abstract class GeoLocationMonitor {
	public static boolean TRACE = false;
	public static boolean DEBUG_MOCK_LOCATIONS = false;
	public static boolean DEBUG_LOCATION = false;
	public static double debugLatitude = 0;
	public static double debugLongitude = 0;
	public ChangeNotifier onLastGeoLocationChange = new ChangeNotifier();
	protected LocationInfo myLocationInfo = null;
	protected Location myAndroidLocation;
	protected LocationManager myLocationManager;
	protected Context myContext;
	/**
	 * Tasks between their start and finish callbacks; each one waits for a detection result.
	 */
	protected ArrayList<GeoLocationRequestTask> myLocationRequestTasks = new ArrayList<GeoLocationRequestTask>();
	protected int myWatchingRequestCount = 0;

	public GeoLocationMonitor(LocationManager host, Context context) {
		myLocationManager = host;
		myContext = context;
	}

	public void dispose() {
	}

	public void onLocationRequestTaskStart(GeoLocationRequestTask task) {
		myLocationRequestTasks.add(task);
		updateWatching();
	}

	public void onLocationRequestTaskFinish(GeoLocationRequestTask task) {
		myLocationRequestTasks.remove(task);
		updateWatching();
	}

	public abstract void onAppEntersForeground();

	protected abstract void updateWatching();

	public void requestWatching() {
		myWatchingRequestCount++;
		updateWatching();
	}

	public void releaseWatching() {
		// An unmatched release is logged and ignored, keeping the count from going negative.
		if (myWatchingRequestCount == 0) {
			Log2.error("myMonitoringRequestCount is 0");
			return;
		}
		myWatchingRequestCount--;
		updateWatching();
	}

	public Location getAndroidLocation() {
		return myAndroidLocation;
	}

	/**
	 * While this is null, request tasks register and wait; once set, new tasks finish at once with
	 * it.
	 */
	public LocationInfo getLocationInfo() {
		return myLocationInfo;
	}
}

/*
 * A task that obtains the LocationInfo for the current geo location from a GeoLocationMonitor.
 * When the monitor already holds an info, the task finishes immediately with it. Otherwise it
 * starts a timeout ticker and registers with the monitor, which later calls
 * onLocationDetectionFinish to complete it with an info or fail it with an error. doFinish undoes
 * the registration and the timer. The task must be started on the main thread.
 */
package yo.lib.model.location.geo;

import android.location.Location;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.util.Ticker;

import yo.lib.model.location.LocationInfo;

public class GeoLocationRequestTask extends Task2 {
	public LocationInfo locationInfo;
	private Ticker myTimeoutTimer;
	/**
	 * Read in doStart, so it must be set before the task starts. On timeout the task completes
	 * normally with locationInfo still null.
	 */
	public long timeoutMs = 10000;
	private GeoLocationMonitor myHost;
	private boolean myIsFastFinish;
	private EventListener myTimeoutTimerListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			if (GeoLocationMonitor.TRACE) Log2.log("GeoLocationMonitor.onTimeOut()");
			done();
		}
	};

	public GeoLocationRequestTask(GeoLocationMonitor host) {
		super();
		myHost = host;
	}

	@Override
	protected void doStart() {
		// Starting from any other thread throws before anything is registered.
		if (Dispatcher.getInstance().mainThreadController.getThread() != Thread.currentThread()) throw new RuntimeException("Not a main thread");
		if (GeoLocationMonitor.TRACE) Log2.log("LocationRequestTask.doStart()");
		if (myHost.getLocationInfo() != null) {
			locationInfo = myHost.getLocationInfo();
			// Marks that neither the timer nor the monitor registration was set up, so doFinish
			// skips their cleanup.
			myIsFastFinish = true;
			done();
		}
		else {
			myTimeoutTimer = new Ticker(timeoutMs, 1);
			myTimeoutTimer.onTick.add(myTimeoutTimerListener);
			myTimeoutTimer.start();
			myHost.onLocationRequestTaskStart(this);
		}
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		// Only the waiting path removes the listener, stops the timer and tells the monitor,
		// whichever of timeout, result or error ended the task.
		if (!myIsFastFinish) {
			if (myTimeoutTimer != null) {
				myTimeoutTimer.onTick.remove(myTimeoutTimerListener);
				myTimeoutTimer.stop();
				myTimeoutTimer = null;
			}
			myHost.onLocationRequestTaskFinish(this);
		}
	}

	/**
	 * Intermediate coordinates are only traced; the task completes solely through
	 * onLocationDetectionFinish or the timeout.
	 */
	public void onLocationCoordinatesReceived(Location location) {
		if (GeoLocationMonitor.TRACE) {
			Log2.log("LocationRequestTask.onLocationUpdate()");
			String s = location == null ? "null" : location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy();
			Log2.log("location: " + s);
		}
	}

	/**
	 * A non-null error takes precedence and fails the task, ignoring any info passed alongside it.
	 */
	public void onLocationDetectionFinish(Location location, LocationInfo info, Exception error) {
		if (error != null) {
			errorFinish(error);
		}
		else {
			locationInfo = info;
			done();
		}
	}
}

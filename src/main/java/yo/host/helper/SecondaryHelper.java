package yo.host.helper;

import android.util.SparseIntArray;

import rs.lib.event.ChangeNotifier;
import rs.lib.time.Moment;

import yo.host.LocationChangeEvent;
import yo.host.LocationSelectEvent;
import yo.host.MomentChangeEvent;
import yo.lib.model.location.Location;

/**
 * Shares the location and moment in focus between the app, the wallpaper and the widgets, and
 * remembers the day selected in each forecast widget. Main thread.
 */
public class SecondaryHelper {
	/**
	 * LocationSelectEvent on every select().
	 */
	public ChangeNotifier locationSelectEvent = new ChangeNotifier();
	/**
	 * LocationChangeEvent on every select().
	 */
	public ChangeNotifier locationChangeEvent = new ChangeNotifier();
	/**
	 * MomentChangeEvent on every select().
	 */
	public ChangeNotifier onMomentChange = new ChangeNotifier();

	private String myLocationId = Location.ID_HOME;
	private Moment myMoment = new Moment();
	private SparseIntArray mySelectedIndexes = new SparseIntArray();

	public String getLocationId() {
		return myLocationId;
	}

	/**
	 * A copy; the moment is live until something is selected.
	 */
	public Moment getMoment() {
		Moment m = new Moment();
		m.assign(myMoment);
		return m;
	}

	/**
	 * Keeps a copy of the moment and tells all listeners.
	 */
	public void select(String locationId, Moment moment) {
		myLocationId = locationId;
		myMoment.assign(moment);
		locationSelectEvent.dispatch(new LocationSelectEvent(locationId, getMoment()));
		locationChangeEvent.dispatch(new LocationChangeEvent(locationId, getMoment()));
		onMomentChange.dispatch(new MomentChangeEvent(locationId, getMoment()));
	}

	/**
	 * 0 (today) for a widget with no selection.
	 */
	public int getSelectedIndex(int widgetId) {
		return mySelectedIndexes.get(widgetId, 0);
	}

	public void setSelectedIndex(int widgetId, int index) {
		mySelectedIndexes.put(widgetId, index);
	}
}

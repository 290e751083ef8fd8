package yo.lib.model.location.moment;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.Weather;

/**
 * A moment at a location with what follows from it: the sun and moon (astro), the local day
 * (sunrise, sunset, season) and the weather. Changes of the location or the moment are collected
 * into a MomentModelDelta, which apply() dispatches on onChange as a DataEvent after bringing the
 * parts up to date. The moment's time zone follows the location.
 */
public class MomentModel {
	public Location location;
	public Moment moment;
	public MomentAstro astro;
	public MomentDay day;
	public Weather weather;
	public MomentWeatherController weatherController;
	public ChangeNotifier onChange = new ChangeNotifier();

	private String myName;
	private MomentModelDelta myDelta;

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			requestDelta().location = (LocationDelta) ((DataEvent) event).data;
			updateTimeZone();
			apply();
		}
	};

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			apply();
		}
	};

	public MomentModel(Location location, String name) {
		this.location = location;
		myName = name;
		moment = new Moment();
		weather = new Weather();
		astro = new MomentAstro(this);
		day = new MomentDay(this);
		weatherController = new MomentWeatherController(this, weather);
		updateTimeZone();

		// The parts subscribe first, so they are invalid by the time this model applies.
		astro.setEnabled(true);
		day.setEnabled(true);
		weatherController.setEnabled(true);
		location.onChange.add(onLocationChange);
		moment.onChange.add(onMomentChange);
		requestDelta().all = true;
	}

	public void dispose() {
		location.onChange.remove(onLocationChange);
		moment.onChange.remove(onMomentChange);
		weatherController.dispose();
		day.dispose();
		astro.dispose();
	}

	private void updateTimeZone() {
		LocationInfo info = location.getInfo();
		if (info == null || Float.isNaN(info.getTimeZone())) return;
		moment.setTimeZone(info.getTimeZone());
		moment.apply();
	}

	/**
	 * Created lazily; changes accumulate here until apply().
	 */
	public MomentModelDelta requestDelta() {
		if (myDelta == null) myDelta = new MomentModelDelta();
		return myDelta;
	}

	/**
	 * Marks every part changed, e.g. after the moment was assigned without its own apply().
	 */
	public void invalidateAll() {
		requestDelta().all = true;
		astro.invalidate();
		day.invalidate();
		weatherController.invalidate();
	}

	/**
	 * Brings the parts up to date and dispatches the pending delta, if any. The delta is
	 * detached before dispatch, so listeners that change the model start a new one.
	 */
	public void apply() {
		astro.apply();
		day.apply();
		weatherController.apply();
		if (myDelta == null) return;
		DataEvent<MomentModelDelta> e = new DataEvent<MomentModelDelta>("change", myDelta);
		myDelta = null;
		onChange.dispatch(e);
	}

	public boolean isNight() {
		return astro.isNight();
	}

	@Override
	public String toString() {
		return myName + ", location=" + location.getLocationId() + ", moment=" + moment.getLocalTime() + "\nweather...\n" + weather;
	}
}

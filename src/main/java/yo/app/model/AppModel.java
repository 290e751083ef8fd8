package yo.app.model;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The app's location and its moment model. While playing, the location's weather updates itself.
 * Lives on the app's GL thread.
 */
public class AppModel {
	private Location location = new Location(Host.getInstance().getAppSettings().getLocationManager(), "App");
	private MomentModel momentModel = new MomentModel(this.location, "App moment model");

	/**
	 * Disposes the moment model before the location it was built on.
	 */
	public void dispose() {
		setPlay(false);
		this.momentModel.dispose();
		this.momentModel = null;
		this.location.dispose();
		this.location = null;
	}

	public void setPlay(boolean value) {
		location.weather.current.setAutoUpdate(value);
		location.weather.forecast.setAutoUpdate(value);
	}

	public Location getLocation() {
		return this.location;
	}

	public MomentModel getMomentModel() {
		return this.momentModel;
	}
}

/*
 * Bundles the notification's own location named "Notification", a moment model built over it, and
 * a separate Moment copied from that model's moment after the first apply; the controller edits
 * this Moment for user selections.
 */
package yo.host.notification;

import rs.lib.time.Moment;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class NotificationWeatherModel {
	private Location location;
	private MomentModel model;
	private Moment moment;


	public NotificationWeatherModel() {
		moment = new Moment();
		location = new Location(Host.getInstance().getAppSettings().getLocationManager(), "Notification");
		location.weather.current.presentationSafeExpirationAge = true;
		model = new MomentModel(location, "Notification moment model");
		model.apply();
		moment.assign(model.moment);
	}

	public Location getLocation() {
		return location;
	}

	public MomentModel getModel() {
		return model;
	}

	public Moment getMoment() {
		return moment;
	}
}

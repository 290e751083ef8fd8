/*
 * Creates the wallpaper's location and a moment model bound to it when constructed. dispose
 * releases the moment model before its location and nulls both, so the getters then return null
 * and dispose can run only once.
 */
package yo.wallpaper.model;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class WallpaperModel {

	private Location location = new Location(Host.getInstance().getAppSettings().getLocationManager(), "Wallpaper");
	private MomentModel momentModel = new MomentModel(this.location, "Wallpaper moment model");

	public void dispose() {
		this.momentModel.dispose();
		this.momentModel = null;
		this.location.dispose();
		this.location = null;
	}

	public Location getLocation() {
		return this.location;
	}

	public MomentModel getMomentModel() {
		return this.momentModel;
	}
}

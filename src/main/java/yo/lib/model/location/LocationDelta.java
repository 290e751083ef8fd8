package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * What changed in a Location since the last apply(). weather is null when the weather did not
 * change.
 */
public class LocationDelta {
	public boolean all = false;
	public boolean home = false;
	public boolean info = false;
	public boolean switched = false;
	public boolean transientLocation = false;
	public LocationWeatherDelta weather = null;
}

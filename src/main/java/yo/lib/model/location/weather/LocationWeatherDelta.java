package yo.lib.model.location.weather;

/**
 * What changed in a LocationWeather since the last apply().
 */
public class LocationWeatherDelta {
	public boolean all = false;
	public boolean current = false;
	public boolean forecast = false;
}

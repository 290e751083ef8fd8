package yo.lib.ui.weather;

import yo.lib.model.weather.model.Clouds;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;

/**
 * Picks the weather icon for a weather: first its id (a WeatherIcon name of the day variant, e.g.
 * "partlyCloudy", "lightRain"), then the frame index (a WeatherIcon constant), where the cloud
 * covers up to mostly cloudy have night variants.
 */
public class WeatherIconPicker {

	/**
	 * The frame index for the weather at day or at night, -1 when the weather is unknown.
	 */
	public int pickForDayTime(Weather w, boolean isNight) {
		String id = pickWeatherId(w);
		if (id == null) return -1;
		return convertForDayTime(id, isNight);
	}

	/**
	 * null when the weather has no data. A thunderstorm outranks precipitation, which outranks the
	 * cloud cover; an unknown cloud cover gives "unsupported".
	 */
	public String pickWeatherId(Weather w) {
		if (w == null || !w.have) return null;
		if (w.sky.thunderstorm.have()) return WeatherIcon.getName(WeatherIcon.THUNDERSTORM);
		Precipitation p = w.sky.precipitation;
		if (p.have()) {
			boolean snow = "snow".equals(p.mode);
			int frame;
			if ("light".equals(p.intensity)) frame = snow ? WeatherIcon.LIGHT_SNOW : WeatherIcon.LIGHT_RAIN;
			else if ("heavy".equals(p.intensity)) frame = snow ? WeatherIcon.HEAVY_SNOW : WeatherIcon.HEAVY_RAIN;
			else frame = snow ? WeatherIcon.SNOW : WeatherIcon.RAIN;
			return WeatherIcon.getName(frame);
		}
		String clouds = w.sky.clouds.getValue();
		if (Clouds.OVERCAST.equals(clouds)) return WeatherIcon.getName(WeatherIcon.OVERCAST);
		if ("clear".equals(clouds) || "fair".equals(clouds) || "partlyCloudy".equals(clouds) || "mostlyCloudy".equals(clouds)) {
			return clouds;
		}
		return WeatherIcon.getName(WeatherIcon.UNSUPPORTED);
	}

	/**
	 * The frame index of a weather id, switched to the night variant where there is one; -1 for
	 * an unknown id.
	 */
	public int convertForDayTime(String weatherId, boolean isNight) {
		String[] names = WeatherIcon.getNames();
		int index = -1;
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].equals(weatherId)) {
				index = i;
				break;
			}
		}
		if (index == -1 || !isNight) return index;
		if (index == WeatherIcon.CLEAR) return WeatherIcon.CLEAR_NIGHT;
		if (index == WeatherIcon.FAIR) return WeatherIcon.FAIR_NIGHT;
		if (index == WeatherIcon.PARTLY_CLOUDY) return WeatherIcon.PARTLY_CLOUDY_NIGHT;
		if (index == WeatherIcon.MOSTLY_CLOUDY) return WeatherIcon.MOSTLY_CLOUDY_NIGHT;
		return index;
	}
}

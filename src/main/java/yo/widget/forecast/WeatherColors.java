/*
 * Maps weather to a sky category (1, 2 or 3) and each category to an ARGB color, with a darker
 * variant for each.
 */
package yo.widget.forecast;

import java.util.Date;

import rs.lib.util.StringUtils;

import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;

public class WeatherColors {

	

	/**
	 * Returns null when the forecast has no point for the given GMT time.
	 */
	public static Weather getWeatherForDate(ForecastWeather forecastWeather, Date date) {
	
		WeatherPoint point = forecastWeather.findForecastPointForGmt(date);
		return point == null ? null : point.getWeather();
	}

	/**
	 * A null weather or category 1 keeps the default color, which matches getCategoryColor's
	 * undarkened values.
	 */
	public static int getWeatherColor(Weather weather) {
		int color = 0xFF3C73AA;
		if (weather != null) {
	        int skyVal = getSkyCategory(weather);
	          switch (skyVal) {
	            case 2: 
	              color = 0xFF4B7D94;
	              break;
	            case 3: 
	              color = 0xFF838C97;
	            }
		}
		
		return color;
	}

	public static int getSkyCategory(Weather weather) {
		String v = weather.sky.clouds.getValue();
        // The mostlyCloudy check runs first, so mostly-cloudy weather gets 2 even when overcast
        // would also hold.
        if (StringUtils.equal(v, "mostlyCloudy")) return 2;
        
        if (weather.sky.isOvercast()) return 3;

		
		return 1;
	}

	/**
	 * Any category other than 2 or 3, including 1 and unknown values, gets the default pair.
	 */
	public static int getCategoryColor(int category, boolean darken) {
		int c;
        switch (category) {
        case 2: 
          c = darken ? 0xFF31444A : 0xFF4B7D94;
          break;
        case 3: 
        	c = darken ? 0xFF3B4143 : 0xFF838C97;
        	break;
        default:
        	c = darken ? 0xFF222F55 : 0xFF3C73AA;
        }
        return c;
	}
}

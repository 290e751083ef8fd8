package yo.lib.model.weather;

import java.util.Date;

import rs.lib.locale.LocaleManager;
import rs.lib.time.DateUtils;
import rs.lib.unit.NumberFormatter;
import rs.lib.unit.ParamNames;

import yo.lib.model.weather.model.Clouds;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;

/**
 * Weather texts in the selected unit system. Model values are in the "cwf" units (°C, m/s, hPa;
 * visibility in metres). An unknown value gives "?".
 */
public class WeatherUtil {
	public static final String UNKNOWN = "?";

	private static final String[] DIRECTIONS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
	private static final String[] DIRECTION_NAMES = {"North", "North-northeast", "Northeast", "East-northeast", "East", "East-southeast", "Southeast", "South-southeast", "South", "South-southwest", "Southwest", "West-southwest", "West", "West-northwest", "Northwest", "North-northwest"};

	public static String formatTemperature(Weather w, boolean withUnit) {
		return formatTemperature(w, withUnit, false);
	}

	/**
	 * E.g. "12°", or "12 °C"-like with the unit. With checkExpired, expired weather gives "?".
	 */
	public static String formatTemperature(Weather w, boolean withUnit, boolean checkExpired) {
		if (!w.have || (checkExpired && w.isExpired())) return UNKNOWN;
		return formatTemperatureValue(w.temperature.error == null ? w.temperature.getValue() : Float.NaN, withUnit);
	}

	private static String formatTemperatureValue(float value, boolean withUnit) {
		if (Float.isNaN(value)) return UNKNOWN;
		NumberFormatter f = NumberFormatter.getInstance();
		String s = f.formatValue(ParamNames.TEMPERATURE, value, withUnit);
		if (!withUnit && !f.getUnitSystem().hasDegreeSign()) s += "\u00B0";
		return s;
	}

	/**
	 * "Calm", or speed with unit, with the gusts after a dash when they are stronger.
	 */
	public static String formatWindSpeed(Weather w) {
		Wind wind = w.wind;
		if (!w.have || wind.error != null) return UNKNOWN;
		if (wind.speed.calm) return LocaleManager.translate("Calm");
		float speed = wind.speed.getValue();
		if (Float.isNaN(speed)) return UNKNOWN;
		NumberFormatter f = NumberFormatter.getInstance();
		float gusts = wind.gustsSpeed.getValue();
		if (!Float.isNaN(gusts) && gusts > speed) {
			return f.formatValue(ParamNames.WIND_SPEED, speed, false) + "-" + f.formatValue(ParamNames.WIND_SPEED, gusts, true);
		}
		return f.formatValue(ParamNames.WIND_SPEED, speed, true);
	}

	/**
	 * "Variable", the compass point, or "" when there is no direction (calm, unknown).
	 */
	public static String formatWindDirection(Weather w) {
		Wind wind = w.wind;
		if (!w.have || wind.error != null || wind.speed.calm) return "";
		if (wind.direction.variable) return LocaleManager.translate("Variable");
		return formatWindDirection(wind.direction.getValue(), true, false);
	}

	/**
	 * Compass point (of 16) of a direction in degrees: "WSW", or "West-southwest" in the long form.
	 * localize passes the name through the locale. NaN gives "".
	 */
	public static String formatWindDirection(float degrees, boolean localize, boolean longForm) {
		if (Float.isNaN(degrees)) return "";
		float d = ((degrees % 360) + 360) % 360;
		int i = Math.round(d / 22.5f) % 16;
		String s = longForm ? DIRECTION_NAMES[i] : DIRECTIONS[i];
		return localize ? LocaleManager.translate(s) : s;
	}

	public static String formatPressureValue(Weather w) {
		float v = w.pressure.getValue();
		if (!w.have || w.pressure.error != null || Float.isNaN(v)) return UNKNOWN;
		return NumberFormatter.getInstance().formatValue(ParamNames.PRESSURE, v, true);
	}

	/**
	 * Relative humidity, e.g. "81%".
	 */
	public static String formatHumidity(Weather w) {
		float v = w.humidity.getValue();
		if (!w.have || w.humidity.error != null || Float.isNaN(v)) return UNKNOWN;
		return Math.round(v) + "%";
	}

	/**
	 * Dew point from temperature and humidity (Magnus formula).
	 */
	public static String formatDewPoint(Weather w) {
		if (!w.have) return UNKNOWN;
		float t = w.temperature.getValue();
		float rh = w.humidity.getValue();
		if (Float.isNaN(t) || Float.isNaN(rh) || rh <= 0) return UNKNOWN;
		double a = 17.62;
		double b = 243.12;
		double g = Math.log(rh / 100.0) + a * t / (b + t);
		return formatTemperatureValue((float) (b * g / (a - g)), false);
	}

	/**
	 * Feels-like temperature: wind chill at 10 °C and below with wind over 4.8 km/h, heat index
	 * at 27 °C and above with known humidity, otherwise the temperature itself.
	 */
	public static String formatFeelsLike(Weather w) {
		if (!w.have) return UNKNOWN;
		float t = w.temperature.getValue();
		if (Float.isNaN(t)) return UNKNOWN;
		float result = t;
		float windKph = w.wind.speed.getValue() * 3.6f;
		float rh = w.humidity.getValue();
		if (t <= 10 && !Float.isNaN(windKph) && windKph > 4.8f) {
			double v = Math.pow(windKph, 0.16);
			result = (float) (13.12 + 0.6215 * t - 11.37 * v + 0.3965 * t * v);
		}
		else if (t >= 27 && !Float.isNaN(rh)) {
			double f = t * 9 / 5.0 + 32;
			double hi = -42.379 + 2.04901523 * f + 10.14333127 * rh - 0.22475541 * f * rh - 0.00683783 * f * f
				- 0.05481717 * rh * rh + 0.00122874 * f * f * rh + 0.00085282 * f * rh * rh - 0.00000199 * f * f * rh * rh;
			result = (float) ((hi - 32) * 5 / 9.0);
		}
		return formatTemperatureValue(result, false);
	}

	/**
	 * Visibility in the unit system's distance unit.
	 */
	public static String formatVisibility(Weather w) {
		float metres = w.visibility.resolveDistance();
		if (!w.have || Float.isNaN(metres)) return UNKNOWN;
		return NumberFormatter.getInstance().formatValue(ParamNames.DISTANCE, metres / 1000f, true);
	}

	/**
	 * The provider's description in the current locale, or the cloud cover when there is none.
	 */
	public static String formatDescription(Weather w) {
		if (!w.have) return UNKNOWN;
		String description = w.sky.description.getValue();
		if (description != null) return SkyDescriptionLocale.get(description);
		String key = formatCloudsKey(w.sky.clouds.getValue());
		return key == null ? UNKNOWN : LocaleManager.translate(key);
	}

	private static String formatCloudsKey(String clouds) {
		if ("clear".equals(clouds)) return "Clear";
		if ("fair".equals(clouds)) return "Fair";
		if ("partlyCloudy".equals(clouds)) return "Partly Cloudy";
		if ("mostlyCloudy".equals(clouds)) return "Mostly Cloudy";
		if (Clouds.OVERCAST.equals(clouds)) return "Cloudy";
		return null;
	}

	/**
	 * How long ago the weather was measured, e.g. "5 min ago"; "?" when unknown.
	 */
	public static String formatUpdateTime(Weather w) {
		long age = getWeatherAgeSec(w);
		if (age == -1) return UNKNOWN;
		return DateUtils.formatRelativeDuration(age, false);
	}

	/**
	 * E.g. "Forecast: met.no"; an unknown id is shown as it is.
	 */
	public static String formatForecastProvider(String providerId) {
		String name = WeatherManager.getProviderName(providerId);
		if (name == null) name = providerId;
		return LocaleManager.translate("Forecast") + ": " + name;
	}

	/**
	 * Age of the weather's update time in whole seconds, -1 when unknown. A time in the future
	 * gives 0.
	 */
	public static long getWeatherAgeSec(Weather w) {
		Date updateTime = w.updateTime.value;
		if (updateTime == null) return -1;
		long age = (DateUtils.getNow().getTime() - updateTime.getTime()) / 1000;
		return age < 0 ? 0 : age;
	}

	/**
	 * Precipitation intensity for a rate in mm: none (null) for 0, "light" below 2.5, "regular"
	 * below 7.6, "heavy" above.
	 */
	public static String mapRainRateToIntensity(float rate) {
		if (Float.isNaN(rate) || rate <= 0) return null;
		if (rate < 2.5f) return "light";
		if (rate < 7.6f) return "regular";
		return "heavy";
	}
}

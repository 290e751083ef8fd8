package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.LoadError;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;

import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoNumber;

/*
 * Weather JSON read by reflectJson. It is the "weather" node of a current response (as cached)
 * or one forecast "intervals/interval" item. Numbers may be JSON numbers or strings; every field
 * may be missing, which leaves it unknown (NaN or null). A field node may carry "error": "<id>"
 * instead of a value.
 *
 * {
 *   "updateTime": {"value": "2024-05-01T12:00:00Z"},      // when the provider measured it
 *   "error": {"id": "...", "message": "..."},             // load error kept in the cache node
 *   "temperature": {"value": 12.5},                       // degrees Celsius
 *   "humidity": {"value": 81},                            // percent
 *   "pressure": {"value": 1013.2, "trend": -0.6},         // hPa; trend = recent change in hPa
 *   "visibility": {"value": 10000},                       // metres
 *   "wind": {
 *     "speed": {"value": 3.2, "calm": "true"},            // m/s; calm optional
 *     "direction": {"value": 270, "variable": "true"},    // degrees wind comes from; variable optional
 *     "gusts": {"value": 7.1},                            // m/s
 *     "error": "<id>"                                     // optional, whole wind unknown
 *   },
 *   "sky": {
 *     "clouds": {"value": "clear|fair|partlyCloudy|mostlyCloudy|overcast"},
 *     "precipitation": {
 *       "mode": "rain|snow",
 *       "intensity": "light|regular|heavy|unknown",       // missing = nothing falls
 *       "probability": 0.4,                               // 0..1
 *       "amount": {"value": 1.2}                          // mm, read by ForecastWeather
 *     },
 *     "thunderstorm": {"value": "true|false"},
 *     "description": {"value": "Light Rain, Mist"}        // provider's words
 *   }
 * }
 *
 * "have" is true when the node gives a temperature or a cloud cover.
 */

/**
 * Weather at one moment. Changes are made in place and announced by apply(). While limited (the
 * free edition's day limit) the weather holds no data: have is false and every value unknown,
 * whatever is copied or read into it.
 */
public class Weather {
	public static final float CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 3;
	public static final float DEFAULT_CLOUD_TRANSITION_TIME_HOURS = 1;

	public boolean have = false;
	public String providerId = null;
	public WeatherLink link = null;
	public YoDate updateTime = new YoDate();
	public YoNumber temperature = new YoNumber();
	public YoNumber humidity = new YoNumber();
	public Pressure pressure = new Pressure();
	public Visibility visibility = new Visibility();
	public Wind wind = new Wind();
	public WeatherSky sky = new WeatherSky();
	public ChangeNotifier onChange = new ChangeNotifier();

	private String mySource = null;
	private LoadError myError = null;
	private boolean myIsExpired = false;
	private boolean myIsLimited = false;

	public void reflectJson(JSONObject json) {
		clear();
		if (json == null || myIsLimited) return;
		updateTime.value = DateUtils.parseDate(JsonUtil.getString(JsonUtil.getJsonObject(json, "updateTime"), "value"));
		JSONObject error = JsonUtil.getJsonObject(json, "error");
		if (error != null) {
			myError = new LoadError(JsonUtil.getString(error, "id"), JsonUtil.getString(error, "message"));
		}
		temperature.readJson(JsonUtil.getJsonObject(json, "temperature"));
		humidity.readJson(JsonUtil.getJsonObject(json, "humidity"));
		pressure.readJson(JsonUtil.getJsonObject(json, "pressure"));
		visibility.readJson(JsonUtil.getJsonObject(json, "visibility"));
		wind.readJson(JsonUtil.getJsonObject(json, "wind"));
		sky.readJson(JsonUtil.getJsonObject(json, "sky"));
		have = temperature.isProvided() || sky.clouds.getValue() != null;
	}

	/**
	 * Copies the data of w (not the source, provider, link or expiry).
	 */
	public void setContent(Weather w) {
		if (myIsLimited) {
			clear();
			return;
		}
		have = w.have;
		updateTime.value = DateUtils.copyDate(w.updateTime.value);
		myError = w.myError;
		temperature.setNumber(w.temperature);
		humidity.setNumber(w.humidity);
		pressure.setNumber(w.pressure);
		visibility.setNumber(w.visibility);
		wind.setContent(w.wind);
		sky.setContent(w.sky);
	}

	public void clear() {
		have = false;
		updateTime.value = null;
		myError = null;
		temperature.clear();
		humidity.clear();
		pressure.clear();
		visibility.clear();
		wind.clear();
		sky.clear();
	}

	/**
	 * Announces the current state. A limited weather is emptied first, so data set directly on
	 * the fields never gets past the limit.
	 */
	public void apply() {
		if (myIsLimited) clear();
		onChange.dispatch(new Event("change"));
	}

	/**
	 * The free edition's day limit: while true the weather is empty (have is false).
	 */
	public void setLimited(boolean value) {
		myIsLimited = value;
		if (value) clear();
	}

	public void setSource(String value) {
		mySource = value;
	}

	/**
	 * "current" or "forecast", null when unknown.
	 */
	public String getSource() {
		return mySource;
	}

	public void setError(String id, String message) {
		myError = new LoadError(id, message);
	}

	public LoadError getError() {
		return myError;
	}

	public void setExpired(boolean value) {
		myIsExpired = value;
	}

	public boolean isExpired() {
		return myIsExpired;
	}

	@Override
	public String toString() {
		if (!have) return "have=false" + (myError != null ? ", error=" + myError.getMessage() : "");
		return "temperature=" + temperature
			+ "\nhumidity=" + humidity
			+ "\npressure=" + pressure + ", trend=" + pressure.trend
			+ "\nvisibility=" + visibility
			+ "\nwind: " + wind
			+ "\nsky: " + sky
			+ "\nupdateTime=" + updateTime
			+ "\nsource=" + mySource + ", providerId=" + providerId + ", expired=" + myIsExpired;
	}
}

/*
 * Holds one wind reading made of speed, gusts and direction, which are copied, cleared and read
 * together. The error id travels with these parts, and readJson clears before reading, so a
 * missing node leaves everything unknown.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Wind: speed and gusts in m/s, direction in degrees. error is the server's error id for the
 * whole wind reading.
 */
public class Wind {
	public WindSpeed speed = new WindSpeed();
	public YoNumber gustsSpeed = new YoNumber();
	public WindDirection direction = new WindDirection();
	public String error = null;

	public void setContent(Wind w) {
		speed.setNumber(w.speed);
		gustsSpeed.setNumber(w.gustsSpeed);
		direction.setNumber(w.direction);
		error = w.error;
	}

	public void clear() {
		speed.clear();
		gustsSpeed.clear();
		direction.clear();
		error = null;
	}

	public void readJson(JSONObject node) {
		clear();
		if (node == null) return;
		speed.readJson(JsonUtil.getJsonObject(node, "speed"));
		gustsSpeed.readJson(JsonUtil.getJsonObject(node, "gusts"));
		direction.readJson(JsonUtil.getJsonObject(node, "direction"));
		// The error is read alongside the parts, not instead of them; WeatherUtil checks it and
		// treats the whole wind as unknown.
		error = JsonUtil.getString(node, "error");
	}

	@Override
	public String toString() {
		return "speed=" + speed + (speed.calm ? " calm" : "") + ", gusts=" + gustsSpeed + ", direction=" + direction + (direction.variable ? " variable" : "") + (error != null ? ", error=" + error : "");
	}
}

package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Direction the wind blows from, in degrees (0 = north, 90 = east); variable is set when the
 * direction changes too much to name one.
 */
public class WindDirection extends YoNumber {
	public boolean variable = false;

	@Override
	public void setNumber(YoNumber n) {
		super.setNumber(n);
		if (n instanceof WindDirection) variable = ((WindDirection) n).variable;
	}

	@Override
	public void clear() {
		super.clear();
		variable = false;
	}

	/**
	 * Turns the short way round, so 350 toward 10 by 0.5 gives 0.
	 */
	@Override
	public void interpolate(YoNumber next, float i) {
		if (Float.isNaN(value) || Float.isNaN(next.value)) return;
		float delta = next.value - value;
		if (delta > 180) delta -= 360;
		else if (delta < -180) delta += 360;
		float v = value + delta * i;
		value = ((v % 360) + 360) % 360;
	}

	@Override
	public void readJson(JSONObject node) {
		super.readJson(node);
		variable = JsonUtil.getBoolean(node, "variable", false);
	}
}

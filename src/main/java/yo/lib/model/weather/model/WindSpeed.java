package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Wind speed in m/s; calm is set when the station reports calm.
 */
public class WindSpeed extends YoNumber {
	public boolean calm = false;

	@Override
	public void setNumber(YoNumber n) {
		super.setNumber(n);
		if (n instanceof WindSpeed) calm = ((WindSpeed) n).calm;
	}

	@Override
	public void clear() {
		super.clear();
		calm = false;
	}

	@Override
	public void readJson(JSONObject node) {
		super.readJson(node);
		calm = JsonUtil.getBoolean(node, "calm", false);
		if (calm && Float.isNaN(value)) value = 0;
	}
}

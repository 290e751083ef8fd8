package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Air pressure in hPa (mbar); trend is the recent change in hPa, its sign gives the direction,
 * NaN when unknown.
 */
public class Pressure extends YoNumber {
	public float trend = Float.NaN;

	@Override
	public void setNumber(YoNumber n) {
		super.setNumber(n);
		if (n instanceof Pressure) trend = ((Pressure) n).trend;
	}

	@Override
	public void clear() {
		super.clear();
		trend = Float.NaN;
	}

	@Override
	public void readJson(JSONObject node) {
		super.readJson(node);
		trend = JsonUtil.getFloat(node, "trend");
	}
}

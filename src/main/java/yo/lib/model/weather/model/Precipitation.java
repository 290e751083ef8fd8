package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Precipitation. mode is "rain" or "snow" (null when not told); intensity is "light", "regular",
 * "heavy" or "unknown", null when nothing falls; probability is 0..1 and rate is in mm, both NaN
 * when unknown.
 */
public class Precipitation {
	public String mode = null;
	public String intensity = null;
	public float probability = Float.NaN;
	public float rate = Float.NaN;

	/**
	 * True when something falls (or may fall, see probability).
	 */
	public boolean have() {
		return intensity != null;
	}

	public boolean isProvided() {
		return mode != null || intensity != null || !Float.isNaN(probability) || !Float.isNaN(rate);
	}

	public void setContent(Precipitation p) {
		mode = p.mode;
		intensity = p.intensity;
		probability = p.probability;
		rate = p.rate;
	}

	public void clear() {
		mode = null;
		intensity = null;
		probability = Float.NaN;
		rate = Float.NaN;
	}

	public void readJson(JSONObject node) {
		clear();
		if (node == null) return;
		mode = JsonUtil.getString(node, "mode");
		intensity = JsonUtil.getString(node, "intensity");
		probability = JsonUtil.getFloat(node, "probability");
	}

	@Override
	public String toString() {
		return "mode=" + mode + ", intensity=" + intensity + ", probability=" + probability + ", rate=" + rate;
	}
}

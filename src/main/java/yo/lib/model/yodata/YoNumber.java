package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A weather number: value (NaN when unknown) and the error id the server reported for it.
 */
public class YoNumber {
	public float value = Float.NaN;
	public String error = null;

	public float getValue() {
		return value;
	}

	public void setValue(float v) {
		value = v;
	}

	public boolean isProvided() {
		return !Float.isNaN(value);
	}

	public void setNumber(YoNumber n) {
		value = n.value;
		error = n.error;
	}

	/**
	 * Moves the value toward next by fraction i; an unknown value on either side is left as it is.
	 */
	public void interpolate(YoNumber next, float i) {
		if (Float.isNaN(value) || Float.isNaN(next.value)) return;
		value = value + (next.value - value) * i;
	}

	public void clear() {
		value = Float.NaN;
		error = null;
	}

	/**
	 * Reads {"value": v} or {"error": id}; a missing node clears.
	 */
	public void readJson(JSONObject node) {
		clear();
		if (node == null) return;
		value = JsonUtil.getFloat(node, "value");
		error = JsonUtil.getString(node, "error");
	}

	@Override
	public String toString() {
		return error != null ? "error=" + error : Float.toString(value);
	}
}

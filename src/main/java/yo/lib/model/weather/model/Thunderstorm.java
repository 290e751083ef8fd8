/*
 * Holds a yes/no thunderstorm reading and whether any reading was given at all; readJson resets
 * both before reading, and setContent copies both.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Thunderstorm: provided when the data says yes or no, have() when it says yes.
 */
public class Thunderstorm {
	private boolean myIsProvided = false;
	private boolean myHave = false;

	public boolean have() {
		return myHave;
	}

	public boolean isProvided() {
		return myIsProvided;
	}

	public void setContent(Thunderstorm t) {
		myIsProvided = t.myIsProvided;
		myHave = t.myHave;
	}

	public void clear() {
		myIsProvided = false;
		myHave = false;
	}

	public void readJson(JSONObject node) {
		clear();
		if (node == null) return;
		// Any present node counts as provided, even one without a "value", which then leaves have
		// false.
		myIsProvided = true;
		myHave = JsonUtil.getBoolean(node, "value", false);
	}

	@Override
	public String toString() {
		return myIsProvided ? Boolean.toString(myHave) : "null";
	}
}

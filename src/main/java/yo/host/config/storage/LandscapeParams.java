package yo.host.config.storage;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.storage.Options;

/**
 * The photo editor's parameters, handed to the editor as "extra_params" and stored back from its
 * result, kept under "landscapeParams" in the Options JSON. Strings, booleans and numbers are
 * kept.
 */
public class LandscapeParams {

	/**
	 * null when nothing is stored.
	 */
	public Bundle toBundle() {
		JSONObject json = getJson(false);
		if (json == null || json.length() == 0) return null;
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);
			if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
			else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
			else if (value instanceof Long) bundle.putLong(key, (Long) value);
			else if (value instanceof Number) bundle.putDouble(key, ((Number) value).doubleValue());
			else if (value instanceof String) bundle.putString(key, (String) value);
		}
		return bundle;
	}

	public void fromBundle(Bundle bundle) {
		JSONObject json = getJson(true);
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof Float) value = ((Float) value).doubleValue();
			if (value instanceof Boolean || value instanceof Number || value instanceof String) {
				try {
					json.put(key, value);
				} catch (org.json.JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}
		Options.getMainThreadInstance().invalidate();
	}

	private static JSONObject getJson(boolean doCreate) {
		return JsonUtil.getJsonObject(Options.getInstanceFor(doCreate).getJson(), "landscapeParams", doCreate);
	}
}

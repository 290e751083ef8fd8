package yo.host.config.storage;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.storage.Options;

/**
 * The global location context (settings that apply to all locations), kept under
 * "globalLocation" in the Options JSON as id, name and info (JSON text). null when not stored.
 */
public class LocationPrefs {

	public static String getId() {
		return JsonUtil.getString(getJson(), "id");
	}

	public static String getName() {
		return JsonUtil.getString(getJson(), "name");
	}

	public static String getInfo() {
		return JsonUtil.getString(getJson(), "info");
	}

	private static JSONObject getJson() {
		return JsonUtil.getJsonObject(Options.getInstance().getJson(), "globalLocation", false);
	}
}

package yo.host.model.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.storage.Options;

/**
 * Switches for TV screen features, kept under "features" in the Options JSON. Everything is on
 * unless switched off.
 */
public class FeatureFlags {

	public static boolean isHudEnabled() {
		return isEnabled("hud");
	}

	public static boolean isEnabled(String featureId) {
		return JsonUtil.getBoolean(getJson(), featureId, true);
	}

	private static JSONObject getJson() {
		return JsonUtil.getJsonObject(Options.getInstance().getJson(), "features", false);
	}
}

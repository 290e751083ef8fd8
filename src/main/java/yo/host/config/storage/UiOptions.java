package yo.host.config.storage;

import org.json.JSONObject;

import rs.lib.Config;
import rs.lib.json.JsonUtil;

import yo.host.storage.Options;

/**
 * HUD layout options, kept under "ui" in the Options JSON. Touch mode is off on TV.
 */
public class UiOptions {

	public static boolean isTouchMode() {
		return JsonUtil.getBoolean(getJson(), "touchMode", !Config.isTv);
	}

	/**
	 * Panels ("header", "forecastPanel", "timeBar") are visible unless switched off.
	 */
	public static boolean isVisible(String panelId) {
		return JsonUtil.getBoolean(JsonUtil.getJsonObject(getJson(), "visible", false), panelId, true);
	}

	private static JSONObject getJson() {
		return JsonUtil.getJsonObject(Options.getInstance().getJson(), "ui", false);
	}
}

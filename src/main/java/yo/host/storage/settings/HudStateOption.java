package yo.host.storage.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.storage.Options;

/**
 * Whether the HUD shows the expanded sky view, kept under "hud" in the Options JSON.
 */
public class HudStateOption {

	public static boolean isExpanded() {
		return JsonUtil.getBoolean(getJson(false), "expanded", true);
	}

	public static void setExpanded(boolean b) {
		JsonUtil.putBoolean(getJson(true), "expanded", b);
		Options.getMainThreadInstance().invalidate();
	}

	private static JSONObject getJson(boolean doCreate) {
		return JsonUtil.getJsonObject(Options.getInstanceFor(doCreate).getJson(), "hud", doCreate);
	}
}

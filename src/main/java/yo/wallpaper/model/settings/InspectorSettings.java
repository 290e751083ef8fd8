/*
 * Stores whether the wallpaper inspector is visible as the "visible" key under
 * "wallpaper/inspector" in the shared Options JSON, with false as the default. Reads pass
 * create=false. Writes create the path and invalidate the main-thread Options so the change is
 * picked up.
 */
package yo.wallpaper.model.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.host.storage.Options;

/**
 * Settings of wallpaper inspector (part of the wallpaper)
 */
public class InspectorSettings {

	public static boolean isVisible () {
		return JsonUtil.getBoolean(getInspectorJson(false), "visible", false);
	}
	
	public static void setVisible (boolean value) {
		JsonUtil.putBoolean(getInspectorJson(true), "visible", value);		
		Options.getMainThreadInstance().invalidate();
	}
	
	private static JSONObject getInspectorJson(boolean create) {
		JSONObject result = Options.getInstanceFor(create).getJson();
		result = JsonUtil.getJsonObject(result, "wallpaper/inspector", create);
		if (create) {
			Options.getMainThreadInstance().invalidate();
		}
		return result;
	}
}

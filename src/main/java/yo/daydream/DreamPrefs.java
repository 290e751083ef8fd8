/*
 * Stores the daydream settings in the shared Options JSON under a "dream" object, with volume one
 * level deeper under "dream"."sound". Getters pass doCreate false so that reading does not add
 * these objects, and they fall back to 0 or false. Setters create the path, write the value and
 * invalidate the main-thread Options, leaving apply() to the caller.
 */
package yo.daydream;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.storage.Options;

public class DreamPrefs {

	/**
	 * Volume is a fraction from 0 to 1; the settings screen divides its 0 to 100 slider value by
	 * 100 before storing it.
	 */
	public static float getVolume() {
		return JsonUtil.getFloat(getSoundJson(false), "volume", 0f);
	}

	public static void setVolume(float value) {
		JSONObject o = getSoundJson(true);
		JsonUtil.putDouble(o, "volume", (double) value);
		Options options = Options.getMainThreadInstance();
		options.invalidate();
	}

	public static void setFullscreen(boolean b) {
		JSONObject o = getDreamJson(true);
		JsonUtil.putBoolean(o, "fullscreen", b);
		Options options = Options.getMainThreadInstance();
		options.invalidate();
	}

	public static boolean isFullscreen() {
		return JsonUtil.getBoolean(getDreamJson(false), "fullscreen", false);
	}

	public static void setNightMode(boolean b) {
		JSONObject o = getDreamJson(true);
		JsonUtil.putBoolean(o, "nightMode", b);
		Options options = Options.getMainThreadInstance();
		options.invalidate();
	}

	public static boolean isNightMode() {
		return JsonUtil.getBoolean(getDreamJson(false), "nightMode", false);
	}

	private static JSONObject getSoundJson(boolean doCreate) {
		return JsonUtil.getJsonObject(getDreamJson(doCreate), "sound", doCreate);
	}
	private static JSONObject getDreamJson(boolean doCreate) {
		return JsonUtil.getJsonObject(Options.getInstanceFor(doCreate).getJson(), "dream", doCreate);
	}
}

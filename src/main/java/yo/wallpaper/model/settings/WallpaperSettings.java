/*
 * Static accessors for wallpaper preferences kept under the "wallpaper" object of the shared
 * Options JSON, with "parallax", "shift" and "sound" as nested objects. Getters reach the JSON
 * with create=false and pass a per-key default to JsonUtil. Setters fetch with create=true, write
 * the value and invalidate the main-thread Options instance. The private helpers at the bottom
 * resolve the nested objects through getWallpaperJson, so every path goes through the same Options
 * lookup.
 */
package yo.wallpaper.model.settings;

import org.json.JSONObject;

import rs.lib.device.DeviceInfo;
import rs.lib.json.JsonUtil;
import yo.host.storage.Options;

/**
 * Wallpaper settings object based on the main Options JSON.
 */
public class WallpaperSettings {

	public static void setSelectedLandscapeId(String id) {
		JsonUtil.putString(getWallpaperJson(true), "selectedLandscapeId", id);
		Options.getMainThreadInstance().invalidate();
	}

	public static String getSelectedLandscapeId() {
		return JsonUtil.getString(getWallpaperJson(false), "selectedLandscapeId", null);
	}

	public static void setDynamic(boolean value) {
		JsonUtil.putBoolean(getWallpaperJson(true), "dynamic", value);
		Options.getMainThreadInstance().invalidate();
	}

	/**
	 * @return true if dynamic weather is enabled
	 */
	public static boolean isDynamic() {
		// Defaults to true when nothing is stored, unlike most other flags in this class.
		return JsonUtil.getBoolean(getWallpaperJson(false), "dynamic", true);
	}

	public static boolean isParallaxEnabled() {
		// The flag lives in a nested "parallax" object, which only the setter below asks to
		// create.
		return JsonUtil.getBoolean(JsonUtil.findJsonObject(getWallpaperJson(false), "parallax"), "enabled", false);
	}

	public static void setParallaxEnabled(boolean value) {
		JsonUtil.putBoolean(JsonUtil.getJsonObject(getWallpaperJson(true), "parallax", true), "enabled", value);
		Options.getMainThreadInstance().invalidate();
	}

	public static float getSoundVolume() {
		JSONObject soundJson = getSoundJson(false);
		float volume = 0;
		// Handles a sound object that has an "enabled" flag but no "volume": enabled maps to 0.1
		// and disabled to 0. Otherwise "volume" is read with 0 as its default. For example,
		// {"enabled":true} gives 0.1f, while {"enabled":true,"volume":0.5} gives 0.5f. Once
		// setSoundVolume has stored a volume, the flag is no longer consulted.
		if (soundJson != null && soundJson.has("enabled") && !soundJson.has("volume")) {
			volume = JsonUtil.getBoolean(soundJson, "enabled", false) ? 0.1f : 0;
		}
		else {
			volume = JsonUtil.getFloat(soundJson, "volume", 0);
		}
		return volume;
	}
	
	public static void setShiftEnabled(boolean value) {
		JsonUtil.putBoolean(getShiftJson(true), "enabled", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isShiftEnabled() {
		// With nothing stored, shifting is on exactly when the device reports a navigation bar.
		return JsonUtil.getBoolean(getShiftJson(false), "enabled", DeviceInfo.getInstance().hasNavigationBar());
	}
	
	public static int getShiftPx() {
		// -1 means no explicit offset; the layout controllers then derive one from the navigation
		// bar height.
		return JsonUtil.getInt(getShiftJson(false), "px", -1);
	}
	
	public static void setSoundVolume(float volume) {
		// Stored as a double; getSoundVolume reads it back as a float.
		JsonUtil.putDouble(getSoundJson(true), "volume", volume);
		Options.getMainThreadInstance().invalidate();
	}

	/**
	 * 
	 * @return whether the widgets offer box should be shown
	 */
	public static boolean isShowWidgetsBox() {
		return JsonUtil.getBoolean(getWallpaperJson(false), "showWidgetsBox", true);
	}

	public static void setShowWidgetsBox(boolean value) {
		JsonUtil.putBoolean(getWallpaperJson(true), "showWidgetsBox", value);
		Options.getMainThreadInstance().invalidate();
	}

	public static boolean isWidgetsOffered() {
		return JsonUtil.getBoolean(getWallpaperJson(false), "wereWidgetsOffered", false);
	}

	public static void setWidgetsOffered(boolean value) {
		JsonUtil.putBoolean(getWallpaperJson(true), "wereWidgetsOffered", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isCentered() {
		return JsonUtil.getBoolean(getWallpaperJson(false), "centered", false);
	}

	public static void setCentered(boolean value) {
		JsonUtil.putBoolean(getWallpaperJson(true), "centered", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	public static boolean isDarkGlass() {
		return JsonUtil.getBoolean(getWallpaperJson(false), "darkGlass", false);
	}
	
	public static void setDarkGlass(boolean value) {
		JsonUtil.putBoolean(getWallpaperJson(true), "darkGlass", value);
		Options.getMainThreadInstance().invalidate();
	}
	
	
	/**
	 * Passes the same create flag to both levels, so a read asks neither the "wallpaper" object
	 * nor the nested one to be created.
	 */
	private static JSONObject getShiftJson(boolean create) {
		JSONObject wallpaper = getWallpaperJson(create);
		return JsonUtil.getJsonObject(wallpaper, "shift", create);
	}

	private static JSONObject getSoundJson(boolean create) {
		JSONObject wallpaper = getWallpaperJson(create);
		return JsonUtil.getJsonObject(wallpaper, "sound", create);
	}

	/**
	 * create goes both to Options.getInstanceFor and to getJsonObject. When it is true, the
	 * main-thread Options is invalidated here, before the caller writes, and each setter
	 * invalidates once more after writing.
	 */
	private static JSONObject getWallpaperJson(boolean create) {
		JSONObject root = Options.getInstanceFor(create).getJson();
		JSONObject result = JsonUtil.getJsonObject(root, "wallpaper", create);
		if (create) {
			Options.getMainThreadInstance().invalidate();
		}
		return result;
	}

}

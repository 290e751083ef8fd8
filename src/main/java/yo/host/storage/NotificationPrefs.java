/*
 * Keeps notification settings as keys of the "notification" node in Options. Getters read through
 * getJson(false) and fall back to per-key defaults: off for enabled; on for forecast, lock screen
 * and status-bar temperature; THEME_DEFAULT for the theme. Setters write through getJson(true),
 * which creates the node when needed, and then invalidate the main-thread Options instance.
 */
package yo.host.storage;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Notification settings, kept under "notification" in the Options JSON. Each setting has one key,
 * read by both the notification controller and the settings screen.
 */
public class NotificationPrefs {
	public static final String THEME_DEFAULT = "default";

	public static boolean isEnabled() {
		// Notifications stay off until they are switched on explicitly.
		return JsonUtil.getBoolean(getJson(false), "enabled", false);
	}

	public static void setEnabled(boolean b) {
		setBoolean("enabled", b);
	}

	/**
	 * The big view holds the forecast.
	 */
	public static boolean isShowForecast() {
		return JsonUtil.getBoolean(getJson(false), "showForecast", true);
	}

	public static void setShowForecast(boolean b) {
		setBoolean("showForecast", b);
	}

	public static boolean isShowOnLockScreen() {
		return JsonUtil.getBoolean(getJson(false), "showOnLockScreen", true);
	}

	public static void setShowOnLockScreen(boolean b) {
		setBoolean("showOnLockScreen", b);
	}

	public static boolean isTemperatureInStatusBar() {
		return JsonUtil.getBoolean(getJson(false), "temperatureInStatusBar", true);
	}

	public static void setTemperatureInStatusBar(boolean b) {
		setBoolean("temperatureInStatusBar", b);
	}

	/**
	 * Never null.
	 */
	public static String getTheme() {
		return JsonUtil.getString(getJson(false), "theme", THEME_DEFAULT);
	}

	public static void setTheme(String theme) {
		// A null theme is stored as THEME_DEFAULT, so a written theme never reads back as null.
		JsonUtil.putString(getJson(true), "theme", theme != null ? theme : THEME_DEFAULT);
		Options.getMainThreadInstance().invalidate();
	}

	private static void setBoolean(String key, boolean b) {
		JsonUtil.putBoolean(getJson(true), key, b);
		Options.getMainThreadInstance().invalidate();
	}

	private static JSONObject getJson(boolean doCreate) {
		// Reads pass false and create nothing; writes pass true.
		return JsonUtil.getJsonObject(Options.getInstanceFor(doCreate).getJson(), "notification", doCreate);
	}
}

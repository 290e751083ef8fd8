package yo.host.storage;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Debug settings, kept under "debug" in the Options JSON. serverUrl, when set, replaces the
 * built-in weather server url at start.
 */
public class DebugPrefs {

	public static String getServerUrl() {
		return JsonUtil.getString(getJson(false), "serverUrl", null);
	}

	/**
	 * null removes the stored url.
	 */
	public static void setServerUrl(String url) {
		JSONObject o = getJson(true);
		if (url == null) {
			o.remove("serverUrl");
		}
		else {
			JsonUtil.putString(o, "serverUrl", url);
		}
		Options.getMainThreadInstance().invalidate();
	}

	public static boolean isDebugMode() {
		return JsonUtil.getBoolean(getJson(false), "debugMode", false);
	}

	public static void setDebugMode(boolean b) {
		setBoolean("debugMode", b);
	}

	/**
	 * The debug menu item is shown in debug mode.
	 */
	public static boolean isDebugMenuVisible() {
		return isDebugMode();
	}

	public static boolean isFpsCounter() {
		return JsonUtil.getBoolean(getJson(false), "fpsCounter", false);
	}

	public static void setFpsCounter(boolean b) {
		setBoolean("fpsCounter", b);
	}

	public static boolean isDebugPanel() {
		return JsonUtil.getBoolean(getJson(false), "debugPanel", false);
	}

	public static void setDebugPanel(boolean b) {
		setBoolean("debugPanel", b);
	}

	public static boolean isCopyrightHidden() {
		return JsonUtil.getBoolean(getJson(false), "copyrightHidden", false);
	}

	public static boolean isSeekScaleEnabled() {
		return JsonUtil.getBoolean(getJson(false), "seekScale", false);
	}

	private static void setBoolean(String key, boolean b) {
		JsonUtil.putBoolean(getJson(true), key, b);
		Options.getMainThreadInstance().invalidate();
	}

	/**
	 * Writers pass true to create the node; reading creates nothing.
	 */
	private static JSONObject getJson(boolean doCreate) {
		return JsonUtil.getJsonObject(Options.getInstanceFor(doCreate).getJson(), "debug", doCreate);
	}
}

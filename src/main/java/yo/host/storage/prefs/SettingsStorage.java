package yo.host.storage.prefs;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.storage.Options;

/**
 * Inspector panel state, kept under "inspector" in the Options JSON.
 */
public class SettingsStorage {

	public static boolean isInspectorOpen() {
		return JsonUtil.getBoolean(getJson(false), "open", true);
	}

	public static void setInspectorOpen(boolean b) {
		JsonUtil.putBoolean(getJson(true), "open", b);
		Options.getMainThreadInstance().invalidate();
	}

	/**
	 * The swipe hint is needed until the user has swiped the inspector once.
	 */
	public static boolean needsSwipeHint() {
		return !JsonUtil.getBoolean(getJson(false), "swiped", false);
	}

	public static void onInspectorSwiped() {
		if (!needsSwipeHint()) return;
		JsonUtil.putBoolean(getJson(true), "swiped", true);
		Options.getMainThreadInstance().invalidate();
	}

	private static JSONObject getJson(boolean doCreate) {
		return JsonUtil.getJsonObject(Options.getInstanceFor(doCreate).getJson(), "inspector", doCreate);
	}
}

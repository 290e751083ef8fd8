/*
 * Stores launch statistics, rating and hint flags and user switches as keys of the "host" node in
 * the Options JSON. Reads go through getJson(false) and fall back to each key's own default when
 * the node or key is absent. Writes go through getJson(true), so the node is created on first
 * write, and most then invalidate the main-thread Options instance, while applyExpanded and
 * applyCollapsed call apply on it instead. Install age and the presence of the free package come
 * from the package manager rather than from the JSON.
 */
package yo.host.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.json.JsonUtil;

/**
 * App-wide host settings, kept under "host" in the Options JSON: launch statistics, rating and
 * hint state, and the user's feature switches. Setters only invalidate Options.
 */
public class HostSettings {

	public static long getLaunchCount() {
		// A launch count that was never recorded reads as 0.
		return JsonUtil.getLong(getJson(false), "launchCount", 0);
	}

	public static void setLaunchCount(long count) {
		JsonUtil.putLong(getJson(true), "launchCount", count);
		invalidate();
	}

	/**
	 * null when the app was never seen.
	 */
	public static Date getLastSeenDate() {
		// -1 stands for a missing "lastSeen" key; any other stored millisecond value becomes a
		// Date.
		long ms = JsonUtil.getLong(getJson(false), "lastSeen", -1);
		return ms == -1 ? null : new Date(ms);
	}

	public static void setLastSeenDate(Date date) {
		// The date must not be null, since getTime is called on it directly.
		JsonUtil.putLong(getJson(true), "lastSeen", date.getTime());
		invalidate();
	}

	/**
	 * Whole days since the package was first installed.
	 */
	public static long getDaysSinceInstall() {
		Context context = Dispatcher.getInstance().getContext();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Integer division floors to whole days: installed 36 hours ago gives 129600000 /
			// 86400000 = 1. A clock set before the install time gives a negative count.
			return (System.currentTimeMillis() - info.firstInstallTime) / (24L * 60 * 60 * 1000);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package manager does not know this package, the age reads as 0 days.
			return 0;
		}
	}

	public static boolean isFreeEditionInstalled() {
		try {
			// Only whether the lookup succeeds matters; the returned info is discarded, and
			// NameNotFoundException means the package is not installed.
			Dispatcher.getInstance().getContext().getPackageManager().getPackageInfo("yo.app.free", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isRateClicked() {
		return getBoolean("rateClicked", false);
	}

	public static void onRateClicked() {
		setBoolean("rateClicked", true);
	}

	/**
	 * A rating sent to the store also counts as a rate click.
	 */
	public static void markRated() {
		setBoolean("rated", true);
		// Both flags are written, each followed by its own invalidate.
		setBoolean("rateClicked", true);
	}

	public static void setRateDialogShown(boolean b) {
		setBoolean("rateDialogShown", b);
	}

	public static void onPhotoLandscapeMade() {
		setBoolean("photoLandscapeMade", true);
	}

	public static boolean isFirstHintSeen() {
		return getBoolean("firstHintSeen", false);
	}

	public static boolean isSecondHintSeen() {
		return getBoolean("secondHintSeen", false);
	}

	public static boolean isThirdHintSeen() {
		return getBoolean("thirdHintSeen", false);
	}

	public static boolean isFourthHintSeen() {
		return getBoolean("fourthHintSeen", false);
	}

	public static boolean isSoundEnabled() {
		return getBoolean("sound", true);
	}

	public static boolean isShakeEventEnabled() {
		return getBoolean("shake", true);
	}

	public static boolean isFunEnabled() {
		return getBoolean("fun", true);
	}

	public static void setFunEnabled(boolean b) {
		setBoolean("fun", b);
	}

	/**
	 * Special events (holidays and such) follow the fun switch.
	 */
	public static boolean isSpecialEventsEnabled() {
		// There is no key of its own, so turning fun off also turns these off.
		return isFunEnabled();
	}

	public static boolean isAmelieEnabled() {
		return isFunEnabled();
	}

	public static boolean isImmersive() {
		return getBoolean("immersive", true);
	}

	public static boolean isStatusBarHidden() {
		return getBoolean("statusBarHidden", false);
	}

	public static boolean isInfoVisible() {
		return getBoolean("infoVisible", true);
	}

	public static boolean isCopyrightHidden() {
		return getBoolean("copyrightHidden", false);
	}

	public static boolean isInterstitialEnabled() {
		return getBoolean("interstitial", true);
	}

	public static boolean isLandscapeSelected() {
		// Any stored string counts as a selection; only a missing key gives false.
		return JsonUtil.getString(getJson(false), "selectedLandscape", null) != null;
	}

	public static void saveSelectedLandscape(String landscapeId) {
		JsonUtil.putString(getJson(true), "selectedLandscape", landscapeId);
		invalidate();
	}

	public static void clearLandscapeSelection() {
		// Removing the key makes isLandscapeSelected false again; getJson(true) guarantees the
		// node exists before remove is called on it.
		getJson(true).remove("selectedLandscape");
		invalidate();
	}

	/**
	 * Commits the HUD state written through HudStateOption.
	 */
	public static void applyExpanded() {
		// Unlike the setters, this calls apply on Options rather than invalidate.
		Options.getMainThreadInstance().apply();
	}

	public static void applyCollapsed() {
		Options.getMainThreadInstance().apply();
	}

	/**
	 * Reads never create the node, so with no "host" node every key yields defaultValue.
	 */
	private static boolean getBoolean(String key, boolean defaultValue) {
		return JsonUtil.getBoolean(getJson(false), key, defaultValue);
	}

	private static void setBoolean(String key, boolean b) {
		JsonUtil.putBoolean(getJson(true), key, b);
		invalidate();
	}

	private static void invalidate() {
		Options.getMainThreadInstance().invalidate();
	}

	/**
	 * doCreate chooses both which Options instance is used and whether a missing "host" node is
	 * created.
	 */
	private static JSONObject getJson(boolean doCreate) {
		return JsonUtil.getJsonObject(Options.getInstanceFor(doCreate).getJson(), "host", doCreate);
	}
}

package yo.host.config;

import rs.lib.event.ChangeNotifier;

import yo.host.model.AppSettings;

/**
 * The licence. A free build stays locked until a purchase, a redeemed code or a restore unlocks
 * it; the unlock lives in memory only, so that no stored setting can pass the check (the unlock
 * SDK restores it). While free, the forecast is limited to FREE_WEATHER_DAYS days.
 */
public class EditionState {
	public static final int FREE_WEATHER_DAYS = 3;

	public ChangeNotifier onChange = new ChangeNotifier();

	private boolean myIsUnlocked;

	/**
	 * Free means a free build that was not unlocked.
	 */
	public boolean isFree() {
		return AppSettings.edition == AppSettings.Edition.FREE && !isUnlocked();
	}

	public boolean isUnlocked() {
		return myIsUnlocked;
	}

	/**
	 * Main thread. onChange fires on a change only.
	 */
	public void setUnlocked(boolean b) {
		if (isUnlocked() == b) return;
		myIsUnlocked = b;
		onChange.dispatch(null);
	}

	/**
	 * Days of forecast shown, -1 for no limit.
	 */
	public int getWeatherDaysLimit() {
		return isFree() ? FREE_WEATHER_DAYS : -1;
	}
}

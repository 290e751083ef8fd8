package yo.host.state;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.net.InternetAccessLock;

import yo.host.Host;
import yo.host.model.AppSettings;
import yo.host.storage.Options;

/**
 * Ad state: ads run in the free edition only, not while internet access is locked, and not
 * while a reward (REWARD_DAYS without ads) is active. The reward end is kept as "rewardUntil"
 * (ms) under "hostState" in the Options JSON.
 */
public class HostState {
	public static final int REWARD_DAYS = 7;

	public boolean getAdsAllowed() {
		return AppSettings.isAdsAllowed() && Host.getInstance().getAppSettings().getEditionState().isFree();
	}

	public boolean isAdsBlocked() {
		return InternetAccessLock.isLocked();
	}

	public boolean isRewardActive() {
		return System.currentTimeMillis() < JsonUtil.getLong(getJson(false), "rewardUntil", 0);
	}

	/**
	 * Main thread.
	 */
	public void grantReward() {
		JsonUtil.putLong(getJson(true), "rewardUntil", System.currentTimeMillis() + REWARD_DAYS * 24L * 60 * 60 * 1000);
		Options.getMainThreadInstance().invalidate();
	}

	private static JSONObject getJson(boolean doCreate) {
		return JsonUtil.getJsonObject(Options.getInstanceFor(doCreate).getJson(), "hostState", doCreate);
	}
}

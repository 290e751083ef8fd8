package yo.host;

import java.util.HashMap;
import java.util.Map;

import rs.lib.event.ChangeNotifier;

/**
 * Remote settings of the app. There is no remote config service here, so the local defaults
 * below are the values; configChangedSignal fires when values change.
 */
public class RemoteConfigController {
	public ChangeNotifier configChangedSignal = new ChangeNotifier();

	private Map<String, String> myValues = new HashMap<String, String>();

	public RemoteConfigController() {
		myValues.put("show_weather_error_feedback", "true");
		myValues.put("show_landscape_menu_item", "true");
		myValues.put("overflow_notification_text", "");
		myValues.put("adincube_banner_enabled", "false");
		myValues.put("adincube_interstitial_enabled", "false");
	}

	/**
	 * false for an unknown key.
	 */
	public boolean getBoolean(String key) {
		return "true".equals(myValues.get(key));
	}

	/**
	 * null for an unknown key.
	 */
	public String getString(String key) {
		return myValues.get(key);
	}

	public boolean isAdInCubeEnabled() {
		return getBoolean("adincube_banner_enabled");
	}

	public boolean isAdInCubeInterstitialEnabled() {
		return getBoolean("adincube_interstitial_enabled");
	}
}

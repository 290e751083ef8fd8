package yo.app.activity;

import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.locale.LocaleManager;

import yo.host.Host;
import yo.host.model.AppSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

/**
 * Shares the weather shown: the location, the current temperature and description, and the
 * store link, through the system chooser (request code 11).
 */
public class StorageHelper {
	private MainFragment fragment;

	public StorageHelper(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void share() {
		LocationInfo info = fragment.getLocationInfo();
		String text = LocaleManager.translate("Weather");
		if (info != null) {
			text += " " + info.getName();
		}
		Weather weather = fragment.getController().getModel().getMomentModel().weather;
		text += ": " + WeatherUtil.formatTemperature(weather, true) + ", " + WeatherUtil.formatDescription(weather);
		text += "\n" + AppSettings.getStoreUrl();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, LocaleManager.translate("Weather"));
		intent.putExtra(Intent.EXTRA_TEXT, text);
		fragment.beginExternalActivity();
		fragment.startActivityForResult(Intent.createChooser(intent, LocaleManager.translate("Share")), 11);
	}

	/**
	 * The chooser came back.
	 */
	public void onSourceChosen() {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("shared").build());
	}

	public void dispose() {
		fragment = null;
	}
}

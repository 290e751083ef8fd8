package yo.app.activity;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;

import rs.lib.Dispatcher;
import rs.lib.locale.LocaleManager;

import yo.app.debug.FrameCapture;
import yo.host.Host;
import yo.host.model.AppSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

/**
 * Shares the weather shown: a picture of the screen as the renderer draws it, stored in the app's
 * pictures folder (the FileProvider's "pictures" path), with the location, the current temperature
 * and description and the store link, through the system chooser (request code 11).
 */
public class StorageHelper {
	private MainFragment fragment;

	public StorageHelper(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void share() {
		File dir = fragment.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			// no shared storage: the text alone
			send(null);
			return;
		}
		final FrameCapture capture = new FrameCapture(fragment.getController().getRootController().getRenderer(), dir, 1);
		capture.onFinish = new Runnable() {
			@Override
			public void run() {
				Dispatcher.getInstance().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						if (fragment != null) send(capture.getLastFile());
					}
				});
			}
		};
		capture.start();
	}

	private void send(File picture) {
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
		if (picture != null) {
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(fragment.getActivity(), "yo.app.fileprovider", picture));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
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

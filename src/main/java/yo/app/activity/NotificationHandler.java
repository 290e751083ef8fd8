package yo.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Log2;

import yo.host.Host;

/**
 * Opens what a push notification points at: the app was started from it with origin
 * "firebase-notification", and its "url" extra, when present, is opened in the browser.
 */
public class NotificationHandler {
	private MainFragment fragment;

	public NotificationHandler(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void handleIntent(Intent intent) {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("notification").setAction("open").build());
		String url = intent.getStringExtra("url");
		if (url == null) {
			return;
		}
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			fragment.startActivity(view);
		} catch (ActivityNotFoundException e) {
			Log2.exception(e);
		}
	}

	public void dispose() {
		fragment = null;
	}
}

package yo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import rs.lib.Dispatcher;
import rs.lib.locale.LocaleManager;

/**
 * Offers the full version when a locked feature is asked for.
 */
public class FeatureManager {
	private AppController app;

	public FeatureManager(AppController app) {
		this.app = app;
	}

	/**
	 * May be called from any thread; the offer is shown on the main thread.
	 */
	public void requestUnlock() {
		Dispatcher.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (app.isDisposing() || app.getFragment() == null) {
					return;
				}
				Activity activity = app.getFragment().getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(LocaleManager.translate("This feature is available in the Full Version"));
				builder.setPositiveButton(LocaleManager.translate("Get Full Version"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.openStore();
					}
				});
				builder.setNegativeButton(LocaleManager.translate("Cancel"), null);
				builder.create().show();
			}
		});
	}
}

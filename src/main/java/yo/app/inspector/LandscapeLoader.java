/*
 * Checks once, on the GL thread, whether the stage's landscape failed to load; if it did, it logs
 * the error and shows a long toast on the UI thread. dispose() clears the fragment, so each queued
 * task checks it again before using it.
 */
package yo.app.inspector;

import android.widget.Toast;

import rs.lib.Log2;
import rs.lib.locale.LocaleManager;

import yo.app.activity.MainFragment;
import yo.lib.stage.YoStage;

/**
 * Reports, once the app is shown, a landscape that failed to load (the sky is shown instead).
 */
public class LandscapeLoader {
	private MainFragment fragment;

	public LandscapeLoader(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void start() {
		fragment.getController().threadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (fragment == null || fragment.isDisposing()) return;
				YoStage stage = fragment.getController().getRootController().stageView.yoStage;
				// Null means the landscape loaded, so there is nothing to report.
				final Exception error = stage.getLandscapeLoadError();
				if (error == null) return;
				Log2.warning("landscape load failed, " + error);
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (fragment == null || fragment.isDisposing()) return;
						Toast.makeText(fragment.getActivity(), LocaleManager.translate("Landscape not loaded"), Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	public void dispose() {
		fragment = null;
	}
}

/*
 * Creates a TvController on a RelativeLayout in onCreateView, passes the fragment's start, resume,
 * pause and stop on to it, then disposes it in onDestroy and sets the field to null. Stage work is
 * posted to the controller's threadController. The info button's action is posted back to the main
 * thread before an activity starts. Each posted runnable first checks that myController is
 * non-null and not disposing, because a post can run after onDestroy. onActivityResult routes
 * picks by request code to selectLocation or selectLandscapeInternal.
 */
package yo.tv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import rs.lib.Dispatcher;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;

import yo.host.Host;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.options.SettingsActivity;
import yo.lib.model.server.YoServer;

/**
 * The TV screen: TvController's landscape and TV HUD fill the fragment. The info button opens the
 * location search, whose pick becomes the shown location; the Landscape button opens the landscape
 * organizer, whose pick becomes the location's landscape.
 */
public class TvFragment extends Fragment {
	/**
	 * These codes tell the results apart in onActivityResult. REQUEST_SETTINGS is also the code
	 * closeSettings passes to finishActivity.
	 */
	private static final int REQUEST_SETTINGS = 1;
	private static final int REQUEST_LANDSCAPE = 2;
	private static final int REQUEST_LOCATION = 3;

	/**
	 * Null before onCreateView and after onDestroy, which is why posted runnables and
	 * onActivityResult test it.
	 */
	private TvController myController;
	private Navigator myNavigator = new Navigator();

	/**
	 * Runs on the GL thread once the app has started; the TV screen exists by then.
	 */
	private EventListener myStartedListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The stage view is read, and the info listener added, only after posting to the
			// controller's thread.
			myController.threadController.post(new Runnable() {
				@Override
				public void run() {
					if (myController == null || myController.isDisposing()) return;
					// The cast relies on createScreen in TvController returning a
					// TvScreenController.
					TvScreenController screen = (TvScreenController)myController.getRootController().stageView;
					screen.getInfoButton().onAction.add(myInfoListener);
				}
			});
		}
	};

	private EventListener myInfoListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The search activity is started from a post to the main thread controller, and that
			// post is skipped once the fragment is destroyed.
			Dispatcher.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (myController != null) {
						openLocationSearch();
					}
				}
			});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout content = new RelativeLayout(getActivity());
		myController = new TvController(this);
		myController.initView();
		myController.onStarted.add(myStartedListener);
		myController.attachTo(content);
		return content;
	}

	@Override
	public void onStart() {
		super.onStart();
		myController.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		myController.onResume();
	}

	@Override
	public void onPause() {
		// Controller first, then super: the reverse of onStart and onResume, where super runs
		// first.
		myController.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		myController.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The started listener is removed before dispose. The field is then cleared so that
		// pending posts and late results see null and return.
		myController.onStarted.remove(myStartedListener);
		myController.dispose();
		myController = null;
		super.onDestroy();
	}

	public TvController getController() {
		return myController;
	}

	public Navigator getNavigator() {
		return myNavigator;
	}

	/**
	 * Opens the landscape organizer on the given landscape string of the location.
	 */
	public void showLandscape(String landscape) {
		Intent intent = new Intent(getActivity(), LandscapeOrganizerActivity.class);
		intent.putStringArrayListExtra("ids", Host.getInstance().getAppSettings().getFavoriteLandscapes().getIds());
		intent.putExtra("selectedLandscapeString", landscape);
		intent.putExtra("extra_open_camera_enabled", false);
		startActivityForResult(intent, REQUEST_LANDSCAPE);
	}

	/**
	 * Hands a remote key to the TV screen's controls on the GL thread; before that thread runs
	 * the key is dropped.
	 */
	public void handleKey(final int keyCode) {
		if (myController.threadController == null) return;
		myController.threadController.post(new Runnable() {
			@Override
			public void run() {
				if (myController == null || myController.isDisposing()) return;
				TvScreenController screen = (TvScreenController)myController.getRootController().stageView;
				// The screen is checked on the controller's thread, since a key can arrive before
				// the stage view exists.
				if (screen != null) screen.getControls().handleKey(keyCode);
			}
		});
	}

	public void openLocationSearch() {
		Intent intent = new Intent(getActivity(), TvLocationSearchActivity.class);
		// LocationInfoLoadFragment in the search activity builds its request url from these two
		// extras.
		intent.putExtra("extraLocationServerUrl", YoServer.geti().locationServerUrl);
		intent.putExtra("extraLanguage", LocaleManager.getLanguage(LocaleManager.getLocale()));
		startActivityForResult(intent, REQUEST_LOCATION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results, results with no data and results after onDestroy are ignored. A
		// settings result matches neither branch below and does nothing.
		if (resultCode != Activity.RESULT_OK || data == null || myController == null) {
			return;
		}
		if (requestCode == REQUEST_LOCATION) {
			final String locationId = data.getStringExtra("extraLocationId");
			myController.threadController.post(new Runnable() {
				@Override
				public void run() {
					if (myController == null || myController.isDisposing()) return;
					myController.selectLocation(locationId, true);
				}
			});
		}
		else if (requestCode == REQUEST_LANDSCAPE) {
			final String landscape = data.getStringExtra("selectedLandscapeString");
			// A landscape result without a string is dropped before anything is posted.
			if (landscape == null) return;
			myController.threadController.post(new Runnable() {
				@Override
				public void run() {
					if (myController == null || myController.isDisposing()) return;
					myController.selectLandscapeInternal(landscape, true, false);
				}
			});
		}
	}

	/**
	 * Opens and closes the settings screen over the TV screen.
	 */
	public class Navigator {

		public void openSettings() {
			startActivityForResult(new Intent(getActivity(), SettingsActivity.class), REQUEST_SETTINGS);
		}

		public void closeSettings() {
			getActivity().finishActivity(REQUEST_SETTINGS);
		}
	}
}

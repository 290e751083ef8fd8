package yo.app.activity;

import android.view.ViewGroup;
import android.widget.TextView;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;

import yo.app.AdsConfig;
import yo.app.AppController;
import yo.app.R;
import yo.app.inspector.RootController;
import yo.host.Host;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The AppController of MainFragment. Location permission requests go to the fragment. A null
 * fragment (a test host that only shows the view) is allowed; the application context is used
 * then.
 */
public class MainController extends AppController {

	public MainController(MainFragment fragment) {
		super(fragment != null ? fragment.getActivity() : Dispatcher.getInstance().getContext());
		this.fragment = fragment;
	}

	@Override
	public void requestLocationPermission(AdsConfig callback) {
		((MainFragment)fragment).requestLocationPermission(callback);
	}

	/**
	 * The fragment answers each request once, so there is nothing to withdraw.
	 */
	@Override
	public void cancelLocationPermissionRequest(AdsConfig callback) {
	}

	/**
	 * The ad banner's container in the fragment's layout; null without a fragment.
	 */
	@Override
	public ViewGroup getOverlayView() {
		return fragment == null ? null : (ViewGroup)((MainFragment)fragment).rootView.findViewById(R.id.ads_container);
	}

	/**
	 * The "remove ads" text above the banner; null without a fragment.
	 */
	@Override
	public TextView getTextView() {
		return fragment == null ? null : (TextView)((MainFragment)fragment).rootView.findViewById(R.id.ads_remove_text);
	}

	public RootController getView() {
		return getRootController();
	}

	/**
	 * The activity reports a user interaction; the root view passes it on to its listeners.
	 */
	public void handleActivityEvent() {
		RootController root = getRootController();
		if (root == null || root.view == null) {
			return;
		}
		root.view.onUserInteraction.dispatch(new Event("userInteraction"));
	}

	public boolean isFinishing() {
		return fragment.getActivity().isFinishing();
	}

	/**
	 * One of the app's own activities is about to cover the screen: the stage sleeps until
	 * resumeRendering.
	 */
	public void beginExternalActivity() {
		if (threadController == null) {
			return;
		}
		threadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (isDisposing()) return;
				getScreenController().pause();
			}
		});
	}

	public void resumeRendering() {
		threadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (isDisposing()) return;
				getScreenController().resume();
			}
		});
	}

	/**
	 * Replaces a photo landscape shown for the current location with the default landscape.
	 */
	public void clearPhotoLandscape() {
		threadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (isDisposing()) return;
				Landscape landscape = getRootController().stageView.yoStage.getLandscape();
				if (landscape == null || !LandscapeInfo.TYPE_PICTURE.equals(landscape.info.getType())) {
					return;
				}
				String defaultId = Host.getInstance().getAppSettings().getFavoriteLandscapes().getDefaultId();
				selectLandscapeInternal(defaultId, false, false);
			}
		});
	}

	public Debugger getStageDebugger() {
		return new Debugger(false);
	}

	public Debugger getOverlayDebugger() {
		return new Debugger(true);
	}

	/**
	 * A debug view over the stage (the stage inspector, or the overlay bounds); closing it turns
	 * its switch off. Runs on the GL thread.
	 */
	public class Debugger {
		private final boolean myIsOverlay;

		private Debugger(boolean overlay) {
			myIsOverlay = overlay;
		}

		public void close() {
			if (myIsOverlay) {
				Log2.debugOverlay = false;
			}
			else {
				Log2.debugStage = false;
			}
			RootController root = getRootController();
			if (root != null && root.stageView != null) {
				root.stageView.invalidate();
			}
		}
	}
}

package yo.app.inspector;

import yo.app.AppController;
import yo.app.ads.AdBannerController;
import yo.app.ads.AdManager;
import yo.app.inspector.panel.OverlayPanel;
import yo.host.control.WaitScreenController;
import yo.host.control.YoStageController;

/**
 * The app screen's runtime parts besides the display tree: the wait screen that covers location
 * and landscape switches, the ads, the open overlay panel and the callbacks the host sets.
 */
public class ScreenController {
	/**
	 * Run on a single tap on the landscape, once the double-tap time has passed without a second
	 * tap (a double tap stops the playback); by default it plays the day.
	 */
	public Runnable tapAction = new Runnable() {
		@Override
		public void run() {
			app.getFeatureController().startPlayback();
		}
	};
	/**
	 * Run when the HUD asks for the debug view; set by the host, may stay null.
	 */
	public Runnable onDebugRequest;
	/**
	 * Run when the screen asks its host to close (the daydream's exit).
	 */
	public Runnable exitCallback;

	private AppController app;
	private WaitScreenController myWaitScreenController;
	private AdBannerController myAdBannerController;
	private AdManager myAdManager;
	private OverlayPanel myOpenPanel;
	private boolean myIsPaused = false;

	public ScreenController(AppController app) {
		this.app = app;
	}

	public void setWaitScreenController(WaitScreenController value) {
		myWaitScreenController = value;
	}

	/**
	 * The wait screen's controller: tasks added to it run behind the wait screen.
	 */
	public WaitScreenController getWaitScreenController() {
		return myWaitScreenController;
	}

	/**
	 * Called on the GL thread once the stage view is created; brings the wait screen back over it,
	 * as it covers the location and landscape switches from now on.
	 */
	public void onPreloadFinished() {
		RootController root = app.getRootController();
		root.getStage().addChild(root.waitScreen);
	}

	public void createAds() {
		myAdBannerController = new AdBannerController(app);
	}

	/**
	 * Starts the banner made by createAds and the interstitial logic; called once the app is shown.
	 * The interstitial manager exists only from here on, as it can be stopped only once started.
	 */
	public void showAds() {
		if (myAdBannerController != null) {
			myAdBannerController.start();
			myAdManager = new AdManager(app);
			myAdManager.start();
		}
	}

	public AdBannerController getAdBannerController() {
		return myAdBannerController;
	}

	public AdManager getAdManager() {
		return myAdManager;
	}

	public OverlayPanel getOpenPanel() {
		return myOpenPanel;
	}

	public void setOpenPanel(OverlayPanel value) {
		myOpenPanel = value;
	}

	public AppStageController getStageController() {
		return (AppStageController)app.getStageController();
	}

	/**
	 * Runs on the GL thread; stops the stage's animation while the screen is covered.
	 */
	public void pause() {
		if (myIsPaused) {
			return;
		}
		myIsPaused = true;
		YoStageController stageController = app.getStageController();
		if (stageController != null) {
			stageController.requestSleep();
		}
	}

	public void resume() {
		if (!myIsPaused) {
			return;
		}
		myIsPaused = false;
		YoStageController stageController = app.getStageController();
		if (stageController != null) {
			stageController.releaseSleep();
		}
	}

	public void dispose() {
		if (myAdBannerController != null) {
			myAdBannerController.stop();
			myAdBannerController = null;
		}
		if (myAdManager != null) {
			myAdManager.stop();
			myAdManager = null;
		}
		myOpenPanel = null;
		app = null;
	}
}

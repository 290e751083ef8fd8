package yo.app.ads;

import rs.lib.Config;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Ticker;

import yo.app.AppController;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.state.HostState;
import yo.host.storage.HostSettings;

/**
 * Decides when interstitial ads are shown.
 */
public class AdManager {
    private AppController app;
    private Ticker timer;
    private AdInterstitialBase adMode;
    private boolean adsEnabled = false;

    private boolean disposed = false;

    private boolean pendingCheck = false;
    /**
     * While this is true, start() and config changes always pick AdMobInterstitialController.
     */
    private static boolean forceNoAds = true;
    /**
     * The first eligible check is skipped. After each show this is set to 4, so the next four
     * eligible checks are skipped.
     */
    private int skipCount = 1;
    private boolean waitingForBanner = false;
    
    private EventListener onPurchaseChanged = new EventListener() {

        @Override
        public void onEvent(Event event) {
            // adMode is null after stop(), so config changes that arrive then are ignored.
            if (adMode == null) {
                return;
            }
            boolean adsAllowed = forceNoAds ? false : Host.getInstance().getRemoteConfig().isAdInCubeEnabled();
            if (adsEnabled != adsAllowed) {
                adsEnabled = adsAllowed;
                // Listeners move from the old controller to the new one before it starts loading.
                adMode.readyEvent.remove(onAdsStateChanged);
                adMode.closedEvent.remove(onBannerHidden);
                adMode.dispose();
                adMode = adsEnabled ? new AicInterstitialController(AdManager.this) : new AdMobInterstitialController(AdManager.this);
                adMode.readyEvent.add(onAdsStateChanged);
                adMode.closedEvent.add(onBannerHidden);
                adMode.load();
            }
        }
    };
	
	private EventListener onStageChanged = new EventListener() {

		@Override
		public void onEvent(Event event) {
			checkBannerState();
		}
	};
	
	private EventListener onPauseEvent = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			checkBannerState();
		}
	};
	
	private EventListener onMomentEvent = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			checkBannerState();
		}
	};
	
	private EventListener onLanguageChanged = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			checkBannerState();
		}
	};
	
	private EventListener onAdsStateChanged = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			checkBannerState();
		}
	};
	
	private EventListener onBannerHidden = new EventListener() {

		@Override
		public void onEvent(Event event) {
			waitingForBanner = false;
		}
	};
	
	private EventListener onTimerTick = new EventListener() {

		@Override
		public void onEvent(Event event) {
        }
	};

	public AdManager(AppController app) {
		this.app = app;
        // 5 * 60 * 1000 = 300000 ms. While it runs, checkBannerState() shows nothing.
        timer = new Ticker(5 * 60 * 1000, 1);
        timer.onTick.add(onTimerTick);
	}
	
	public void start() {
		app.onStartEvent.add(onPauseEvent);
		app.onStopEvent.add(onStageChanged);
		app.onSurfaceEvent.add(onMomentEvent);
		app.onCloseEvent.add(onLanguageChanged);
		
		RemoteConfigController config = Host.getInstance().getRemoteConfig();
		// Besides the remote flag, enabling needs either the interstitial flag or dev mode.
		adsEnabled = config.isAdInCubeEnabled() && (config.isAdInCubeInterstitialEnabled() || Log2.devMode);
        if (forceNoAds) {
            adsEnabled = false;
        }
		
		Host.getInstance().getRemoteConfig().configChangedSignal.add(onPurchaseChanged);
		adMode = adsEnabled ? new AicInterstitialController(this) : new AdMobInterstitialController(this);
		adMode.readyEvent.add(onAdsStateChanged);
		adMode.closedEvent.add(onBannerHidden);
		adMode.load();
	}
	
	public void stop() {
		disposed = true;

		
        timer.onTick.remove(onTimerTick);
		timer = null;
		
		app.onStartEvent.remove(onPauseEvent);
		app.onStopEvent.remove(onStageChanged);
		app.onSurfaceEvent.remove(onMomentEvent);
		app.onCloseEvent.remove(onLanguageChanged);
        
		Host.getInstance().getRemoteConfig().configChangedSignal.remove(onPurchaseChanged);
		
		adMode.readyEvent.remove(onAdsStateChanged);
		adMode.closedEvent.remove(onBannerHidden);
		adMode.dispose();
		adMode = null;

        app = null;
	}
	
	/**
	 * pendingCheck is consumed whenever every condition holds, even if the show is then dropped by
	 * skipCount or the running timer. The launch count must be above 2, which means the third
	 * launch or later.
	 */
	public void checkBannerState() {
		HostState hostController = Host.getInstance().getAppSettings().getHostState();
        boolean show = pendingCheck &&
				!waitingForBanner &&
				adMode.isReady() &&
				hostController.getAdsAllowed() &&
				!hostController.isAdsBlocked() &&
				!app.isStopped() &&
				!hostController.isRewardActive()
				&&
				(HostSettings.isInterstitialEnabled() || Config.forceInterstitial)
				&&
				!app.isClosed()				
				&&
				HostSettings.getLaunchCount() > 2;
		
		if (show) {
			pendingCheck = false;
		}
		
		if (Log2.debug) {
		}
		
		if (show && skipCount > 0) {
			skipCount--;
			show = false;
		}
		show = show && !timer.isRunning(); 

		if (show) {
			// Restarts the 5-minute quiet period and resets skipping before the interstitial is
			// shown.
			skipCount = 4;
			timer.stop();
			timer.start();
			requestBanner();
		}
	}
	
	/**
	 * Arms one show attempt and evaluates it at once. Later stage or readiness events may complete
	 * it.
	 */
	public void scheduleCheck() {
		pendingCheck = true;
		checkBannerState();
	}
	
	/**
	 * waitingForBanner blocks further shows until the controller's closedEvent clears it.
	 */
	public void requestBanner() {
		waitingForBanner = true;
        adMode.show();
	}


	public AppController getApp () {
		return app;
	}
}

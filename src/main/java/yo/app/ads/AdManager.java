/*
 * App start, stop, surface and close events and interstitial readiness all call
 * checkInterstitialState(). It shows an ad only after scheduleCheck() has armed pendingCheck and
 * the host state, app state, settings and launch count allow it. Each eligible check clears
 * pendingCheck, and then a skip counter and a five-minute Ticker thin out shows. adMode is
 * AicInterstitialController or AdMobInterstitialController, and while forceNoAds is true the AdMob
 * one is chosen. waitingForInterstitial holds off further shows until closedEvent fires.
 */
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
     * Private, static and true here, so adsEnabled is forced false in start() and on every config
     * change.
     */
    private static boolean forceNoAds = true;
    /**
     * Eligible checks to swallow before the next show: 1 at first and 4 after each show.
     */
    private int skipCount = 1;
    private boolean waitingForInterstitial = false;
    
    private EventListener onRemoteConfigChanged = new EventListener() {

        @Override
        public void onEvent(Event event) {
            if (adMode == null) {
                return;
            }
            // Unlike start(), this check reads only isAdInCubeEnabled(), not the interstitial flag
            // or dev mode.
            boolean adsAllowed = forceNoAds ? false : Host.getInstance().getRemoteConfig().isAdInCubeEnabled();
            if (adsEnabled != adsAllowed) {
                adsEnabled = adsAllowed;
                // Listeners move from the old controller to the new one before load(), so its
                // ready event still reaches checkInterstitialState().
                adMode.readyEvent.remove(onInterstitialReady);
                adMode.closedEvent.remove(onInterstitialClosed);
                adMode.dispose();
                adMode = adsEnabled ? new AicInterstitialController(AdManager.this) : new AdMobInterstitialController(AdManager.this);
                adMode.readyEvent.add(onInterstitialReady);
                adMode.closedEvent.add(onInterstitialClosed);
                adMode.load();
            }
        }
    };
	
	private EventListener onAppStop = new EventListener() {

		@Override
		public void onEvent(Event event) {
			checkInterstitialState();
		}
	};
	
	private EventListener onAppStart = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			checkInterstitialState();
		}
	};
	
	private EventListener onAppSurface = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			checkInterstitialState();
		}
	};
	
	private EventListener onAppClose = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			checkInterstitialState();
		}
	};
	
	private EventListener onInterstitialReady = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			checkInterstitialState();
		}
	};
	
	private EventListener onInterstitialClosed = new EventListener() {

		@Override
		public void onEvent(Event event) {
			waitingForInterstitial = false;
		}
	};
	
	/**
	 * Does nothing; checkInterstitialState() only asks the timer whether it is running.
	 */
	private EventListener onTimerTick = new EventListener() {

		@Override
		public void onEvent(Event event) {
        }
	};

	public AdManager(AppController app) {
		this.app = app;
        // 5 * 60 * 1000 = 300000 ms. While it runs, checkInterstitialState() shows nothing.
        timer = new Ticker(5 * 60 * 1000, 1);
        timer.onTick.add(onTimerTick);
	}
	
	public void start() {
		app.onStartEvent.add(onAppStart);
		app.onStopEvent.add(onAppStop);
		app.onSurfaceEvent.add(onAppSurface);
		app.onCloseEvent.add(onAppClose);
		
		RemoteConfigController config = Host.getInstance().getRemoteConfig();
		adsEnabled = config.isAdInCubeEnabled() && (config.isAdInCubeInterstitialEnabled() || Log2.devMode);
        if (forceNoAds) {
            adsEnabled = false;
        }
		
		Host.getInstance().getRemoteConfig().configChangedSignal.add(onRemoteConfigChanged);
		adMode = adsEnabled ? new AicInterstitialController(this) : new AdMobInterstitialController(this);
		adMode.readyEvent.add(onInterstitialReady);
		adMode.closedEvent.add(onInterstitialClosed);
		adMode.load();
	}
	
	public void stop() {
		disposed = true;

		
        timer.onTick.remove(onTimerTick);
		timer = null;
		
		app.onStartEvent.remove(onAppStart);
		app.onStopEvent.remove(onAppStop);
		app.onSurfaceEvent.remove(onAppSurface);
		app.onCloseEvent.remove(onAppClose);
        
		Host.getInstance().getRemoteConfig().configChangedSignal.remove(onRemoteConfigChanged);
		
		adMode.readyEvent.remove(onInterstitialReady);
		adMode.closedEvent.remove(onInterstitialClosed);
		adMode.dispose();
		adMode = null;

        app = null;
	}
	
	public void checkInterstitialState() {
		HostState hostState = Host.getInstance().getAppSettings().getHostState();
        boolean show = pendingCheck &&
				!waitingForInterstitial &&
				adMode.isReady() &&
				hostState.getAdsAllowed() &&
				!hostState.isAdsBlocked() &&
				!app.isStopped() &&
				!hostState.isRewardActive()
				&&
				(HostSettings.isInterstitialEnabled() || Config.forceInterstitial)
				&&
				!app.isClosed()				
				&&
				HostSettings.getLaunchCount() > 2;
		
		if (show) {
			// pendingCheck is cleared whenever the conditions hold, even if the skip or timer
			// rules below then suppress the show, so another scheduleCheck() is needed.
			pendingCheck = false;
		}
		
		if (Log2.debug) {
		}
		
		// Worked example: starting from 1, the first eligible check drops the counter to 0 and
		// shows nothing. The next eligible check shows if the timer is idle and resets the counter
		// to 4, so the following four eligible checks are skipped.
		if (show && skipCount > 0) {
			skipCount--;
			show = false;
		}
		// A running timer blocks the show but leaves skipCount untouched.
		show = show && !timer.isRunning(); 

		if (show) {
			skipCount = 4;
			// Stopped and then started, so the five minutes count from this show.
			timer.stop();
			timer.start();
			showInterstitial();
		}
	}
	
	/**
	 * Arms a single check and runs it at once; if conditions fail, later lifecycle or ready events
	 * retry while pendingCheck stays set.
	 */
	public void scheduleCheck() {
		pendingCheck = true;
		checkInterstitialState();
	}
	
	/**
	 * waitingForInterstitial blocks further shows until the controller's closedEvent clears it.
	 */
	public void showInterstitial() {
		waitingForInterstitial = true;
        adMode.show();
	}


	public AppController getApp () {
		return app;
	}
}

/*
 * Listener callbacks for app start and stop, location changes, remote config changes and screen
 * power all funnel into update(). update() decides whether an ad is needed, shows, hides and sizes
 * the overlay container, then requests, releases or refreshes the banner through adMode. adMode is
 * BannerAdController when checkAdsAllowed() is true and AdMobBannerController otherwise, and it is
 * replaced when a config change flips that result. myIsBannerRequested records whether adMode
 * holds a banner, and requestBanner() and releaseBanner() throw unless their calls alternate.
 * start() must run before any update(), and stop() releases a held banner before disposing adMode.
 */
package yo.app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;

import yo.app.AppController;
import yo.host.Host;
import yo.host.state.HostState;
import yo.lib.model.location.LocationManager;

/**
 * Keeps the ad overlay's visibility, height and banner request in step with host state, screen
 * power, app stage and orientation. All state changes go through update(), which must run on the
 * main thread.
 */
public class AdBannerController {
	private AppController app;
	private AdBannerBase adMode;
	/**
	 * Last height in pixels written to the container's layout params; a new value counts as a
	 * visibility change, so the layout is invalidated.
	 */
	private int bannerHeight;
	private ViewGroup adContainer;
    private TextView removeAdsView;
	private static boolean debug = false;
	private boolean useNativeAds = false;
	private boolean disposed = false;
	/**
	 * Lets stop() return early when start() never registered anything.
	 */
	private boolean started;
	/**
	 * Orientation seen by the last update(); a difference on the next call refreshes a held
	 * banner.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private boolean screenOn = true;
	/**
	 * Set by requestLayout() and not cleared in this class; until it is set, invalidateLayout()
	 * posts nothing.
	 */
	private boolean layoutPending;
	/**
	 * When true, checkAdsAllowed() returns false, so AdMobBannerController is used.
	 */
	private static boolean adsDisabled;
	/**
	 * When false, screen-off and app-stopped states no longer keep a needed banner from being
	 * requested.
	 */
	private static boolean checkVisibility = true;

	private EventListener onAppStop = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};
	
	private EventListener onAppStart = new EventListener() {

		@Override
		public void onEvent(Event event) {
			update();
		}
	};
	
	private EventListener onLocationChanged = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Acts only while a banner is already held. It marks the banner pending so the next
			// update() refreshes it instead of requesting a second one.
			if(myIsBannerRequested) {
				myIsBannerPending = true;
				update();
			}
		}
	};
	
	private EventListener onRemoteConfigChanged = new EventListener() {

		@Override
		public void onEvent(Event event) {
            if (adMode == null) {
                return;
            }
            Boolean adsAllowed = checkAdsAllowed();
            if (useNativeAds != adsAllowed) {
                useNativeAds = adsAllowed;
                // Releasing first clears myIsBannerRequested, so the update() below requests from
                // the new controller if a banner is still needed.
                if (myIsBannerRequested) {
                    releaseBanner();
                }
                // The old controller is disposed before the replacement is created and before
                // update() can request from it.
                adMode.dispose();
                adMode = useNativeAds ? new BannerAdController(AdBannerController.this) : new AdMobBannerController(AdBannerController.this);
                update();
            }
		}
	};

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen power feeds the requested condition in update(), so turning the screen off
            // releases the banner.
            if(action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                update();
            }
            else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                update();
            }
		}
	};
	
	/**
	 * Opens the store when the remove-ads text is clicked.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			app.openStore();
		}
	};

	public AdBannerController(AppController _app) {
		app = _app;
        adContainer = app.getOverlayView();
	}
	
	/**
	 * Order matters here. The orientation is read before the first update() so startup does not
	 * count as a rotation. removeAdsView and adMode must exist before update(), which sets the
	 * text size and may call adMode.request().
	 */
	public void start() {
		started = true;
		orientation = app.getContext().getResources().getConfiguration().orientation;
		IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
		filter.addAction("android.intent.action.SCREEN_OFF");
		Dispatcher.getInstance().getContext().registerReceiver(screenReceiver, filter);

		app.onStartEvent.add(onAppStart);
		app.onStopEvent.add(onAppStop);
		
		Host.getInstance().getRemoteConfig().configChangedSignal.add(onRemoteConfigChanged);

        removeAdsView = app.getTextView();
        removeAdsView.setText(LocaleManager.translate("Remove ads") + "\n" + LocaleManager.translate("Get Full Version"));
        removeAdsView.setOnClickListener(clickListener);
		
		Host.getInstance().getAppSettings().getLocationManager().onChange.add(onLocationChanged);
        useNativeAds = checkAdsAllowed();
        adMode = useNativeAds ? new BannerAdController(this) : new AdMobBannerController(this);
        update();
	}
	
	public void stop() {
		// Set first, so any invalidation runnable still queued on app.threadController returns
		// instead of using the app reference cleared below.
		disposed = true;
        if (!started) {
			return;
		}
		
		// Released while adMode is still alive, since releaseBanner() calls adMode.release().
		if (myIsBannerRequested) {
			releaseBanner();
		}

        Dispatcher.getInstance().getContext().unregisterReceiver(screenReceiver);
		app.onStartEvent.remove(onAppStart);
		app.onStopEvent.remove(onAppStop);
		
		Host.getInstance().getRemoteConfig().configChangedSignal.remove(onRemoteConfigChanged);

        removeAdsView.setOnClickListener(null);
        removeAdsView = null;
		
		Host.getInstance().getAppSettings().getLocationManager().onChange.remove(onLocationChanged);
        adMode.dispose();
        adMode = null;

        app = null;
        adContainer = null;

	}

	private Boolean checkAdsAllowed() {
		if (adsDisabled) {
			return false;
		}
        return Host.getInstance().getRemoteConfig().isAdInCubeEnabled();
	}

	/**
	 * Only arms layoutPending; the invalidation itself happens in a later update() whose
	 * visibility or height changed.
	 */
	public void requestLayout() {
		layoutPending = true;
	}
	
	public void update() {
		// Every view and flag below is touched only from the main thread; any other caller gets a
		// RuntimeException naming its thread.
		if (Thread.currentThread() != Dispatcher.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("bad thread, thread=" + Thread.currentThread());
		}
		
		// Read fresh on each call, while the field keeps the previous value, so a rotation is seen
		// exactly once.
		int orientation = app.getContext().getResources().getConfiguration().orientation;
		boolean orientationChanged = (this.orientation != orientation);
		if(orientationChanged) {
			this.orientation = orientation;
		}
		boolean visibilityChanged = false;
        if (debug) {
        }
		LocationManager locationManager = Host.getInstance().getAppSettings().getLocationManager();
		HostState hostState = Host.getInstance().getAppSettings().getHostState();
		// An ad is needed only when ads are allowed, no reward is active, ads are not blocked and
		// a location is selected; a null selected id alone hides the container.
		boolean needAd = hostState.getAdsAllowed() && !hostState.isRewardActive() && !hostState.isAdsBlocked() && locationManager.getSelectedId() != null;
		int visibility = needAd ? View.VISIBLE : View.GONE;
		// Visibility is written only when it changes, and that change also marks the layout for
		// invalidation.
		if (adContainer.getVisibility() != visibility) {
			adContainer.setVisibility(visibility);
			visibilityChanged = true;
		}
		if (needAd) {
			// The height starts as the smart banner height in pixels for the current context.
			AdSize s = AdSize.SMART_BANNER;
	    	int h = s.getHeightInPixels(app.getContext());
	    	DisplayMetrics d = new DisplayMetrics();
	    	WindowManager wm = (WindowManager)getApp().getContext().getSystemService(Context.WINDOW_SERVICE);
	    	Display display = wm.getDefaultDisplay();
	    	display.getMetrics(d);
            int heightFb = d.heightPixels;
            // From API 17, the real display size, which includes system decorations, replaces the
            // metrics height; screenSize is reused for that call.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				display.getRealSize(screenSize);
                heightFb = screenSize.y;
			}
            // Example: 1920 pixels at density 3.0 give 640 dp, below 720, so the smart banner
            // height stays; at density 2.0 the same screen gives 960 dp.
            int heightDp = (int)(heightFb / Config.density);
	    	if (Config.useDpiBannerHeight && orientation == Configuration.ORIENTATION_PORTRAIT && heightDp >= 720) {
	    		// Integer division truncates at each step: dpi 480 gives 3 * 350 / 2 / 3 = 175
	    		// pixels, while dpi 400 truncates to 2 and gives 2 * 350 / 2 / 3 = 116.
	    		h = Config.dpi / 160 * 350 / 2 / 3;
	    	}

            // The layout params change only when the height differs, and that change forces an
            // invalidation.
            if (bannerHeight != h) {
                bannerHeight = h;
                adContainer.getLayoutParams().height = bannerHeight;
                visibilityChanged = true;
            }
            // Portrait or tablet gets 18 dip text and landscape phones get 12 dip; the size is set
            // on every update that needs an ad.
            float textSize = orientation == Configuration.ORIENTATION_PORTRAIT || Config.isTablet ? 18 : 12;
            removeAdsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		}
		if (visibilityChanged) {
			invalidateLayout();
		}
		// While the screen is off or the app is stopped and not closed, no banner is requested.
		boolean requested = needAd && !(checkVisibility && (!screenOn || (app.isStopped() && !app.isClosed())));
		if (debug) {
			Log2.log("update(), requested=" + requested);
		}
			
		// A change in the wanted state requests or releases the banner. While a banner stays held,
		// a pending location change or a rotation refreshes it once, and the pending flag is
		// consumed first. A rotation while nothing is held does nothing.
		if (myIsBannerRequested != requested) {
			if (requested) {
				requestBanner();
			}
			else {
				releaseBanner();
			}
		}
		else if (myIsBannerRequested) {
			boolean refresh = false;
			if (myIsBannerPending) {
				myIsBannerPending = false;
				refresh = true;
			} else if (orientationChanged) {
				refresh = true;
			}
			if (refresh) {
				refreshBanner();
			}
		}
	}
	
	/**
	 * True between requestBanner() and releaseBanner(); update() compares it with the wanted
	 * state.
	 */
	private boolean myIsBannerRequested = false;
	/**
	 * Set by a location change while a banner is held, and cleared when update() refreshes the
	 * banner.
	 */
	private boolean myIsBannerPending = false;
	
	/**
	 * Throws if a banner is already held, which keeps requests and releases paired.
	 */
	private void requestBanner() {
		if (myIsBannerRequested) {
			throw new RuntimeException ("myIsBannerRequested is true");
		}
		
		myIsBannerRequested = true;
		adMode.request();
	}
	
	private void refreshBanner() {
        adMode.refresh();
	}
	
	/**
	 * Throws if no banner is held; the flag is cleared before adMode.release().
	 */
	private void releaseBanner() {
		if (!myIsBannerRequested) {
			throw new RuntimeException ("myIsBannerRequested is false");
		}
		
		myIsBannerRequested = false;
        adMode.release();
	}
	
	/**
	 * Posts the stage view invalidation to app.threadController instead of running it here; the
	 * runnable checks disposed because stop() may have nulled app by the time it runs.
	 */
	private void invalidateLayout() {
		if (layoutPending) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (disposed) {
					return;						
					}
					app.getRootController().stageView.invalidate();
				}};
			app.threadController.post(r);
		}
	}
	
	public int getOrientation() {
		return orientation;
	}

    /**
     * Reused by each update() for getRealSize() instead of allocating a Point per call.
     */
    private Point screenSize = new Point();


	public ViewGroup getContainer() {
		return adContainer;
	}


	public AppController getApp() {
		return app;
	}
}

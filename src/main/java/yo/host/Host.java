package yo.host;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import com.google.android.gms.analytics.Tracker;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.util.StringUtils;

import yo.host.helper.SecondaryHelper;
import yo.host.model.AppSettings;
import yo.host.notification.NotificationController;
import yo.host.storage.DebugPrefs;
import yo.host.storage.Options;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherCache;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.Weather;
import yo.widget.WidgetHost;

/**
 * The application. onCreate starts the host synchronously, before any activity, wallpaper,
 * widget or service touches it: main thread dispatcher, device config, settings, the Options
 * file, the weather server, the weather cache, widgets and the notification. A failure is kept
 * in initError; a device without app storage gives startupError.
 *
 * The weather server url is DebugPrefs.getServerUrl() ("serverUrl" under "debug" in the Options
 * file), else YoServer's built-in one; locations are searched on the same server.
 */
public class Host extends Application {

	public interface OrientationListener {
		void onOrientationChanged(boolean isPortrait);
	}

	/**
	 * Analytics of the host: events and user properties, only logged here.
	 */
	public static class Analytics extends Dispatcher.Analytics {
		public void setUserProperty(String name, String value) {
			if (Log2.debug) {
				Log2.log("analytics user property: " + name + "=" + value);
			}
		}
	}

	public static final String OPTIONS_FILE_NAME = "options.json";
	public static final String WEATHER_CACHE_FILE_NAME = "weather_cache.json";

	private static Host ourInstance;

	public Throwable initError;
	public Exception startupError;
	/**
	 * Debug overrides handed to new moment models: a weather and a season id.
	 */
	public Weather debugWeather;
	public String debugSeasonId;
	public final Analytics analytics = new Analytics();

	private AppSettings myAppSettings;
	private RemoteConfigController myRemoteConfig;
	private WidgetHost myWidgetHost;
	private SecondaryHelper mySecondaryHelper;
	private HostInitTask myInitTask;
	private ArrayList<OrientationListener> myOrientationListeners = new ArrayList<OrientationListener>();
	private int myResumeCount = 0;
	private int myWallpaperCount = 0;

	private ActivityLifecycleCallbacks myActivityCallbacks = new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			resume();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			pause();
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	};

	private EventListener onEditionChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Config.unlimited = !myAppSettings.getEditionState().isFree();
		}
	};

	/**
	 * The debug screen's switches reach Log2 at start and with each change of the options.
	 */
	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Log2.debugHud = DebugPrefs.isDebugPanel();
			Log2.fpsCounter = DebugPrefs.isFpsCounter();
		}
	};

	public static Host getInstance() {
		return ourInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ourInstance = this;
		registerActivityLifecycleCallbacks(myActivityCallbacks);
		try {
			start();
		} catch (Throwable e) {
			initError = e;
			Log2.severe("Host start failed\n" + StringUtils.getStackTrace(e));
		}
	}

	private void start() {
		Dispatcher.init(this);
		Config.init(this);
		LocaleManager.loadLocale("locale/en.json", "en");
		LocaleManager.setLocale(Locale.getDefault().toLanguageTag());

		File dir = getFilesDir();
		if (dir == null) {
			startupError = new Exception("App storage is not available");
			return;
		}

		myRemoteConfig = new RemoteConfigController();
		myAppSettings = new AppSettings(this);

		Options options = Options.getInstance();
		options.path = new File(dir, OPTIONS_FILE_NAME).getAbsolutePath();
		options.load();
		options.registerChangeListener();

		Config.unlimited = !myAppSettings.getEditionState().isFree();
		myAppSettings.getEditionState().onChange.add(onEditionChange);

		onOptionsChange.onEvent(null);
		options.onChange.add(onOptionsChange);
		String serverUrl = DebugPrefs.getServerUrl();
		YoServer server = YoServer.geti();
		if (server == null) {
			server = YoServer.instantiate(serverUrl);
		}
		else if (serverUrl != null) {
			server.setServerUrl(serverUrl);
		}
		server.locationServerUrl = server.getServerUrl();

		WeatherCache cache = WeatherManager.geti().getCache();
		cache.path = new File(dir, WEATHER_CACHE_FILE_NAME).getAbsolutePath();
		cache.load();

		myWidgetHost = new WidgetHost(this);
		mySecondaryHelper = new SecondaryHelper();
		new NotificationController().start();

		myInitTask = new HostInitTask();
		myInitTask.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		for (OrientationListener l : new ArrayList<OrientationListener>(myOrientationListeners)) {
			l.onOrientationChanged(isPortrait);
		}
	}

	public AppSettings getAppSettings() {
		return myAppSettings;
	}

	public RemoteConfigController getRemoteConfig() {
		return myRemoteConfig;
	}

	public WidgetHost getWidgetManager() {
		return myWidgetHost;
	}

	public SecondaryHelper getSecondaryHelper() {
		return mySecondaryHelper;
	}

	public HostInitTask getInitTask() {
		return myInitTask;
	}

	public Tracker getTracker() {
		return Dispatcher.getInstance().tracker;
	}

	/**
	 * A listener is added once, however often it is passed.
	 */
	public void addOrientationListener(OrientationListener listener) {
		if (!myOrientationListeners.contains(listener)) myOrientationListeners.add(listener);
	}

	public void removeOrientationListener(OrientationListener listener) {
		myOrientationListeners.remove(listener);
	}

	/**
	 * True while an activity of the app or a wallpaper is resumed.
	 */
	public boolean isInForeground() {
		return myResumeCount > 0;
	}

	/**
	 * Calls pair with resume(). Coming to the foreground refreshes the geo location.
	 */
	public void resume() {
		myResumeCount++;
		if (myResumeCount == 1 && myAppSettings != null) {
			myAppSettings.getLocationManager().getGeoLocationMonitor().onAppEntersForeground();
		}
	}

	public void pause() {
		if (myResumeCount == 0) {
			Log2.warning("Host.pause() without resume()");
			return;
		}
		myResumeCount--;
	}

	public void onWallpaperLaunched() {
		myWallpaperCount++;
		Log2.info("Host.onWallpaperLaunched(), count=" + myWallpaperCount);
	}

	public void onWallpaperStopped() {
		myWallpaperCount--;
		Log2.info("Host.onWallpaperStopped(), count=" + myWallpaperCount);
	}
}

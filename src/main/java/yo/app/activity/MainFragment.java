/*
 * Runs the main screen: it owns the app controller and ties it to the Android lifecycle, child
 * activities, alarms and system services. onCreateView builds the helpers and the controller,
 * selects the launch location and hooks the controller's events. The controller's onStarted event
 * leads to startApp, which sets appStarted and readyForResults, replays anything that arrived
 * earlier (activity results, permission answers, parked alarm intents) and posts onLocationReady
 * to the render thread to hook the location and info panel buttons. Child screens are opened after
 * beginExternalActivity with a request code, and handleActivityResult routes their results by that
 * code, posting most model work to the controller's threadController. An alarm intent keeps the
 * screen on with a wake lock, rings through an in-app or system player and waits on the alarm
 * panel for snooze or dismiss, while the paused, resumed and destroyed flags gate volume, deferred
 * settings actions and posted work.
 */
package yo.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AndroidAppUri;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SupportErrorDialogFragment;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geo.GeoPoint;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.task.CallbackTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormats;
import rs.lib.util.MediaUtils;
import rs.lib.util.MemoryUtils;
import rs.lib.util.StringUtils;
import rs.lib.util.Ticker;

import yo.app.AdsConfig;
import yo.app.AppController;
import yo.app.R;
import yo.app.activity.guide.GalleryController;
import yo.app.activity.guide.GalleryItem;
import yo.app.activity.guide.PhotoTutorial;
import yo.app.alarm.AlarmPlayer;
import yo.app.alarm.AlarmRinger;
import yo.app.inspector.LandscapeLoader;
import yo.app.inspector.RootView;
import yo.app.inspector.hud.HudPanel;
import yo.app.hud.ScrollablePanel;
import yo.app.inspector.panel.OverlayPanel;
import yo.app.model.AppModel;
import yo.host.Host;
import yo.host.model.AppSettings;
import yo.host.config.EditionState;
import yo.host.config.GeoLocationMonitor;
import yo.host.config.StoreInfo;
import yo.host.storage.HostSettings;
import yo.host.config.storage.LandscapeParams;
import yo.host.config.storage.LocationPrefs;
import yo.host.storage.NotificationPrefs;
import yo.host.storage.Options;
import yo.host.config.storage.VolumePrefs;
import yo.host.ui.FreeEditionUninstaller;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.RateDialog;
import yo.host.ui.alarm.RingtonePickerActivity;
import yo.host.ui.location.LocationContext;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.lib.landscapes.BuiltInLandscapes;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.radar.RadarActivity;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class MainFragment extends BaseFragment {
	public static boolean debug = false;
	public static LandscapePreset americanaPreset = new LandscapePreset("com.yowindow.americana", 356, R.drawable.americana_preview_640);

	/**
	 * Launch parameters parsed from the latest intent delivered by onNewIntent; applyPendingInput
	 * copies and clears it, and onResume applies it when the app has started but the input is
	 * still set.
	 */
	private PendingInput pendingInput;
	/**
	 * Alarm intent held back when an alarm fires before the app has started; startApp passes it to
	 * handleAlarmIntentAfterStart when alarmPendingLaunch is set.
	 */
	private Intent pendingIntent;

	/**
	 * Holds at most one activity result received before readyForResults; a later one overwrites it
	 * with a warning, and startApp replays it with flush false, so rendering is not restarted for
	 * it.
	 */
	private PendingActivityResult pendingActivityResult;

	// google app indexing
	private GoogleApiClient googleApiClient;
	/**
	 * Id of the location currently indexed, paired with the started action below; updateAppIndex
	 * ends the old action before it starts a new one, and onStop ends it.
	 */
	private String appIndexLocationId;
	private Action appIndexAction;

	/**
	 * Callback waiting on the fine-location request (request code 1); while it is non-null a
	 * second request fails at once with false.
	 */
	private AdsConfig locationPermissionCallback;
	/**
	 * Callback waiting on the storage request (request code 2), called through
	 * notifyStoragePermission either from onRequestPermissionsResult or, when the answer came
	 * before startApp, from startApp.
	 */
	private AdsConfig storagePermissionCallback;

	private GalleryController galleryController;
	private NotificationHandler notificationHandler;
	private OverflowMenu overflowMenu;
	private StorageHelper storageHelper;
	/**
	 * Set when sharing is requested while the fragment is paused, continued in onResume().
	 */
	private boolean pendingStorageShare;
	private RateDialog rateDialog;
	/**
	 * Created by openStorePage on first use and reused after that.
	 */
	private RedeemCodeHandler photoPicker;
	/**
	 * Created by openAccountChooser on first use once the accounts permission is held.
	 */
	private RestoreHandler accountPicker;
	private LandscapeLoader landscapeLoader;
	/** alarm instance, available only while the alarm is ringing */
	private com.android.deskclock.provider.AlarmInstance alarmInstance;
	/**
	 * Screen wake lock taken when an alarm intent arrives; releaseWakeLock nulls it only after
	 * releasing a held lock, and alarmTimerListener checks it for null before it measures the
	 * timeout.
	 */
	private PowerManager.WakeLock wakeLock;
	private AlarmPlayer alarmPlayer;
	/**
	 * One-shot 5000 ms ticker created in onCreateView and first started in startApp; each tick
	 * reapplies the system UI flags.
	 */
	private Ticker systemUiTimer;
	/**
	 * Info of the shown location, set in onLocationReady and refreshed by locationDeltaListener;
	 * openRadar and getLocationInfo read it, and it stays null until the location is ready.
	 */
	private LocationInfo currentLocationInfo;
	/**
	 * System screen-off timeout in ms, read once in onCreateView; it sets how long a dismissed
	 * alarm keeps the wake lock.
	 */
	private long screenOffTimeout;
	/**
	 * One-shot ticker that decides when to drop the wake lock after an alarm is dismissed; null
	 * whenever no timer is scheduled.
	 */
	private Ticker alarmTimer;

	protected MainController controller;
	private RelativeLayout contentLayout;
	/**
	 * True only when the fragment was created without saved state; onCreateView runs handleIntent
	 * on the activity's intent only then, so a recreation does not handle the same intent twice.
	 */
	private boolean firstCreate;

	/**
	 * Fired by controller.onLocationReady; hides the splash view and applies the window fullscreen
	 * flags.
	 */
	private EventListener splashListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			hideSplash();
		}
	};
	/**
	 * Fired by controller.onStarted; startApp is where deferred results, permission answers and
	 * parked alarm intents are replayed.
	 */
	private EventListener appStartedListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			appStarted = true;
			startApp();
		}
	};
	private EventListener noopListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
		}
	};
	/**
	 * Forwards every MainActivity.onActivityEvent to the controller; added in onCreateView and
	 * removed in onDestroy.
	 */
	private EventListener activityEventListener = new EventListener () {
		@Override
		public void onEvent(Event e) {
			controller.handleActivityEvent();
		}
	};
	/**
	 * Each user interaction restarts the 5000 ms system UI ticker, so the system UI is applied again
	 * 5 s after the last touch. It also stamps lastInteractionTime, which alarmTimerListener treats as
	 * the moment of the last interaction.
	 */
	private EventListener userInteractionListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			systemUiTimer.stop();
			systemUiTimer.start();
			lastInteractionTime = System.currentTimeMillis();
		}
	};
	/**
	 * Reapplies volume and system UI flags whenever the options change; subscribed only after
	 * initialization succeeds.
	 */
	private EventListener settingsChangedListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			refreshUi();
		}
	};
	/**
	 * Keeps the app index in step with the selected location; registered only between onStart and
	 * onStop.
	 */
	private EventListener locationChangedListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateAppIndex();
		}
	};
	/**
	 * Handles a single action: the listener removes itself before anything else, so a second event
	 * from the panel cannot snooze or dismiss twice. The action is read on the panel's thread and
	 * carried out on the UI thread. A snooze also closes the activity, and any value other than
	 * snooze or dismiss only unsubscribes.
	 */
	private EventListener alarmActionListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			HudPanel hud = controller.getView().stageView.getAlarmPanel();
			hud.onAction.remove(alarmActionListener);
			final int action = hud.action;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The fragment may be destroyed before the runnable reaches the UI thread; it
					// then neither snoozes nor dismisses.
					if (destroyed) return;
					if (action == HudPanel.ACTION_SNOOZE) {
						snoozeAlarm();
						// don't show main screen
						getActivity().finish();
					}
					else if(action == HudPanel.ACTION_DISMISS) {
						dismissAlarm();
					}
				}
			});
		}
	};

	/**
	 * Fired by the weather cache on an out-of-memory error. The storage permission is needed
	 * because sendCrashReport copies the cache file to external storage, and the report is sent
	 * only when it is granted.
	 */
	private EventListener outOfMemoryListener  = new EventListener() {
		@Override
		public void onEvent(Event e) {
			requestStoragePermission(new AdsConfig() {
				@Override
				public void onResult(boolean isGranted) {
					if (!isGranted) {
						Toast.makeText(getActivity(), "Please give the permission to help us find the problem.", Toast.LENGTH_SHORT).show();
						return;
					}
					sendCrashReport();
				}
			});
		}};

	private EventListener systemUiTimerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateSystemUi();
		}
	};

	/**
	 * Bound to the info panel's location button in onLocationReady. The event is moved to the main
	 * thread, then opens the first-run home search when no home id is set, otherwise the location
	 * organizer.
	 */
	private EventListener homeLocationListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Dispatcher.get().mainThread.post(new Runnable() {
				@Override
				public void run() {
					boolean haveHome = Host.getInstance().getAppSettings().getLocationManager().getHomeId() != null;
					if (!haveHome) {
						openLocationSearchHome(null, true);
						return;
					}
					openLocationOrganizer();
				}
			});
		}
	};
	private EventListener menuListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The menu is a popup window, shown on the main thread only.
			Dispatcher.get().mainThread.post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) return;
					getOverflowMenu().showMenu();
				}
			});
		}
	};
	private EventListener locationDeltaListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationDelta delta = (LocationDelta) ((DataEvent)e).data;
            // The cached info is replaced only when the delta covers everything or the info
            // itself; other changes keep the old reference.
            if (delta.all || delta.info) currentLocationInfo = controller.getModel().getLocation().getInfo();
        }
    };

	/**
	 * Releases the wake lock once the screen off timeout has passed since the last user interaction.
	 */
	private EventListener alarmTimerListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// cancelAlarmTimer also nulls the field, so a rescheduled check always runs on a new
			// ticker.
			if (alarmTimer != null) {
				cancelAlarmTimer();
				if (wakeLock != null) {
					// Example: with a 60000 ms timeout and the last touch 20000 ms ago, elapsed is
					// 20000 and the timer is rescheduled for 40000 ms; at 60000 or more the lock
					// is released.
					long elapsed = System.currentTimeMillis() - lastInteractionTime;
					if (elapsed >= screenOffTimeout) {
						releaseWakeLock();
					}
					else {
						scheduleAlarmTimer(screenOffTimeout - elapsed);
					}
				}
			}
		}
	};
	private PurchaseListener purchaseListener = new PurchaseListener();
	private ConnectionListener connectionListener = new ConnectionListener();
	/**
	 * Bound to the looper of the thread that builds the fragment; handleLocationOrganizerResult
	 * uses it to push one render-thread post behind another.
	 */
	private Handler handler = new Handler();

	/**
	 * Set at the end of onCreateView; lifecycle callbacks skip their work while it is false, which
	 * is the case after a startup error.
	 */
	private boolean initialized = false;
	private boolean hasFocus = false;
	private boolean appStarted = false;
	/**
	 * Set when an alarm intent arrives before the app has started; startApp then handles
	 * pendingIntent instead of offering to uninstall the free edition.
	 */
	private boolean alarmPendingLaunch = false;
	/**
	 * Becomes true in startApp; before that, activity results and storage-permission answers are
	 * stored rather than handled.
	 */
	private boolean readyForResults = false;
	/**
	 * True once onLocationReady has attached the location and info panel listeners, so onDestroy
	 * detaches them only then.
	 */
	private boolean locationListening = false;
	/**
	 * Set by onAppResumed and cleared in onPause; while it is false a settings result is parked in
	 * pendingSettingsResult.
	 */
	private boolean resumed = false;

	/**
	 * Settings result code deferred until the application is resumed. -1 means no pending result.
	 */
	private int pendingSettingsResult = -1;
	/**
	 * Deferred result code received on request permission. 0 means granted, -2 means no pending result.
	 */
	private int pendingPermissionResult = -2;

	/**
	 * Play services error code waiting to be shown, -1 when none; set when a connection failure
	 * has no resolution and reset once shown.
	 */
	private int connectionErrorCode = -1;

	/**
	 * Number of child activities started through beginExternalActivity whose pause is still to
	 * come. Example: after openSettings the count is 1, the next onPause drops it to 0 without
	 * starting the timers, and a later pause calls pauseApp.
	 */
	private int pauseCount = 0;

    /**
     * Counts onCreateView runs that got past the startup error check, only to log a warning above
     * one.
     */
    private int createCount = 0;
    /**
     * True between startAlarm and stopAlarmSound; stopAlarmSound does nothing while it is false,
     * so a second stop is ignored.
     */
    private boolean alarmRinging = false;
    /**
     * The time of the last user interaction, written by
     * userInteractionListener. The alarm wake-lock timer measures the screen-off timeout from it.
     */
    private long lastInteractionTime = 0L;

    /**
     * Only records whether this is a first creation; the view and the controller are built in
     * onCreateView.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.firstCreate = savedInstanceState == null;
    }

    /**
     * Builds the whole screen: analytics, helpers, the selected location, the controller and its
     * listeners. On a host startup error it shows the error dialog and returns null before any of
     * that, so initialized stays false and later lifecycle callbacks return early.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
	    if (debug) Log2.debug("MainFragment.onCreate(), action=" + getActivity().getIntent().getAction());

	    rootView = inflater.inflate(R.layout.mobile_root_fragment, container, false);

		Config.lowPower = false;
		Intent intent = getActivity().getIntent();

	    // App-indexing client; connected in onStart and disconnected in onStop.
	    googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();

		getActivity().getWindow().setBackgroundDrawable(null);

	    // Registered before the startup error check, so onDestroy removes it even when setup
	    // stopped early.
	    WeatherManager.geti().getCache().onOutOfMemoryError.add(outOfMemoryListener);

	    sendStartupAnalytics();

	    if (Host.getInstance().startupError != null) {
		    showStartupError(Host.getInstance().startupError);
		    return null;
	    }
	    createCount++;
	    if (createCount > 1) Log2.warning("MainFragment.onCreate() called more than 1 time, count=" + createCount);

	    if (StoreInfo.store == AppSettings.Store.BETA && !"beta".equals("development")) {
		    checkUpdates();
	    }

	    galleryController = new GalleryController(this);
	    notificationHandler = new NotificationHandler(this);
	    overflowMenu = new OverflowMenu(this);
	    storageHelper = new StorageHelper(this);
	    rateDialog = new RateDialog(this);

	    contentLayout = (RelativeLayout)rootView.findViewById(R.id.main_content);
	    if (Log2.debugEnabled) {
	    }

		// This local parse is separate from the pendingInput field; it becomes
		// controller.locationParams and picks the location to select now.
		PendingInput pendingInput = new PendingInput();
	    pendingInput.parseIntent(intent);
	    LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
	    GeoLocationMonitor monitor = (GeoLocationMonitor)lm.getGeoLocationMonitor();
	    if (monitor != null) {
		    monitor.setConnectionListener(connectionListener);
	    }
	    if (pendingInput.locationId != null) {
		    lm.setSelectedId(pendingInput.locationId);
		    lm.apply();
	    }
	    else {
		    // back to the home location when the app was not seen for more than two minutes
		    Date lastDate = HostSettings.getLastSeenDate();
		    // Example: last seen three minutes ago gives 180000 ms, more than 120000, so home is
		    // selected; one minute ago keeps the previous selection, and so does a missing date.
		    if (lastDate != null && new Date().getTime() - lastDate.getTime() > 120000L) {
			    lm.setSelectedId(Location.ID_HOME);
			    lm.apply();
		    }
	    }

	    // handleIntent runs before the controller exists; an alarm intent is only stored at this
	    // point because appStarted is still false, and the photo branches start an activity
	    // without the controller.
	    if (firstCreate) {
		    handleIntent(intent);
	    }

	    // The controller gets the parsed launch parameters before its view is initialised.
	    controller = new MainController(this);
	    controller.locationParams = pendingInput;
	    controller.initView();

	    MainActivity activity = (MainActivity)controller.getFragment().getActivity();
	    activity.onActivityEvent.add(activityEventListener);
	    IntentFilter screenListenerFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    screenListenerFilter.addAction(Intent.ACTION_SCREEN_OFF);
	    updateVolume();

	    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    systemUiTimer = new Ticker(5000L, 1);
	    systemUiTimer.onTick.add(systemUiTimerListener);

		// From here on lifecycle callbacks do their work; the launch count rises once for each
		// creation that gets this far.
		initialized = true;
	    long launchCount = HostSettings.getLaunchCount();
	    HostSettings.setLaunchCount(launchCount + 1);

	    // refreshUi applies volume and system UI flags; contentLayout must already be set, because
	    // setImmersiveFlags writes to it.
	    refreshUi();
	    Options.getInstance().onChange.add(settingsChangedListener);

		// The listeners are attached before attachTo, so events the controller raises from then on
		// reach them.
		controller.onLocationReady.add(splashListener);
		controller.onLocationLoaded.add(noopListener);
		controller.onStarted.add(appStartedListener);

		controller.attachTo(contentLayout);

	    // getLong returns the given -1 when the setting is absent; one minute, 60000 ms, is used
	    // then.
	    screenOffTimeout = Settings.System.getLong(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1L);
		if (screenOffTimeout == -1L) screenOffTimeout = TimeUnit.MINUTES.toMillis(1L);

	    return rootView;
    }

    /**
     * Tears down what onCreateView and onLocationReady set up. destroyed is set first so runnables
     * already posted to the UI or render thread return early. When initialization stopped early,
     * only the pieces registered before the startup error check are released.
     */
    @Override
    public void onDestroy() {
	    destroyed = true;
	    if (debug) Log2.debug("MainFragment.onDestroy()");

	    if (controller != null) {
		    controller.onLocationReady.remove(splashListener);
		    controller.onStarted.remove(appStartedListener);
	    }
	    WeatherManager.geti().getCache().onOutOfMemoryError.remove(outOfMemoryListener);
	    contentLayout = null;
	    if (AppSettings.hasGoogleServices()) {
		    com.b.a.b_2.c(getActivity());
	    }
		if (!initialized) {
			super.onDestroy();
			return;
		}

	    ((GeoLocationMonitor)Host.getInstance().getAppSettings().getLocationManager().getGeoLocationMonitor()).setConnectionListener(null);

		Options.getInstance().onChange.remove(settingsChangedListener);
		// The in-app ringer is stopped only while an alarm instance is still ringing at
		// destruction.
		if (alarmInstance != null && alarmPlayer != null && alarmRinging) {
		    alarmPlayer.stop();
		    alarmPlayer = null;
	    }

	    // The last-seen date written here is what onCreateView compares against its two-minute
	    // limit on the next launch.
	    HostSettings.setLastSeenDate(new Date());
	    Options.getMainThreadInstance().apply();
	    notificationHandler.dispose();
	    notificationHandler = null;

	    if (galleryController != null) {
		    galleryController.dispose();
		    galleryController = null;
	    }

	    systemUiTimer.onTick.remove(systemUiTimerListener);
	    systemUiTimer = null;
	    overflowMenu.detach();
	    overflowMenu = null;
	    storageHelper.dispose();
	    storageHelper = null;
	    rateDialog.onClose();
	    rateDialog = null;

	    if (landscapeLoader != null) {
	    	landscapeLoader.dispose();
		    landscapeLoader = null;
	    }
	    // The app's root view loses its interaction listener and its parent before the controller
	    // is disposed.
	    RootView appRootView = controller.getView().view;
		appRootView.onUserInteraction.remove(userInteractionListener);
		RelativeLayout parent = (RelativeLayout)rootView.findViewById(R.id.main_content);
		parent.removeView(appRootView);
	    if (locationListening) {
			Location location = controller.getModel().getLocation();
			currentLocationInfo = location.getInfo();
		    location.onChange.remove(locationDeltaListener);

		    controller.getView().stageView.getInfoPanel().getLocationButton().onAction.remove(homeLocationListener);
		    controller.getView().stageView.getInfoPanel().getMenuButton().onAction.remove(menuListener);
	    }

	    ((MainActivity)controller.getFragment().getActivity()).onActivityEvent.remove(activityEventListener);
	    controller.dispose();
	    controller = null;
	    rootView = null;
	    super.onDestroy();
    }

	/**
	 * Handles an intent delivered to a running activity: it becomes the activity's intent, its
	 * parameters go to pendingInput, and handleIntent processes alarms, photos and referrers. Once
	 * the app has started, the input is applied at once and a notification-origin MAIN intent goes
	 * to the notification handler; before that, startApp reads the activity's intent itself and
	 * onResume applies pendingInput.
	 */
	@Override
	public void onNewIntent(Intent intent) {
	    if (debug) Log2.debug("MainFragment.onNewIntent(), action=" + intent.getAction());
		if (AppSettings.edition == AppSettings.Edition.FREE) {
			com.b.a.b_2.a(getActivity(), intent);
		}
		getActivity().setIntent(intent);

	    PendingInput pendingInput = new PendingInput();
	    pendingInput.parseIntent(intent);
		this.pendingInput = pendingInput;
	    handleIntent(intent);
	    if (appStarted) {
		    applyPendingInput();
		    if (Intent.ACTION_MAIN.equalsIgnoreCase(intent.getAction()) && StringUtils.isEqual(intent.getStringExtra("origin"), "firebase-notification")) notificationHandler.handleIntent(intent);
	    }
    }

    /**
     * Sorts an incoming intent by kind; each branch returns, so at most one of alarm, image view
     * or image share is handled, and referrer analytics run only for other intents.
     */
    private void handleIntent(Intent intent) {
	    if (debug) Log2.debug("MainFragment.handleIntent(), intent: " + intent);
	    if (intent == null) {
		    AlarmInitReceiver.a(getActivity());
		    return;
	    }
	    String action = intent.getAction();
	    // An alarm keeps the screen on at once, even before the app starts; the alarm panel and
	    // sound need the started app, so until then the intent is parked for startApp.
	    if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction())) {
		    Log2.debug("ACTION_ALARM_TRIGGERED, myAppStarted=" + appStarted);
		    acquireWakeLock();
		    if (!appStarted) {
			    alarmPendingLaunch = true;
			    pendingIntent = intent;
		    } else {
			    handleAlarmIntentAfterStart(intent);
		    }
		    return;
	    }

	    AlarmInitReceiver.a(getActivity());
	    final String dataString = intent.getDataString();
	    // ACTION_VIEW counts as a photo when either the MIME type or the URI looks like an image;
	    // other view intents fall through to the referrer check.
	    if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
		    // opening image from a photo application
		    String type = intent.getType();
		    Uri data = intent.getData();
		    if (MediaUtils.isImageMime(type) || MediaUtils.isImageUri(data)) {
			    openPhotoEditor(data);
			    return;
		    }
	    }

	    // ACTION_SEND needs an image MIME type, and the photo comes from EXTRA_STREAM rather than
	    // from the intent data.
	    if (Intent.ACTION_SEND.equals(action) && MediaUtils.isImageMime(intent.getType())) {
		    // sharing from a photo application
		    Uri data = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
		    openPhotoEditor(data);
		    return;
	    }

        // Only web and android-app referrers are counted; an app referrer is reported only for one
        // specific package.
        Uri referrer = getReferrer(intent);
        if (referrer != null)
        {
        	Tracker tracker = Host.getInstance().getTracker();
        	if ("http".equals(referrer.getScheme()) || "https".equals(referrer.getScheme()))
        	{
        		tracker.send(new HitBuilders.EventBuilder().setCategory("External links").setAction("web").build());
        	}
        	else if ("android-app".equals(referrer.getScheme()))
        	{
        		String applicationPackage = AndroidAppUri.newAndroidAppUri(referrer).getPackageName();
        		if ("com.google.android.googlequicksearchbox".equals(applicationPackage))
        			tracker.send(new HitBuilders.EventBuilder().setCategory("External links").setAction("Google app").build());
        		else if ("com.google.appcrawler".equals(applicationPackage)) {
        		}
        	}
        }
    }

	/**
	 * Opens the sky eraser on a photo with default landscape params; its result comes back under
	 * request code 8 and reaches onSkyEraserResult.
	 */
	private void openPhotoEditor(Uri photoUri) {
	    Bundle params = new LandscapeParams().toBundle();
	    Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
	    intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
	    intent.setData(photoUri);
	    if (params != null) intent.putExtra("extra_params", params);
	    intent.putExtra("param_remove_source", false);
	    startActivityForResult(intent, 8);
    }

    /**
     * Runs on the first location-ready event. With immersive on and either KitKat or later or a
     * visible status bar, both FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN end up cleared,
     * because setFlags writes only the bits in its mask and FLAG_FULLSCREEN has none of them;
     * otherwise fullscreen is set. updateSystemUi then adds the view-level flags.
     */
    private void hideSplash() {
		rootView.findViewById(R.id.splash_view).setVisibility(View.GONE);

	    if (HostSettings.isImmersive() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || !HostSettings.isStatusBarHidden())) {
		    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    }
	    else getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		updateSystemUi();
    }

    /**
     * Runs once the controller reports onStarted. It starts the landscape loader, opens the gate
     * for results, replays a stored storage-permission answer and activity result, then posts
     * onLocationReady to the render thread. A parked alarm intent is handled last; without one,
     * the unlimited edition may offer to remove the free edition.
     */
    @MainThread
	public void startApp() {
	    if (destroyed) return;
		landscapeLoader = new LandscapeLoader(this);
		landscapeLoader.start();

	    appStarted = true;
	    readyForResults = true;
        systemUiTimer.start();
	    // The stored raw grant value is compared with PERMISSION_GRANTED to get the boolean for
	    // the callback.
	    if (pendingPermissionResult != -2) notifyStoragePermission(pendingPermissionResult == PackageManager.PERMISSION_GRANTED);

        RootView rootView = controller.getView().view;
        rootView.onUserInteraction.add(userInteractionListener);

	    Intent intent = getActivity().getIntent();
	    // A MAIN intent whose origin extra is firebase-notification goes to the notification
	    // handler; the gallery controller starts only for other launches.
	    boolean notificationIntent = Intent.ACTION_MAIN.equalsIgnoreCase(intent.getAction()) && StringUtils.isEqual(intent.getStringExtra("origin"), "firebase-notification");
		if (notificationIntent) notificationHandler.handleIntent(intent);
		else galleryController.start();

	    if (pendingActivityResult != null) {
		    // flush false: a replayed result does not restart rendering.
		    handleActivityResult(pendingActivityResult.getRequestCode(), pendingActivityResult.getResultCode(), pendingActivityResult.getData(), false);
	    }

	    // onLocationReady is queued on the render thread, after any work already posted there.
	    controller.threadController.post(new Runnable() {
		     @Override
		     public void run() {
			     onLocationReady();
		     }
	     });

	    if (alarmPendingLaunch) handleAlarmIntentAfterStart(pendingIntent);
	    else {
		    // offering to uninstall the free edition when the unlimited one runs
		    if (AppSettings.edition == AppSettings.Edition.UNLIMITED && !Log2.debugEnabled
				    && MemoryUtils.isPackageInstalled(getActivity(), "yo.app.free")) {
			    FreeEditionUninstaller.showUninstallFreeDialog(getActivity());
		    }
	    }
    }

	/**
	 * Attaches the location and info panel listeners that onDestroy detaches when
	 * locationListening is set; runs on the render thread queue, and a destroyed fragment skips
	 * it.
	 */
	private void onLocationReady () {
		if (destroyed) {
			return;
		}
		locationListening = true;
	    Location location = controller.getModel().getLocation();

	    currentLocationInfo = controller.getModel().getLocation().getInfo();
	    location.onChange.add(locationDeltaListener);

		controller.getView().stageView.getInfoPanel().getLocationButton().onAction.add(homeLocationListener);
		controller.getView().stageView.getInfoPanel().getMenuButton().onAction.add(menuListener);

		// The debug request hook scrolls the debug panel to the top when the debug HUD is on and
		// the panel is not there already.
		controller.getScreenController().onDebugRequest = new Runnable() {
		    @Override
		    public void run() {
			    ScrollablePanel panel = controller.getView().stageView.getDebugPanel();
			    if (Log2.debugHud && !panel.isAtTop()) panel.scrollToTop();
		    }
	    };
		// The main screen opens with the debug panel when the debug settings ask for it.
		controller.getScreenController().onDebugRequest.run();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);
    }

    /**
     * Returns early before initialization, so purchase listeners, the app index and the
     * location-change listener are set up only for a working screen.
     */
    @Override
    public void onStart() {
	    super.onStart();
	    if (debug) Log2.debug("MainFragment.onStart()");
	    if (!initialized) return;
	    controller.onStart();

	    if (AppSettings.hasGoogleServices()) {
		    // purchaseListener is registered under both of the interfaces it implements.
		    com.b.a.b_2.a_2.a((com.b.a.f)purchaseListener);
		    com.b.a.b_2.a_2.a((com.b.a.e)purchaseListener);
		    com.b.a.b_2.a(getActivity());
	    }

	    // The client is connected before updateAppIndex starts an action with it.
	    googleApiClient.connect();

	    updateAppIndex();
	    Host.getInstance().getAppSettings().getLocationManager().onChange.add(locationChangedListener);
    }

    /**
     * Undoes onStart. The app-index action is ended only if one was started, since endAppIndex
     * logs an error otherwise, and any pending alarm timer is cancelled.
     */
    @Override
    public void onStop() {
	    if (debug) Log2.debug("MainFragment.onStop()");
	    if (initialized) controller.onStop();

	    if (AppSettings.hasGoogleServices()) {
		    com.b.a.b_2.b(getActivity());
	    }
	    Host.getInstance().getAppSettings().getLocationManager().onChange.remove(locationChangedListener);
	    if (appIndexAction != null) endAppIndex();
	    googleApiClient.disconnect();
	    cancelAlarmTimer();

	    super.onStop();
    }

    /**
     * Nothing below runs when the controller is finishing. Otherwise the wake lock is dropped, a
     * ringing alarm is snoozed and its panel closed, and the pause either uses up one pauseCount
     * for a child activity or calls pauseApp.
     */
    @Override
    public void onPause() {
	    if (debug) Log2.debug("MainFragment.onPause()");
	    super.onPause();

	    if (!initialized) return;
	    if (destroyed) return;
	    resumed = false;
	    net.hockeyapp.android.Tracking.stopUsage(getActivity());
	    updateVolume();
        paused = true;
        controller.onPause();

		if (!controller.isFinishing()) {
			releaseWakeLock();
		    // Leaving the screen while an alarm instance is set snoozes it instead of leaving it
		    // ringing.
		    if (alarmInstance != null) {
				snoozeAlarm();
			    controller.threadController.post(new Runnable() {
				    @Override
				    public void run() {
					    if (destroyed) return;
				        HudPanel hudPanel = controller.getView().stageView.getAlarmPanel();
						if (hudPanel.isOpen()) {
							hudPanel.close();
						}
				    }
			    });
		    }

			if (pauseCount == 0) {
				pauseApp();
			}
			else {
				pauseCount--;
			}

		    // Flushes the platform HTTP response cache on each pause that is not finishing.
		    flushHttpCache();
		}
    }

    /**
     * Starts the controller's weather and other timers when the pause does not belong to a child
     * activity opened through beginExternalActivity.
     */
    private void pauseApp() {
	    if (debug) Log2.debug("onApplicationPause()");
		controller.startWeatherTimer();
	    controller.startOtherTimer();
	}

    /**
     * Work happens only after a matching pause, that is when paused is true; pendingInput from
     * onNewIntent and a share requested while paused are applied here.
     */
    @Override
    public void onResume() {
	    if (debug) Log2.debug("MainFragment.onResume()");
	    super.onResume();

	    if (!initialized) return;
	    if (destroyed) return;
	    net.hockeyapp.android.Tracking.startUsage(getActivity());
		if (StoreInfo.debug) {
			showFeedbackDialog();
		}
        if (paused) {
            // paused is cleared before updateVolume, so the stored volume comes back instead of
            // zero.
            paused = false;
            controller.onResume();
		    updateVolume();
		    if (appStarted && pendingInput != null) {
			    applyPendingInput();
		    }
		    if (pendingStorageShare) {
			    pendingStorageShare = false;
			    requestStorageThenShare2();
		    }
            updateSystemUi();
        }
    }

    private void refreshUi() {
	    updateVolume();
	    updateSystemUi();
    }

    /**
     * The window flags turn the screen on and show the activity over the lock screen. The
     * PowerManager lock is created once and acquired only when not held, so repeated alarm intents
     * do not stack acquisitions.
     */
    private void acquireWakeLock () {
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
	    PowerManager pm = (PowerManager)getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    if (wakeLock == null) {
		    Log2.debug("acquireWakeLock(): creating wake lock ...");
		    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getActivity().getClass().getSimpleName());
	    }

	    if(!wakeLock.isHeld()) wakeLock.acquire();
    }

    /**
     * Clears the same five window flags. The lock is nulled only when it was held, so an unheld
     * lock keeps its object and acquireWakeLock reuses it.
     */
    private void releaseWakeLock() {
	    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
	    if(wakeLock != null && wakeLock.isHeld()) {
		    wakeLock.release();
		    wakeLock = null;
	    }
    }

	/**
	 * Callers check pendingInput first, because a null field throws. The values are copied and the
	 * field cleared on the calling thread, then applied on the render thread: the moment goes to
	 * the given day, else the time, else live, and a location id wins over a landscape id, which
	 * is shown as a preview through the wait screen.
	 */
	private void applyPendingInput() {
		PendingInput pendingInput = this.pendingInput;
		if(pendingInput == null) throw new RuntimeException("myPendingInput is null");
		final Date day = pendingInput.day;
	    final Date time = pendingInput.time;
	    final String locationId = pendingInput.locationId;
	    final String landscapeId = pendingInput.landscapeId;
	    this.pendingInput = null;
		controller.threadController.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) return;
				Moment moment = controller.getModel().getMomentModel().moment;
				if (day != null)
				    moment.setLocalDay(day);
				else if(time != null)
					moment.setLocalTime(time);
				else
					moment.setLive();

				moment.update();

				if(locationId != null) {
					// Selecting is skipped when the resolved id already matches, so the current
					// location is not reloaded.
					if (!StringUtils.isEqual(controller.getModel().getLocation().getResolvedId(), locationId))
						controller.selectLocation(locationId, true);
				}
				else if (landscapeId != null) {
					YoStage stage = controller.getView().stageView.yoStage;
					YoStageLandscapeSelectTask t = new YoStageLandscapeSelectTask(stage, landscapeId);
					t.preview = true;
					controller.getScreenController().getWaitScreenController().addTask(t, true);
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    if (debug) Log2.debug("onWindowFocusChanged(), hasFocus=" + hasFocus);
	    this.hasFocus = hasFocus;
	    if (initialized) updateVolume();
    }

	/**
	 * Once the app has started, results go straight to handleActivityResult with flush true;
	 * before that only the last result is kept.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (readyForResults) {
        	handleActivityResult(requestCode, resultCode, data, true);
        } else {
	        if (pendingActivityResult != null) Log2.warning("onActivityResult(), myPendingActivityResult is not null, overwritten");
	        pendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
        }
	}

	/**
	 * A settings action deferred while not resumed runs here, then a stored Play services error is
	 * shown.
	 */
	@Override
	public void onAppResumed () {
		resumed = true;
	    if (pendingSettingsResult != -1) {
		    handleDeferredResult(pendingSettingsResult);
		    pendingSettingsResult = -1;
	    }

		connectionListener.showConnectionError();
	}

	/**
	 * Dispatches by request code. With flush true rendering is resumed: for organizer, search,
	 * landscape and settings results after the result is applied, for sky eraser, location
	 * properties, radar and code 11 before it. Only codes 1 to 4 then run checkErrors, and a
	 * result is dropped with a warning when there is no render thread controller.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent data, boolean flush) {
		Log2.debug(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
		if (controller.threadController == null) {
			Log2.warning("glThreadController is null, skipped");
			return;
		}

		switch(requestCode) {
		case 1: // location organizer
			handleLocationOrganizerResult(resultCode, data);
			if (flush) {
				restartRendering();
			}
	        checkErrors();
			break;
		case 2: // location search
			onLocationSearchResult(resultCode, data);
			if (flush) {
				restartRendering();
			}
			checkErrors();
			break;
		case 3: // landscape organizer
			onLandscapeOrganizerResult(resultCode, data);
			if (flush) {
				restartRendering();
			}
			checkErrors();
			break;
		case 4: // settings
			onSettingsResult(resultCode, data);
			if (flush) {
				restartRendering();
			}
			checkErrors();
			break;
		case 7:
			Log2.debug("onLiveWallpaperPickerFinish(), resultCode=" + resultCode);
			break;
		case 8: // sky eraser
			if (flush) {
				restartRendering();
			}
			onSkyEraserResult(resultCode, data);
			break;
		case 9: // location properties
			if (flush) {
				restartRendering();
			}
			onLocationPropertiesResult(data);
			break;
		case 10: // radar
			if (flush) restartRendering();
			break;
		// Code 11 hands control back to the storage helper.
		case 11:
			if (flush) restartRendering();
			storageHelper.onSourceChosen();
			break;
		default:
			break;
		}
	}

	/**
	 * Rethrows a recorded host init error wrapped in a RuntimeException, or the stored time zone
	 * mismatch as it is.
	 */
	private void checkErrors() {
		if (Host.getInstance().initError != null) {
			throw new RuntimeException(Host.getInstance().initError);
		}
		if (DateUtils.timezoneMismatch != null) {
			throw DateUtils.timezoneMismatch;
		}
	}

	/**
	 * An empty grant array is ignored. Code 1 clears the location callback before calling it, so
	 * the callback may ask again; code 2 defers the raw result until startApp; code 3 goes back
	 * into openAccountChooser, whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 0) {
			return;
		}
		switch (requestCode) {
			case 1:
				AdsConfig callback = this.locationPermissionCallback;
				if(callback !=null ) {
					this.locationPermissionCallback = null;
					callback.onResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
				}
				break;
			case 2:
				boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if(readyForResults) notifyStoragePermission(granted);
				else this.pendingPermissionResult = grantResults[0];
				break;
			case 3:
				openAccountChooser();
				break;
			default:
				break;
		}
	}

	/**
	 * Back closes the stage debugger when stage debugging is on, otherwise the overlay debugger
	 * when overlay debugging is on, and reports handled; in any other case it returns false.
	 */
	@Override
	public boolean handleBackPressed() {
		boolean handled = false;
        if (Log2.debugStage) {
            controller.threadController.post(new Runnable(){
                @Override
                public void run() {
                    controller.getStageDebugger().close();
                }
            });
		    handled = true;
        }
        else
        if (Log2.debugOverlay) {
            controller.threadController.post(new Runnable(){
		        @Override
		        public void run() {
			        controller.getOverlayDebugger().close();
		        }
	        });
		    handled = true;
        }
		return handled;
	}

	/**
	 * Only one request may be outstanding, and a second caller gets false at once. A held
	 * permission answers true at once; otherwise the callback waits for request code 1.
	 */
	@TargetApi(23)
	public void requestLocationPermission(AdsConfig r) {
		if(this.locationPermissionCallback != null) {
			Log2.error("atomicRequestLocationPermission() is already running, skipped");
			r.onResult(false);
		}
		else if (getActivity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) r.onResult(true);
		else {
			this.locationPermissionCallback = r;
			requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
		}
	}

    /**
     * Closes any open overlay panel, then runs the settings action now or, when not resumed, parks
     * the code for onAppResumed.
     */
    private void onSettingsResult(int resultCode, Intent data) {
	    OverlayPanel panel = controller.getScreenController().getOpenPanel();
	    if (panel != null) panel.close();
	    if (!resumed) pendingSettingsResult = resultCode;
        else handleDeferredResult(resultCode);
    }

	/**
	 * Maps settings result codes to actions: 1 clears the photo landscape, 3 opens the store page
	 * handler, 4 the account chooser, 5 the detailed report, and 6 the dream settings when that
	 * screen can be resolved. Other codes do nothing.
	 */
	private void handleDeferredResult(int resultCode) {
	    if (resultCode == 1) controller.clearPhotoLandscape();
	    else if (resultCode == 3) {
		    openStorePage();
	    }
	    else if (resultCode == 4) {
		    openAccountChooser();
	    }
	    else if (resultCode == 5) {
		    sendReport();
	    }
	    else if (resultCode == 6) {
		    Intent intent = new Intent ("android.settings.DREAM_SETTINGS");
			if (MemoryUtils.canResolveIntent(getActivity(), intent)) {
				openDreamSettings();
			}
	    }
    }

    private void restartRendering() {
		startRendering();
    }

    /**
     * Reflection reaches HttpResponseCache by name; when no cache is installed or any step throws,
     * nothing happens.
     */
    private void flushHttpCache() {
    	try {
			Method getInstalledMethod = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled");
	        Object cache = getInstalledMethod.invoke(null);
	        if (cache != null) {
	        	// The cache is installed. Flush it.
	        	Method flushMethod = Class.forName("android.net.http.HttpResponseCache").getMethod("flush");
	        	flushMethod.invoke(cache);
	        }
		} catch (Exception e) {
		}
    }

	/**
	 * The dialog's OK button finishes the activity, since the screen was never built.
	 */
	private void showStartupError(Exception e) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(e.getMessage() + "\nProbably your Android software was modified");
		builder.setTitle("YoWindow cannot be launched");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void openDreamSettings() {
		Intent intent = new Intent("android.settings.DREAM_SETTINGS");
		MemoryUtils.canResolveIntent(getActivity(), intent);
		startActivity(intent);
	}

	private void checkUpdates() {
		net.hockeyapp.android.UpdateManager.register(getActivity(), AppSettings.getHockeyAppId());
	}

	private void showFeedbackDialog() {
		net.hockeyapp.android.b_2.a(getActivity(), AppSettings.getHockeyAppId());
	}

	/**
	 * Called right before one of this screen's child activities is started, so the onPause that
	 * follows uses up a pauseCount instead of pausing the app; the controller is told as well.
	 */
	public void beginExternalActivity() {
		pauseCount++;
		controller.beginExternalActivity();
	}

	/**
	 * Throws when there is no render thread controller; handleActivityResult checks for that
	 * before it gets here.
	 */
	public void startRendering() {
		if (controller.threadController == null) {
			throw new RuntimeException("glThreadController is null");
		}
		controller.resumeRendering();
	}

    public LocationInfo getLocationInfo () {
		return currentLocationInfo;
    }

	/**
	 * Looks up the alarm instance by the _id extra; without the extra, or with no matching
	 * instance, nothing rings. The sound starts on the UI thread and the alarm panel opens on the
	 * render thread with alarmActionListener attached.
	 */
	private void handleAlarmIntentAfterStart(Intent intent) {
		if (!intent.hasExtra("_id")) {
			Log2.debug("handleAlarmIntent(), alarm intent has NO alarm instance id!!!");
			return;
		}
		long alarmInstanceId = intent.getLongExtra("_id", -1L);
		Log2.debug("handleAlarmIntentAfterAppStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
		alarmInstance = com.android.deskclock.provider.AlarmInstance.getInstance(getActivity().getContentResolver(), alarmInstanceId);
		if (alarmInstance == null) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startAlarm(alarmInstance);
			}});
		controller.threadController.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) return;
				HudPanel hudPanel = controller.getView().stageView.getAlarmPanel();
				hudPanel.onAction.add(alarmActionListener);
				hudPanel.open();
			}
		});
	}

    /**
     * Stops the sound and broadcasts the dismissed state; the instance goes into the intent before
     * the field is cleared. A still-held wake lock is not dropped here: alarmTimer checks it after
     * a full screen-off timeout and releases it once that much time has passed since the last
     * interaction.
     */
    private void dismissAlarm () {
		Log2.debug("dismissAlarm()");
		stopAlarmSound();
		Intent intent = AlarmStateManager.createStateChangeIntent(getActivity().getApplicationContext(), "DISMISS_TAG", alarmInstance, Integer.valueOf(AlarmStateManager.DISMISSED_STATE));
	    alarmInstance = null;
	    getActivity().sendBroadcast(intent);
	    if (wakeLock != null) scheduleAlarmTimer(screenOffTimeout);
    }

	/**
	 * Does nothing when no timer is scheduled.
	 */
	private void cancelAlarmTimer() {
		if (alarmTimer != null) {
			alarmTimer.stop();
			alarmTimer.onTick.remove(alarmTimerListener);
			alarmTimer = null;
		}
	}

	/**
	 * Replaces any running timer with a one-shot ticker of ms milliseconds.
	 */
	private void scheduleAlarmTimer(long ms) {
		cancelAlarmTimer();
		alarmTimer = new Ticker(ms, 1);
		alarmTimer.onTick.add(alarmTimerListener);
		alarmTimer.start();
	}

	/**
	 * Unlike dismissAlarm, snoozing drops the wake lock at once, then stops the sound and
	 * broadcasts the snooze state.
	 */
	private void snoozeAlarm() {
		Log2.debug("snoozeAlarm()");
		releaseWakeLock();
		stopAlarmSound();
		Intent intent = AlarmStateManager.createStateChangeIntent(getActivity().getApplicationContext(), "SNOOZE_TAG", alarmInstance, Integer.valueOf(AlarmStateManager.SNOOZE_STATE));
		alarmInstance = null;
		getActivity().sendBroadcast(intent);
	}

	/**
	 * The alarm's ringtone picks the player: the in-app ringtone plays through AlarmRinger on the
	 * controller's sound manager at the alarm's volume, replacing an earlier player; any other
	 * ringtone goes to AlarmKlaxon. stopAlarmSound tells the two apart by whether alarmPlayer is
	 * set.
	 */
	private void startAlarm(com.android.deskclock.provider.AlarmInstance alarm) {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("alarmClock").setAction("ring").build());
		boolean looping = AlarmService.a() != 0;
		if (RingtonePickerActivity.APP_RINGTONE.equals(alarm.ringtone)) {
			if (alarmPlayer != null) {
				alarmPlayer.stop();
			}
			alarmPlayer = new AlarmRinger(controller.getSoundManager());
			alarmPlayer.looping = looping;
			alarmPlayer.volume = alarm.volume;
			alarmPlayer.start();
		} else {
            com.android.deskclock.alarms.AlarmKlaxon.start(getActivity().getApplicationContext(), alarm, looping);
		}

	    alarmRinging = true;
	}

	/**
	 * Clears the flag first, so a second call does nothing.
	 */
	private void stopAlarmSound() {
		Log2.debug("stopAlarmSound(), myIsAlarmRinging=" + alarmRinging + ", myAlarmProgram=" + alarmPlayer);
		if (alarmRinging) {
			alarmRinging = false;
			if (alarmPlayer != null) {
				alarmPlayer.stop();
				alarmPlayer = null;
			} else {
                com.android.deskclock.alarms.AlarmKlaxon.stop(getActivity().getApplicationContext());
			}
		}
	}

    /**
     * The result comes back under code 4 and goes through onSettingsResult.
     */
    public void openSettings () {
	    Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("app").setAction("openOptionsActivity").build());
		beginExternalActivity();

		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 4);
    }

    /**
     * Latitude and longitude are passed only when location info is known; otherwise both stay NaN
     * and no coordinates are sent. The result under code 10 only restarts rendering.
     */
    public void openRadar () {
	    double lat = Double.NaN;
	    double lon = Double.NaN;
	    beginExternalActivity();
		if (currentLocationInfo != null) {
	        GeoPoint ep = currentLocationInfo.getEarthPosition();
	        lat = ep.getLatitude();
	        lon = ep.getLongitude();
		}
	    Intent intent = new Intent(getActivity(), RadarActivity.class);
	    if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
		    intent.putExtra("extra_lat", lat);
		    intent.putExtra("extra_long", lon);
	    }
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivityForResult(intent, 10);
    }

	/**
	 * Fails at once without a server script URL. It passes the location manager's ids, selection,
	 * home and geo state, reading the geo info under the manager's lock as elsewhere here; the
	 * result returns under code 1 to handleLocationOrganizerResult.
	 */
	@MainThread
	public void openLocationOrganizer() {
	    if (YoServer.geti().getServerScriptUrl() == null) throw new RuntimeException("openLocationOrganizer(), serverScriptUrl is null");
		Intent intent = new Intent();
	    LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();

	    intent.putExtra("serverScriptUrl", YoServer.geti().getServerScriptUrl());
	    intent.putExtra("globalLocationContext", createGlobalLocationContext());
	    synchronized (lm) {
			intent.putExtra("geoLocationInfo", lm.getGeoLocationInfo());
	    }

	    intent.putExtra("selectOnChoice", true);
	    intent.putExtra("selectedId", lm.getSelectedId());
	    intent.putStringArrayListExtra("yo.app.ids", lm.getIds());
	    String homeId = lm.getHomeId();
	    if (homeId != null) intent.putExtra("homeId", homeId);
	    intent.putExtra("geoLocationEnabled", lm.isGeoLocationEnabled());
		String geoLocationId = lm.getLastGeoLocationId();
		if (geoLocationId != null) {
			intent.putExtra("geoLocationId", geoLocationId);
		}
		intent.setClass(getActivity(), LocationOrganizerActivity.class);
		beginExternalActivity();
		startActivityForResult(intent, 1);
	}

    /**
     * Snapshot of the stored global location prefs, passed to the location screens.
     */
    private LocationContext createGlobalLocationContext() {
	    LocationContext result = new LocationContext();
	    result.id = LocationPrefs.getId();
	    result.name = LocationPrefs.getName();
	    result.info = LocationPrefs.getInfo();
	    return result;
    }

	/**
	 * Rebuilds the location list from the returned ids, replacing the old list. Each id must
	 * already be in LocationInfoCollection, or it throws with the list already cleared. The
	 * selection falls back to the first id when the chosen one is neither home nor listed, and
	 * stays as it was with a warning when the list is empty.
	 */
	@UiThread
	public void handleLocationOrganizerResult(int resultCode, Intent data) {
		if (data == null) {
			return;
		}

		String myLocationOrganizerSelectedId = data.getStringExtra("selectedId");
		LocationManager man = Host.getInstance().getAppSettings().getLocationManager();
		// A missing selectedId keeps the current selection.
		final String selectedId = myLocationOrganizerSelectedId == null ? man.getSelectedId() : myLocationOrganizerSelectedId;

		String homeId = data.getStringExtra("homeId");
		man.setGeoLocationEnabled(data.getBooleanExtra("geoLocationEnabled", false));

		ArrayList<String> ids = data.getStringArrayListExtra("ids");
		// Without an ids list only the geo-location switch is applied.
		if (ids == null) return;
		man.clear();
		for(String id : ids) {
			if (LocationInfoCollection.geti().get(id) == null) {
				throw new RuntimeException("LocationInfo not found, id=" + id);
			}
			man.add(id);
		}

		if (!Location.ID_HOME.equals(selectedId) && !man.have(selectedId)) {
			if (man.getIds().size() != 0) {
				man.setSelectedId(man.getIds().get(0));
			}
			else {
				Log2.warning("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
			}
		}
		else
			man.setSelectedId(selectedId);

		man.setHomeId(homeId);
		GeoLocationInfo geoLocationInfo = (GeoLocationInfo)data.getSerializableExtra("geoLocationInfo");
		synchronized (man) {
			man.getGeoLocationInfo().read(geoLocationInfo);
		}
		man.apply();
		updateSystemUi();

		OverlayPanel panel = controller.getScreenController().getOpenPanel();
		if (panel != null) panel.close();
		// The task is started now and added to the wait screen on the render thread; the handler
		// post delays the resolve by one main-loop turn, so its render-thread post comes after the
		// addTask post, and task.done follows the resolve.
		final CallbackTask task = new CallbackTask();
		task.start();
		controller.threadController.post(new Runnable() {
			@Override
			public void run() {
				if (controller.isDisposing()) return;
				controller.getScreenController().getWaitScreenController().addTask(task, true);
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				controller.threadController.post(new Runnable() {
					@Override
					public void run() {
						if (controller.isDisposing()) return;
						controller.resolveCurrentLocationAndLandscape(true);
						task.done();
					}
				});
			}
		});
	}

    /**
     * initialSearch marks the first-run home search and comes back in the result. Without a
     * location server URL it logs and returns before beginExternalActivity, so pauseCount is
     * untouched.
     */
    public void openLocationSearchHome (String query, boolean initialSearch) {
	    if (initialSearch) Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("firstLaunch").setAction("searchLocationTap").build());
	    Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
	    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.setAction(Intent.ACTION_SEARCH);
	    intent.putExtra(SearchManager.QUERY, query);
	    String serverUrl = YoServer.geti().locationServerUrl;
		if (serverUrl == null) {
			Log2.error("locationServerUrl is null, skipped");
			return;
		}

		intent.putExtra("extraServerUrl", serverUrl);
		intent.putExtra("extraLanguage", LocaleManager.getLanguage(LocaleManager.getLocale()));
		intent.putExtra("initialHomeSearch", initialSearch);
		beginExternalActivity();
		startActivityForResult(intent, 2);
    }

	/**
	 * For the first-run home search with a picked id, the place's info is loaded and, on success,
	 * becomes home and the selection. In every case the location and landscape are resolved again
	 * at once, and once more after a successful load.
	 */
	@UiThread
	public void onLocationSearchResult(int resultCode, Intent data) {
		String homeId = null;
		boolean initialHomeSearch = false;
		if (data != null) {
			homeId = data.getStringExtra("extraLocationId");
			data.getStringExtra("extraName");
			initialHomeSearch = data.getBooleanExtra("initialHomeSearch", false);
		}
		if (initialHomeSearch) {
			Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
			        .setCategory("firstLaunch")
			        .setAction("manualLocationSearchResult")
			        .setLabel(homeId != null ? "yes" : "no")
			        .build());

			if (homeId != null) {
				// The place's info is loaded first: home is stored and shown with it.
				final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(homeId));
				task.onFinishCallback = new Task2.FinishCallback() {
					@Override
					public void onFinish(TaskEvent event) {
						// A load that finishes after destroy is ignored, and a load without info
						// only logs.
						if (destroyed) return;
						if (task.getInfo() == null) {
							Log2.warning("onLocationSearchResult(), no info, error=" + task.getError());
							return;
						}
						LocationManager man = Host.getInstance().getAppSettings().getLocationManager();
						man.setSelectedId(Location.ID_HOME);
						man.setHomeId(task.getInfo().getId());
						man.apply();
						controller.threadController.post(new Runnable() {
							@Override
							public void run() {
								controller.resolveCurrentLocationAndLandscape(true);
							}
						});
					}
				};
				task.start();
			}
		}
		updateSystemUi();
		controller.threadController.post(new Runnable() {
			@Override
			public void run() {
				controller.resolveCurrentLocationAndLandscape(true);
			}
		});
	}

	/**
	 * Collects the favourites, the current landscape string, whether the shown landscape is
	 * editable and, while the photo tutorial's discovery step runs, a discovery flag.
	 * beginExternalActivity and the start run together on the UI thread.
	 */
	@MainThread
	public void openLandscapeOrganizer () {
		final Intent myIntent = new Intent();
		Dispatcher.get().analytics.logEvent("open_landscape_organizer", new Bundle());
		ArrayList<String> landscapeIds = Host.getInstance().getAppSettings().getFavoriteLandscapes().getIds();
		myIntent.putStringArrayListExtra("ids", landscapeIds);
		String landscapeString = controller.getModel().getLocation().getInfo().getLandscapeString();
		myIntent.putExtra("selectedLandscapeString", landscapeString);
		YoStage landscapeView = controller.getView().stageView.yoStage;
		if (landscapeView.getLandscape().info.isEditable()) {
			myIntent.putExtra("extra_edit_enabled", true);
			myIntent.putExtra("extra_current_landscape", landscapeString);
		}
		GalleryItem item = galleryController.getCurrentItem();
		if (item instanceof PhotoTutorial) {
			PhotoTutorial tutorial = (PhotoTutorial)item;
			if (tutorial.isDiscoveryStep() && tutorial.isRunning()) {
				myIntent.putExtra("extra_gallery_and_camera_buttons_discovery", true);
			}
		}
		myIntent.setClass(getActivity(), LandscapeOrganizerActivity.class);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				beginExternalActivity();
				startActivityForResult(myIntent, 3);
			}
		});
	}

	/**
	 * Result code 10 opens the sky eraser on the shown landscape's URL under code 8 instead of
	 * applying a selection.
	 */
	@MainThread
	public void onLandscapeOrganizerResult(int resultCode, final Intent data) {
		if (data == null) return;
		if (resultCode == 10) {
			String landscapeId = controller.getView().stageView.yoStage.getLandscape().info.getUrl();
			Intent intent = SkyEraserActivity.landscapeIntent(getActivity(), landscapeId);
			startActivityForResult(intent, 8);
			return;
		}

		final boolean modified = data.getBooleanExtra("extra_landscape_modified", false);

	    GalleryItem photoItem = galleryController.getCurrentItem();
	    if (photoItem instanceof PhotoTutorial) {
		    PhotoTutorial tutorial = (PhotoTutorial)photoItem;
		    if (tutorial.isRunning()) {
			    // The extra defaults to true, so a missing extra leaves the tutorial undiscovered;
			    // false marks it discovered.
			    tutorial.setDiscovered(!data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true));
		    }
	    }

		final String landscapeString = data.getStringExtra("selectedLandscapeString");
		if (landscapeString != null)
		{
			HostSettings.clearLandscapeSelection();
			// Only strings with the built-in prefix at index 0 count as built-in and are saved as
			// the selected landscape.
			final boolean builtIn = landscapeString.indexOf("com.yowindow.") == 0;
			if (builtIn) HostSettings.saveSelectedLandscape(landscapeString);
			controller.threadController.post(new Runnable() {
				@Override
				public void run() {
					// allow is true for any landscape in the unlimited configuration and for
					// non-built-in ones otherwise.
					boolean allow = Config.unlimited || !builtIn;
					controller.selectLandscapeInternal(landscapeString, allow, modified);
				}
			});
		}
		// A modified landscape leaves the overlay panel open.
		if (!modified) {
			OverlayPanel panel = controller.getScreenController().getOpenPanel();
			if (panel != null) panel.close();
		}
	}

    /**
     * canDelete is false for the geo location and for a home that is not also in the list. The
     * result comes back under code 9.
     */
    public void openLocationProperties () {
		LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
        Location location = controller.getModel().getLocation();
        String id = location.getResolvedId();

        Intent intent = new Intent(getActivity(), LocationPropertiesActivity.class);
	    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.putExtra("id", id);
	    intent.putExtra("isGeoLocation", location.isGeoLocation());
	    synchronized (lm) {
		    intent.putExtra("canDelete", !location.isGeoLocation() && (!location.isHome() || lm.have(id)));
		    intent.putExtra("geoLocationInfo", lm.getGeoLocationInfo());
	    }
	    intent.putExtra("globalLocationContext", createGlobalLocationContext());
	    beginExternalActivity();
        startActivityForResult(intent, 9);
    }

	/**
	 * A deleted location is removed from the manager by id and nothing else runs. Otherwise geo
	 * info is copied back for the geo location, the manager is invalidated and applied, and the
	 * location and landscape are resolved again.
	 */
	private void onLocationPropertiesResult (Intent data) {
		OverlayPanel panel = controller.getScreenController().getOpenPanel();
		if (panel != null) panel.close();
		if (data == null) return;
		LocationManager man = Host.getInstance().getAppSettings().getLocationManager();
		String id = data.getStringExtra("id");
		boolean isDeleted = data.getBooleanExtra("isDeleted", false);
		if (!isDeleted) {
			boolean isGeoLocation = data.getBooleanExtra("isGeoLocation", false);
			if (isGeoLocation) {
				GeoLocationInfo geoLocationInfo = (GeoLocationInfo)data.getSerializableExtra("geoLocationInfo");
        		synchronized(man) { man.getGeoLocationInfo().read(geoLocationInfo);}
			}
			man.invalidate();
			man.apply();
			controller.threadController.post(new Runnable() {
				@Override
				public void run() {
					controller.resolveCurrentLocationAndLandscape(true);
				}
			});
			return;
		}
		man.remove(id);
	}

	/**
	 * Needs data and RESULT_OK. The photo landscape is recorded, and when the editor reports an
	 * updated landscape its data URI is selected as a preview through the wait screen on the
	 * render thread.
	 */
	private void onSkyEraserResult(int resultCode, Intent data) {
		if (data == null) return;
		if (resultCode != Activity.RESULT_OK) return;
		HostSettings.onPhotoLandscapeMade();
		Host.getInstance().analytics.setUserProperty("photo_landscape_made", "true");
		if (data.hasExtra("extra_params")) {
			Bundle bundle = data.getBundleExtra("extra_params");
			LandscapeParams params = new LandscapeParams();
			params.fromBundle(bundle);
		}
		final String dataString = data.getDataString();
        if (data.getBooleanExtra("param_landscape_updated", false)) {
            controller.threadController.post(new Runnable() {
                @Override
                public void run() {
	                YoStage stage = controller.getView().stageView.yoStage;
		            YoStageLandscapeSelectTask t = new YoStageLandscapeSelectTask(stage, dataString);
		            t.preview = true;
		            controller.getScreenController().getWaitScreenController().addTask(t, true);
                }
            });
        }
	}

    /**
	 * Sending info to Google Analytics
	 */
	@UiThread
	private void sendStartupAnalytics() {
		// Called from onCreateView before the startup error check, so a launch that fails still
		// reports.
		Tracker tracker = Host.getInstance().getTracker();
		tracker.setScreenName("App");
	    tracker.send(new HitBuilders.AppViewBuilder().build());

		boolean geoLocationEnabled = Host.getInstance().getAppSettings().getLocationManager().isGeoLocationEnabled();
        tracker.send(new HitBuilders.EventBuilder().setCategory("geoLocation").setAction(geoLocationEnabled ? "on" : "off").build());

		String homeId = Host.getInstance().getAppSettings().getLocationManager().getSafeHomeId();
	    LocationInfo homeInfo = LocationInfoCollection.geti().get(homeId);
		if (homeInfo != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("weather").setAction("currentProvider").setLabel(homeInfo.getCurrentProviderId()).build());
            tracker.send(new HitBuilders.EventBuilder().setCategory("weather").setAction("forecastProvider").setLabel(homeInfo.getForecastProviderId()).build());
            if (homeInfo.getStationInfo() != null) tracker.send(new HitBuilders.EventBuilder().setCategory("weather").setAction("station").build());
            tracker.send(new HitBuilders.EventBuilder().setCategory("state").setAction("landscapeSelected").setLabel(HostSettings.isLandscapeSelected() ? "on" : "off").build());
		}

		// Any landscape not among the built-in ids is reported as picture, except an empty string,
		// which is kept. Example: a photo landscape id is sent as picture, a built-in id as
		// itself.
		String homeLd = Host.getInstance().getAppSettings().getLocationLandscape(Location.ID_HOME);
	    if (homeLd != null) {
	        if (Arrays.asList(BuiltInLandscapes.ids).indexOf(homeLd) == -1)
	        	if (homeLd != null && !StringUtils.isEqual(homeLd, ""))
	        		homeLd = "picture";

	        tracker.send(new HitBuilders.EventBuilder().setCategory("Landscapes").setAction(homeLd).build());
	        long launchCount = HostSettings.getLaunchCount();
	        // The launch count read here has not yet been raised for this launch, because
	        // onCreateView raises it later.
	        if (launchCount > 30L) {
	        	tracker.send(new HitBuilders.EventBuilder().setCategory("Landscapes 30+ launches").setAction(homeLd).build());
	        }

	        Host.getInstance().analytics.setUserProperty("landscape", homeLd);
	    }

	    float volume = VolumePrefs.getVolume();
        boolean soundOn = volume > 0.0F;
        tracker.send(new HitBuilders.EventBuilder().setCategory("Sound").setAction(soundOn ? "on" : "off").build());

	    // The loop stops at the first alarm under alarmClock/alarms whose enabled value is 1, so
	    // the flag ends true if any alarm is enabled.
	    boolean enabledAlarmAvaiable = false;
	    Options options = Options.getInstance();
	    JSONObject json = options.getJson();
	    JSONObject alarms = JsonUtil.getJsonObject(json, "alarmClock/alarms");
	    if (alarms != null)
	    {
		    JSONArray ids = alarms.names();
		    if (ids != null)
		    {
			    int count = ids.length();
			    for (int i = 0; i < count; i++)
			    {
				    String id = (String)JsonUtil.getItem(ids, i);
				    JSONObject alarm = JsonUtil.getJsonObject(alarms, id);
				    enabledAlarmAvaiable = JsonUtil.getInt(alarm, "enabled") == 1;
				    if (enabledAlarmAvaiable)
				    	break;
			    }
		    }
	    }

	    if (enabledAlarmAvaiable) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("alarmClock").setAction("enabled").build());
	    }
    }

    /**
     * A running gallery item is cancelled instead. Otherwise a manual photo tutorial starts,
     * except on API 15 and lower, where only a toast appears.
     */
    public void togglePhotoTutorial () {
	    GalleryItem item = galleryController.getCurrentItem();
	    if (item != null && item.isRunning()) {
		    Log2.debug("guide cancelled");
		    item.cancel();
		    return;
	    }

	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	        PhotoTutorial tutorial = new PhotoTutorial(galleryController);
            tutorial.manual = true;
            galleryController.startItem(tutorial);
        }
        else {
            Toast.makeText(getActivity(), "Photo landscape tutorial is not available on Android 4.0.3", Toast.LENGTH_SHORT).show();
        }
        controller.threadController.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

	/**
	 * The subject packs version, edition letter f or u, device, OS release, location id and name,
	 * SD, !t when notifications or the status bar temperature are off, launch count, landscape
	 * name and, with geo location on, coordinates to four decimals. The body holds time zone
	 * diagnostics, the log when logging is on, and the options JSON.
	 */
	public void sendReport() {
	    String version = "?";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log2.exception(e);
		}
		String resolvedId = getController().getModel().getLocation().getResolvedId();
		LocationInfo locationInfo = LocationInfoCollection.geti().get(resolvedId);
		String location = locationInfo.getName();
		String report = LocaleManager.translate("Android detailed report");
        report += " " + version;
        if (Host.getInstance().getAppSettings().getEditionState().isFree())
        	report += "f";
        else
        	report += "u";

        report += " " + Build.MANUFACTURER + "," + Build.MODEL;
        report += " A" + Build.VERSION.RELEASE;

        report += " " + resolvedId;
        report += " " + location;
        boolean b = isInstalledOnSdCard();
        if (b) report += " SD";

        if (!NotificationPrefs.isEnabled() || !NotificationPrefs.isTemperatureInStatusBar())
        	report += " !t";

        long launchCount = HostSettings.getLaunchCount();
        report += " n=" + launchCount;

        String landscapeId = locationInfo.getLandscapeString();
        // The default village landscape is left out, and an id unknown to LandscapeInfoCollection
        // is named picture landscape.
        if (landscapeId != null && !StringUtils.isEqual(landscapeId, "com.yowindow.village")) {
	        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
	        String landscapeName =  "picture landscape";
	        if (landscapeInfo != null) landscapeName = landscapeInfo.getName();
	        report += " " + landscapeName;
        }

	    LocationManager man = Host.getInstance().getAppSettings().getLocationManager();
        if (man.isGeoLocationEnabled()) {
	        GeoLocationInfo gi = man.getGeoLocationInfo();
	        double lat = gi.getLatitude();
	        double lon = gi.getLongitude();
	        report += String.format(Locale.US, " %.4f", lat);
	        report += "," + String.format(Locale.US, "%.4f", lon);
        }

	    report += " " + YoServer.geti().getServerName();

	    Calendar now = Calendar.getInstance(Locale.getDefault());
        // Offsets become minutes with the sign flipped, as in Date.getTimezoneOffset. Example:
        // UTC+3 without DST gives 10800000 ms and then -180.
        long timeZoneOffsetMs = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);
        long timeZoneOffset = -(long)(timeZoneOffsetMs / (60.0f * 1000));
        long DSTOffset = -(long)(now.get(Calendar.DST_OFFSET) / (60.0f * 1000));

	    TimeFormats timeFormats = Dispatcher.get().timeFormats();
	    Date date = DateUtils.getNow();
	    DateUtils.formatWeekdayDate(date, LocaleManager.getLanguage(LocaleManager.getLocale()));
	    String localTimeLabel = timeFormats.formatTime(date);
	    // Local minute of the hour: UTC millis minus getTimezoneOffset minutes, in whole minutes,
	    // modulo 60.
	    String minute = "" + (int) Math.floor((date.getTime() - date.getTimezoneOffset() * 60000L) / 60000L) % 60;

	    String info = "\nstore=" + StoreInfo.store + "\nserverUrl=" + YoServer.geti().getServerUrl() +
			    "\n\ndpi=" + Config.dpi + ", dpiId=" + Config.dpiNames[Config.dpiIndex] + ", screen: " + Config.getScreenWidth() + "x" + Config.getScreenHeight() +
			    "\n\nTimeUtil.timezoneOffset=" + DateUtils.timezoneOffset +
			    "\nTimeUtil.parsedTimezoneOffset=" + DateUtils.parsedTimezoneOffset +
			    "\n(new Date()).getTimeZoneOffset()=" + new Date().getTimezoneOffset() +
			    "\ncalendarTimezoneOffset=" + timeZoneOffset +
			    "\ncalendarDstOffset=" + DSTOffset +
			    "\ngmtCorrection=" + DateUtils.getExtraOffset() +
			    "\nnew Date()=" + new Date() +
			    "\ntoGMTString()=" + new Date().toGMTString() +
			    "\ntoLocalString()=" + new Date().toLocaleString() +
			    "\ntime label=" + localTimeLabel + ":" + minute + "\n\n";

	    String settings = Log2.logEnabled ? info + "\nlog...\n" + Log2.logText : info;
	    settings += JsonUtil.toPrettyText(Options.getInstance().getJson());

		// ACTION_SENDTO with mailto: data goes through a chooser; with no app to take it, the
		// toast is shown.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));

		String[] email = new String[1];
		email[0] = "reports@mail.example";
		intent.putExtra(Intent.EXTRA_EMAIL, email);
		intent.putExtra(Intent.EXTRA_SUBJECT, report);
		intent.putExtra(Intent.EXTRA_TEXT, settings);
		try {
			startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
    }

	private void sendCrashReport() {
		Toast.makeText(getActivity(), "YoWindow crashed with Out of memory! Please send the report.", Toast.LENGTH_SHORT).show();
		File file = new File(WeatherManager.geti().getCache().path);

		String tempFile = Environment.getExternalStorageDirectory().getPath() + File.separator + "weatherCache.json";
		File temp = new File(tempFile);
		try {
			temp.createNewFile();
			MediaUtils.copyFile(file, temp);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Uri uri = Uri.parse("file://" + tempFile);

        String text = "We have attached internal YoWindow file (" + "weatherCache.json" + ") for the investigation of the crash.";
        text += "\n";
        text += "total memory: "+Runtime.getRuntime().maxMemory()/1048576L +"MB, memory consumed: "+Runtime.getRuntime().totalMemory()/1048576L+"MB";
        text += "\n";
        text += "YoWindow support team.";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");

		String[] email = new String[1];
		email[0] = "reports@mail.example";
		intent.putExtra(Intent.EXTRA_EMAIL, email);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Report: YoWindow Weather Crash");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(intent);
	}

    /**
     * Shows the code redemption handler, created on first use.
     */
    public void openStorePage() {
	    if (photoPicker == null) photoPicker = new RedeemCodeHandler(this);
		photoPicker.show();
    }

    /**
     * On Android 6 and later without the accounts permission it asks under code 3 and returns;
     * onRequestPermissionsResult calls back here whatever the answer.
     */
    @SuppressLint("NewApi")
	public void openAccountChooser () {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
		    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 3);
		    return;
	    }

	    if (accountPicker == null) accountPicker = new RestoreHandler(this);
		accountPicker.restore();
    }

	public OverflowMenu getOverflowMenu() {
		return overflowMenu;
	}

	public StorageHelper getStorageHelper() {
		return storageHelper;
	}

	public RateDialog getRateDialog() {
		return rateDialog;
	}

    public void updateVolume () {
	    float volume = VolumePrefs.getVolume();
	    // the sound is off while paused
        if (paused) volume = 0.0F;
	    controller.getSoundManager().setVolume(volume);
    }

	/**
	 * Main-thread only. It resolves the selected id and stops when that is unresolved, unknown, or
	 * already indexed; otherwise it ends the previous action and starts one for this location,
	 * titled with the translated Weather and the place name.
	 */
	@MainThread
	private void updateAppIndex() {
		if (Thread.currentThread() != Dispatcher.get().mainThread.getThread()) throw new RuntimeException("Not a main thread");
		LocationManager man = Host.getInstance().getAppSettings().getLocationManager();
		String id = man.resolveId(man.getSelectedId());
		if (id == null) return;
		LocationInfo info = LocationInfoCollection.geti().get(id);
		if (info == null) {
			Log2.warning("info missing for locationId=" + id + ", skipped");
			return;
		}
		if (StringUtils.isEqual(appIndexLocationId, id)) return;
		if (appIndexAction != null) {
			AppIndex.AppIndexApi.end(googleApiClient, appIndexAction);
			appIndexAction = null;
		}
		appIndexLocationId = id;
		String title = LocaleManager.translate("Weather") + " " + info.getName();
		Uri appUri = Uri.parse("android-app://" + controller.getContext().getPackageName()
				+ "/http/app.example/weather?location_id=" + id);
		appIndexAction = Action.newAction("http://schema.org/ViewAction", title,
				Uri.parse("http://app.example/weather.php?location_id=" + id), appUri);
		AppIndex.AppIndexApi.start(googleApiClient, appIndexAction);
	}

	private void endAppIndex() {
		if (appIndexAction == null) {
			Log2.error("myAppIndexAction is null");
			return;
		}
		AppIndex.AppIndexApi.end(googleApiClient, appIndexAction);
		appIndexAction = null;
	}

	/**
	 * Prefers the EXTRA_REFERRER Uri and falls back to parsing EXTRA_REFERRER_NAME; a parse
	 * failure leaves null.
	 */
	private Uri getReferrer(Intent intent) {
		Uri referrer = (Uri)intent.getParcelableExtra(Intent.EXTRA_REFERRER);
		if (referrer == null) {
			String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
			if (referrerName != null) {
				try {
					referrer = Uri.parse(referrerName);
				} catch (ParseException e) {
				}
			}
		}
		return referrer;
	}

    public void requestStorageThenShare () {
	    if (paused) pendingStorageShare = true;
	    else requestStorageThenShare2();
    }

    /**
     * A denied permission leads to the rationale dialog, whose Retry goes back through
     * requestStorageThenShare.
     */
    private void requestStorageThenShare2 () {
	    requestStoragePermission(new AdsConfig() {
		    @Override
		    public void onResult(boolean isGranted) {
			    if (!isGranted) {
				    showStoragePermissionRationale();
			    }
			    else {
				    getStorageHelper().share();
			    }
		    }
	    });
    }

    /**
     * Before Android 6, or with the permission held, the callback gets true at once. Otherwise the
     * callback is stored and the answer arrives under request code 2; a new request replaces a
     * stored callback.
     */
    @TargetApi(23)
    public void requestStoragePermission (AdsConfig r) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		    r.onResult(true);
	    }
	    else if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
		    r.onResult(true);
	    }
	    else {
		    this.storagePermissionCallback = r;
		    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
	    }
    }

	/**
	 * Calls the stored callback once and clears it.
	 */
	private void notifyStoragePermission(boolean isGranted) {
		this.storagePermissionCallback.onResult(isGranted);
		this.storagePermissionCallback = null;
	}

	public void showStoragePermissionRationale() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    String title = LocaleManager.translate(LocaleManager.translate("Share"));
	    String message = LocaleManager.translate("YoWindow requires a permission to store an image file before sharing it.");
	    builder.setMessage(message).setCancelable(true).setTitle(title)
		    .setNegativeButton(LocaleManager.translate("Cancel"), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    }
		    })
		    .setPositiveButton(LocaleManager.translate("Retry"), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				    requestStorageThenShare();
			    }
		    });
		builder.create().show();
    }

    /**
     * Falls back to the fixed web store page when no app handles the configured store URL.
     */
    public void openStorePageUrl() {
	    String storeUrl = AppSettings.getStoreUrl();
	    Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(storeUrl));
	    try {
		    startActivity(intent);
	    } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
            startActivity(intent);
	    }
    }

    /**
     * Builds the same subject fields as sendReport, plus the current provider, station id and
     * server name; the body asks for details and, for languages other than English and Russian,
     * names the languages spoken. It goes to the support address through a mail chooser.
     */
    public void sendSupportReport() {
	    String versionName = "?";
	    try {
		    versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
		    Log2.exception(e);
	    }

	    String id = getController().getModel().getLocation().getResolvedId();
	    LocationInfo info = LocationInfoCollection.geti().get(id);
	    String location = info.getName();
		String reportSubject = LocaleManager.translate("YoWindow Report");
        reportSubject += " " + versionName;
        if (Host.getInstance().getAppSettings().getEditionState().isFree()) reportSubject += "f";
        else reportSubject += "u";
        reportSubject += " " + Build.MANUFACTURER + "," + Build.MODEL;
        reportSubject += " A" + Build.VERSION.RELEASE;
        reportSubject += " " + id;
        reportSubject += " " + location;
	    if (info.getCurrentProviderId() != null) {
            reportSubject += " current=" + info.getCurrentProviderId();
	    }
	    if (info.getStationInfo() != null) {
		    reportSubject += " station=" + info.getStationInfo().getId();
	    }
	    reportSubject += " " + YoServer.geti().getServerName();
        boolean b = isInstalledOnSdCard();
        if (b) reportSubject += " SD";

        if (!NotificationPrefs.isEnabled() || !NotificationPrefs.isTemperatureInStatusBar()) reportSubject += " !t";
        long launchCount = HostSettings.getLaunchCount();
        reportSubject += " n=" + launchCount;

        String landscapeId = info.getLandscapeString();
        if (landscapeId != null && !StringUtils.isEqual(landscapeId, "com.yowindow.village")) {
	        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
	        String landscapeName =  "picture landscape";
	        if (landscapeInfo != null) landscapeName = landscapeInfo.getName();
	        reportSubject += " " + landscapeName;
        }

	    LocationManager man = Host.getInstance().getAppSettings().getLocationManager();
        if (man.isGeoLocationEnabled()) {
	        GeoLocationInfo gi = man.getGeoLocationInfo();
	        double lat = gi.getLatitude();
	        double lon = gi.getLongitude();
	        reportSubject += String.format(Locale.US, " %.4f", lat) + "," + String.format(Locale.US, "%.4f", lon);
        }

	    String reportText = LocaleManager.translate("YoWindow Weather");
	    reportText += "\n";
	    reportText += LocaleManager.translate("What exactly went wrong?");
	    reportText += " ";
	    reportText += LocaleManager.translate("We need a maximum of details.");
	    reportText += "\n";
	    String language = LocaleManager.getLanguage(LocaleManager.getLocale());
	    if (!StringUtils.isEqual(language, "en") && !StringUtils.isEqual(language, "ru")) {
		    reportText += "We speak English and Russian.";
		    reportText += "\n";
	    }
		reportText += "\n";

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));

		String[] email = new String[1];
		email[0] = "help@mail.example";
		intent.putExtra(Intent.EXTRA_EMAIL, email);
		intent.putExtra(Intent.EXTRA_SUBJECT, reportSubject);
		intent.putExtra(Intent.EXTRA_TEXT, reportText);
		try {
			startActivity(Intent.createChooser(intent, LocaleManager.translate("Send mail") + "..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
    }

	/**
	 * Main-thread only, and throws otherwise; the status bar is hidden when the setting asks for
	 * it or stage debugging is on.
	 */
	public void updateSystemUi() {
		if (Thread.currentThread() != Dispatcher.get().mainThread.getThread()) throw new RuntimeException("Not main thread");
		boolean hideStatusBar = HostSettings.isStatusBarHidden() || Log2.debugStage;
        applySystemUiFlags(hideStatusBar);
        if (Log2.debugOverlay) {
	        // This replaces the flags that were just set.
	        contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
	}

	/**
	 * From KitKat on, view-level immersive flags are used. Before it, hiding sets FLAG_FULLSCREEN,
	 * and showing clears it and FLAG_FORCE_NOT_FULLSCREEN the same way hideSplash does.
	 */
	private void applySystemUiFlags(boolean hideStatusBar) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setImmersiveFlags(hideStatusBar);
		}
		else {
			if (hideStatusBar) {
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
		}
	}

	/**
	 * With immersive off the layout starts fullscreen; hiding the status bar adds navigation
	 * hiding and IMMERSIVE. Example: immersive on with the status bar shown gives 0 and clears all
	 * view flags.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setImmersiveFlags(boolean hideStatusBar) {
		int uiFlags = 0;
		uiFlags = HostSettings.isImmersive() ? uiFlags : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		if (hideStatusBar) {
			uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		contentLayout.setSystemUiVisibility(uiFlags);
	}

	/**
	 * Posts a stage refresh to the render thread and skips it while disposing.
	 */
	public void refreshLandscape () {
		getController().threadController.post(new Runnable() {
			@Override
			public void run() {
				if (isDisposing()) return;
				getController().getScreenController().getStageController().refresh();
			}
		});
	}

    /**
     * Tests FLAG_EXTERNAL_STORAGE in the package's application flags; a missing package logs and
     * gives false.
     */
    public boolean isInstalledOnSdCard () {
	    boolean result = false;
	    try {
		    if ((getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).applicationInfo.flags
				    & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
			    result = true;
		    }
	    } catch (PackageManager.NameNotFoundException e) {
		    Log2.exception(e);
	    }
	    return result;
    }

	/**
	 * Dismissing the dialog reapplies the system UI flags.
	 */
	private void showPurchaseResult(boolean isUnlocked) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String message = isUnlocked ?
				LocaleManager.translate("Full Version privilege granted.") + "\n" +
				LocaleManager.translate("Advertising removed, no limitations.") : LocaleManager.translate("Unexpected code");
		builder.setMessage(message);
		builder.setTitle("YoWindow");
		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				updateSystemUi();
			}
		});
		alert.show();
	}

	@Override
	public MainActivity getMainActivity() {
		return (MainActivity)getActivity();
	}

	public AppController getController() {
		return controller;
	}

	public AppModel getModelHolder() {
	    return getController().getModel();
	}

    public GalleryController getGalleryController() {
		return galleryController;
	}

	/**
	 * Unlocks the edition from offers: an UNLIMITED feature reference among an offer's entries
	 * counts as unlocking. The automatic offer path unlocks and shows the reward message only when
	 * not already unlocked; the code path unlocks on success and then always shows a success or
	 * failure dialog, and a failed code shows failure.
	 */
	private class PurchaseListener implements com.b.a.e, com.b.a.f {
		@Override
		public void a(com.b.a.m offer) {
			Log2.debug("onRedeemAutomaticOffer()");
			boolean isUnlocked = false;
			for(com.b.a.k item : offer.c()) {
				String featureRef = item.b();
				Log2.debug("onRedeemAutomaticOffer(), featureRef=" + featureRef + ", value=" + item.a());
                if ("UNLIMITED".equals(featureRef)) isUnlocked = true;
			}
			EditionState purchase = Host.getInstance().getAppSettings().getEditionState();
			if (!purchase.isUnlocked() && isUnlocked) {
				purchase.setUnlocked(true);
				showRewardMessage((String)offer.b().get("reward_message"));
			}
		}

		/**
		 * A reward message, when present, goes before the granted text; dismissal reapplies the
		 * system UI flags.
		 */
		private void showRewardMessage(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String text = LocaleManager.translate("Full Version privilege granted.") + "\n";
			if (message != null) {
				text = message + "\n" + text;
			}
			builder.setMessage(text);
			builder.setTitle("YoWindow");
			AlertDialog alert = builder.create();
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					updateSystemUi();
				}
			});
			alert.show();
		}

		@Override
		public void a(String code) {
			Log2.debug("onURLWithCodeFound(), code=" + code);
		}

		@Override
		public void a(String code, com.b.a.m offer) {
			Log2.debug("onURLCodeSuccess(), code=" + code + ", offer=" + offer);
			boolean isUnlocked = false;
			for(com.b.a.k item : offer.c()) {
				String featureRef = item.b();
				Log2.debug("featureRef=" + featureRef + ", value=" + item.a());
                if ("UNLIMITED".equals(featureRef)) isUnlocked = true;
			}

			if (isUnlocked) {
				Host.getInstance().getAppSettings().getEditionState().setUnlocked(true);
			}
			showPurchaseResult(isUnlocked);
		}

		@Override
		public void a(String code, com.b.a.j error, com.b.a.g offer) {
			Log2.debug("onURLCodeUnlockFailed(), code=" + code + ", reason=" + error);
			showPurchaseResult(false);
		}
	}

	/**
	 * Reacts to Play services connection failures reported by the geo-location monitor; failures
	 * are ignored for the store checked first. A resolvable failure starts its resolution under
	 * request code 6; otherwise the code is stored and shown at once when not paused, or later by
	 * onAppResumed.
	 */
	private class ConnectionListener implements GeoLocationMonitor.Listener {

		@Override
		public void onConnectionFailed(ConnectionResult value) {
			if (StoreInfo.store == AppSettings.Store.AMAZON) return;
			if (value.hasResolution()) {
				try {
					value.startResolutionForResult(getActivity(), 6);
				} catch (IntentSender.SendIntentException e) {
					Log2.exception(e);
				}
			} else {
				connectionErrorCode = value.getErrorCode();
				if (!paused) {
					showConnectionError();
				}
			}
		}

		/**
		 * Shows the stored error once: the field is reset before the dialog, so a later
		 * onAppResumed does not repeat it. Before Honeycomb it is only logged.
		 */
		public void showConnectionError () {
			if (connectionErrorCode == -1) return;
			int code = connectionErrorCode;
			connectionErrorCode = -1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				showErrorDialog(code);
			}
			else {
				Log2.warning("error code=" + code);
			}
		}

		/**
		 * getErrorDialog may return null, and then nothing is shown.
		 */
		private void showErrorDialog(int code) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, getActivity(), 6);
			if (dialog != null) {
				SupportErrorDialogFragment.newInstance(dialog).show(getMainActivity().getSupportFragmentManager(), "tag");
			}
		}
	}

	/**
	 * Holder for one activity result received before startApp, replayed from there.
	 */
	public class PendingActivityResult {
		private int requestCode;
		private int resultCode;
		private Intent data;

		public PendingActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public int getResultCode() {
			return resultCode;
		}

		public Intent getData() {
			return data;
		}
	}
}

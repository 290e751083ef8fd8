/*
 * Starts and runs the app's scene and follows the host lifecycle. attachTo builds a composite
 * preload task. The preload waits for the GL surface, a location (given, stored or auto-detected),
 * the landscape load and the host's init task. When the surface exists, the listener creates the
 * model, the wait screen and the render tasks. When the preload finishes, onMainPreloadFinished
 * creates the stage view, hands over the loaded landscape and calls startApp, which fades the wait
 * screen out. Work moves between the main thread (Dispatcher's mainThreadController) and the
 * view's threadController, and every queued runnable checks disposing first because dispose may
 * run while they wait. The call order is: constructor, then initView, then attachTo, and dispose
 * at the end.
 */
package yo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.Date;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayList;
import rs.lib.gl.GlRenderer;
import rs.lib.pixi.GlContext;
import rs.lib.pixi.TextureLoadTask;
import rs.lib.sound.SoundManager;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.Task2.FinishCallback;
import rs.lib.task.TaskAdapter;
import rs.lib.task.TaskEvent;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.thread.ThreadController;
import rs.lib.thread.Threads;
import rs.lib.time.Moment;
import rs.lib.ui.UiManager;
import rs.lib.util.MemoryUtils;
import rs.lib.util.StringUtils;
import rs.lib.util.Ticker;

import yo.app.activity.PendingInput;
import yo.app.debug.FrameCapture;
import yo.app.hud.PanelHost;
import yo.app.hud.phone.PhoneHudScreen;
import yo.app.info.InfoController;
import yo.app.inspector.AppStageController;
import yo.app.inspector.FeatureController;
import yo.app.inspector.RootController;
import yo.app.inspector.RootView;
import yo.app.inspector.ScreenController;
import yo.app.ads.AdBannerController;
import yo.app.ads.AdManager;
import yo.app.model.AppModel;
import yo.host.Host;
import yo.host.HostInitTask;
import yo.host.RendererInitTask;
import yo.host.control.MainScreenSkins;
import yo.host.control.WaitScreenController;
import yo.host.control.YoStageController;
import yo.host.core.LocationSelectTask;
import yo.host.sensor.ParallaxSource;
import yo.host.model.AppSettings;
import yo.host.storage.HostSettings;
import yo.host.storage.Options;
import yo.lib.AppContext;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.ui.screen.wait.ProgressWaitPage;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * Subclasses supply requestLocationPermission and cancelLocationPermissionRequest. The auto-detect
 * path relies on the permission callback being invoked.
 */
@SuppressLint("RtlHardcoded")
public abstract class AppController {
	/**
	 * When true, the lifecycle methods onStart, onStop, onResume and onPause log each call.
	 */
	public static boolean debugLogging = false;
	/**
	 * When true, reloadWeather also starts a self-requeuing reload of the current weather every
	 * 5000 ms on threadController.
	 */
	public static boolean debugWeatherRefresh = false;
	/**
	 * Created only on API 23 and above, inside createGeoLocationTask, and finished from the
	 * permission result callback whatever the result.
	 */
	private CallbackTask permissionTask;
	/**
	 * Created in startRenderTasks. onRendererReady reads its UI atlas, then releases it and sets
	 * it to null.
	 */
	private RendererInitTask renderTask;
	/**
	 * Created only when startRenderTasks decides the tutorial atlas is needed. dispose releases
	 * its atlas.
	 */
	public TextureAtlasLoadTask tutorialTask;
	private FrameCapture storeShots;
	private FrameCapture videoCapture;
	private AppModel model;
	/**
	 * Placeholder inside compositeTask that onLocationKnown finishes. Until a location is known,
	 * the surface-side composite, and so the whole preload, cannot finish.
	 */
	private CallbackTask loadTask;
	protected Fragment fragment;
	protected Context context;
	/**
	 * Built in the surface listener. It holds loadTask, the stage texture load and the renderer
	 * init task, and is wrapped into preloadTask through a TaskAdapter.
	 */
	private CompositeTask compositeTask;
	/**
	 * Placeholder added to preloadTask by loadLandscapeTask. It is finished on the main thread
	 * once the landscape load finishes, whether or not that load succeeded.
	 */
	private CallbackTask landscapeTask;
	/**
	 * Started in attachTo and added to preloadTask. It is finished on the main thread after the
	 * surface listener has run, and then set to null, so a second surface creation only logs a
	 * warning.
	 */
	private Task2 surfaceTask;
	/**
	 * Null until the GL surface exists. Listeners that can fire earlier, such as the timers and
	 * renderFinishListener, test for null first.
	 */
	public ThreadController threadController;
	/**
	 * Set by loadLandscapeTask. It is read later on threadController by onLocationKnown and
	 * startLandscapeLoad.
	 */
	private String selectedLocationId;
	private FeatureManager featureManager;
	private InfoController infoController;
	private SoundManager soundManager;
	/**
	 * Started by startLandscapeLoad. onMainPreloadFinished passes it to the stage controller and
	 * then disposes it. dispose cancels it if the preload never got that far.
	 */
	private LandscapeLoadTask landscapeLoadTask;
	/**
	 * Top-level preload task. It is null once onMainPreloadFinished has run or dispose has
	 * cancelled it.
	 */
	private CompositeTask preloadTask;
	/**
	 * Construction time, used only for the elapsed milliseconds logged in startApp.
	 */
	private long startTime;
	/**
	 * A cancelled preload is ignored. Otherwise the rest of the startup runs on threadController,
	 * where the stage controller lives.
	 */
	private FinishCallback preloadFinishListener = new FinishCallback() {

		@Override
        public void onFinish(TaskEvent event) {
			if (event.getTask().isCancelled()) {
				return;
			}
			threadController.queueEvent(new Runnable() {

				@Override
                public void run() {
					if (disposing) {
						return;
					}
					onMainPreloadFinished();
				}
			});
		}
	};
	/**
	 * Set first thing in dispose. Runnables queued earlier check it and return instead of touching
	 * freed objects.
	 */
	private boolean disposing = false;
	/**
	 * True from attachTo until onMainPreloadFinished. While it is set, onStart and onStop only
	 * record state; the matching onForeground or onBackground is skipped, because the stage view
	 * does not exist yet.
	 */
	private boolean preloading = false;
	private RootController rootController;
	/**
	 * Runs on the thread that reports the surface, which is where threadController is obtained. It
	 * removes itself first, so it acts once per controller.
	 */
	private EventListener surfaceCreatedListener = new EventListener() {

		@Override
        public void onEvent(Event event) {
			rootController.view.onSurfaceCreated.remove(surfaceCreatedListener);
			// A started loadTask inside a new composite joins the preload, so the preload waits
			// for onLocationKnown.
			compositeTask = new CompositeTask();
			loadTask = new CallbackTask();
			compositeTask.add(loadTask);
			loadTask.start();

			preloadTask.add(new TaskAdapter(compositeTask));
			if (surfaceTask == null) {
				Log2.warn("App.onGLSurfaceCreated() called for the second time");
				return;
			}
			// From here on, threadController is non-null, and loadLandscapeTask can queue
			// onLocationKnown directly.
			threadController = rootController.view.getThreadController();
			
			// The model is created exactly once. A second creation means the surface listener ran
			// twice.
			if (model != null) {
				throw new RuntimeException("myModel is already created");
			}
	        model = new AppModel();
			// Debug season and weather overrides stored on the Host are passed to the new model
			// before play starts.
			model.getMomentModel().day.setDebugSeasonId(Host.getInstance().debugSeasonId);
			model.getMomentModel().weatherController.setDebugWeather(Host.getInstance().debugWeather);
			model.setPlay(true);
	        
	        featureController = new FeatureController(AppController.this);
			libraryInstance = AppContext.create(Thread.currentThread());
			UiManager renderer = rootController.getStage().getUiManager();
			// The density level may be lowered by one on large displays. Example: with a scale of
			// 2.0 the HUD needs 2.0 * 720 = 1440 px; on a 2560 px display, half is 1280, and 1440
			// > 1280, so the level drops.
			int quality = Config.getDpiId();
			if (Config.isLargeDisplay) {
				float scale = Config.getDpiScale(quality);
				float height = Config.getDisplayHeight();
				Log2.log("dpiScale=" + scale + ", displayHeight=" + height + ", originHudHeight * dpiScale=" + scale * 720 + ", displayHeight / 2 = " + (height / 2));
				if (scale * 720 > height / 2) {
					// the HUD would take more than half of the display, step one density level down
					quality--;
				}
			}
			
			// The level is written to both Config and the UiManager so that later lookups through
			// either one agree.
			Config.dpiId = quality;
			renderer.setDpiId(quality);

			// The wait screen is created, added to the stage and made visible before any content
			// loads, so it covers the whole preload.
			WaitScreenController waitController = new WaitScreenController(AppController.this.getRootController().getRenderer());
			waitController.name = "WaitScreenController.App";
			screenController.setWaitScreenController(waitController);
			WaitScreen wait = waitController.getWaitScreen();
			DisplayList stage = AppController.this.getRootController().getStage();
			stage.name = "App stage";
			stage.addChild(wait);
			wait.setVisible(true);
			AppController.this.rootController.waitScreen = wait;
			waitController.start();

			// This background stays until onRendererReady sets the stage background to 0.
			stage.setBackgroundColor(1146545);
			
			// If loadLandscapeTask ran on the main thread before threadController existed, it
			// could not queue onLocationKnown, so the call is made here instead.
			if (selectedLocationId != null) {
				onLocationKnown();
			}

			// Must follow the composite's creation above, because startRenderTasks adds the
			// renderer init task to compositeTask.
			startRenderTasks();
			// Finishing surfaceTask is moved to the main thread, where it was started. The null
			// check stops a second surface event from finishing it twice.
			Dispatcher.getInstance().mainThreadController.queueEvent(new Runnable()  {

				@Override
				public void run() {
					if (surfaceTask == null) {
						Log2.warn("App.onGLSurfaceCreated() called for the second time");
						return;
					}
					if (disposing) {
						return;
					}
					surfaceTask.done();
					surfaceTask = null;
				}
			});
		}
	};
	public ChangeNotifier onLocationReady = new ChangeNotifier();
	public ChangeNotifier onStarted = new ChangeNotifier();
	@NonNull
	public PendingInput locationParams = new PendingInput();
	/**
	 * The location switch in progress. A new switch cancels it, and locationLoadCallback clears it
	 * only when the finished task is still this one.
	 */
	private LocationSelectTask pendingLocationTask;
	/**
	 * Handles the server lookup of a requested location id that is not stored locally. On error or
	 * cancellation it falls back to the stored selection and throws if there is none. On success
	 * it selects the returned id.
	 */
	private EventListener inputLocationListener = new EventListener() {

		@Override
        public void onEvent(Event event) {
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask) ((TaskEvent)event).getTask();
			LocationManager locationManager = Host.getInstance().getAppSettings().getLocationManager();
			task.onFinishSignal.remove(this);
			if (task.isCancelled() || task.getError() != null) {
				String selectedId = locationManager.getSelectedId();
				if (selectedId == null) {
					throw new RuntimeException("onInputLocationInfoLoad.onFinish(), selectedId is null, error=" + task.getError() + ", cancelled=" + task.isCancelled());
				}
				loadLandscapeTask(selectedId);
				return;
			}
			String id = task.getInfo().getId();
			locationManager.setSelectedId(id);
			loadLandscapeTask(id);
		}
	};
	/**
	 * Compared with 2 in attachTo, where a stored selection is replaced by home, and with 3 in
	 * createLocationDetectTask, where the server lookup is used when geo detection is unavailable.
	 */
	private int locationMode = 1;
	/**
	 * Passes the geo request's located info on to onFirstLocationKnown once that task finishes.
	 */
	EventListener geoLocationListener = new EventListener() {
		
		@Override
        public void onEvent(Event event) {
			GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent)event).getTask();
			onFirstLocationKnown(task.locationInfo);
		}
	};
	private AppContext libraryInstance;
	/**
	 * Makes onLocationKnown idempotent. A second call only logs an error.
	 */
	private boolean locationKnown = false;
	/**
	 * Starts true, so the first onStart does not warn about being already started.
	 */
	protected boolean stopped = true;
	private ScreenController screenController;
	/**
	 * Passes the server's auto-lookup info on to onFirstLocationKnown once that task finishes.
	 */
	EventListener serverLocationListener = new EventListener() {
		
		@Override
        public void onEvent(Event event) {
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask) ((TaskEvent)event).getTask();
			onFirstLocationKnown(task.getInfo());
		}
	};
	/**
	 * onRendererReady runs only when the surface exists and the renderer init task finished
	 * without error or cancellation.
	 */
	private FinishCallback renderFinishListener = new FinishCallback() {

		@Override
        public void onFinish(TaskEvent event) {
			if (threadController == null) {
				return;
			}
			if (event.getTask().isCancelled() || event.getTask().getError() != null) {
				return;
			}
			onRendererReady();
		}
	};
	/**
	 * Starts true. onBackground's final main-thread step reads it, so a resume that comes in
	 * between keeps the view running.
	 */
	protected boolean paused = true;
	private FeatureController featureController;
	/**
	 * Registered in startApp. Only changes to the home location cause the location and landscape
	 * to be resolved again, for example after home is auto-detected anew.
	 */
	private EventListener locationDeltaListener = new EventListener() {

		@Override
        public void onEvent(Event event) {
			if (disposing) {
				return;
			}
			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			if (!delta.home) {
				return;
			}
			resolveCurrentLocationAndLandscape(false);
		}			
	};
	private YoStageController stageController;
	private ParallaxSource parallaxSource;
	/**
	 * Registered in startApp on Options changes. It applies the sound setting at once and
	 * refreshes the location's texts on threadController.
	 */
	private EventListener storeChangeListener = new EventListener() {
		@Override
        public void onEvent(Event event) {
			updateSoundSettings();
			// The units may have changed: on its thread the location reports itself changed as a
			// whole, so every view of it reads its texts again.
			threadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (disposing) return;
					Location location = getModel().getLocation();
					location.requestDelta().all = true;
					location.apply();
				}
			});
		}
	};
	/**
	 * Both tickers are built with 60 * 1000 (60 000). Their tick listeners queue work on
	 * threadController.
	 */
	private Ticker weatherTimer;
	private Ticker otherTimer;
	/**
	 * Runs when a LocationSelectTask finishes. On success the new id is saved as the selection and
	 * applied, and the thread watcher is checked so changes made from this thread are picked up.
	 */
	private FinishCallback locationLoadCallback = new FinishCallback() {
		@UiThread
        @Override
        public void onFinish(TaskEvent event) {
			LocationSelectTask task = (LocationSelectTask)event.getTask();
			if (task == pendingLocationTask) {
				pendingLocationTask = null;
			}
			if (task.isCancelled() || task.getError() != null) {
				return;
			}
			String id = task.getLocationId();
			LocationManager locationManager = Host.getInstance().getAppSettings().getLocationManager();
			locationManager.setSelectedId(id);
			locationManager.apply();
			threadController.getWatcher().check();
		}
	};
    /**
     * Queued to threadController, where the model and stage live. The landscape's special event
     * fires only when the setting allows it and the clouds are fair, partlyCloudy or mostlyCloudy.
     */
    private EventListener shakeListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            Log2.log("onShake()");
            threadController.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (!HostSettings.isShakeEventEnabled()) return;
                    AppModel model = getModel();
                    YoStage stage = getRootController().stageView.yoStage;
                    Weather weather = model.getMomentModel().weather;
                    Landscape landscape = stage.getLandscape();
                    String clouds = weather.sky.clouds.getValue();
                    boolean isSunny = StringUtils.equal(clouds, "fair")
                        || StringUtils.equal(clouds, "partlyCloudy")
                        || StringUtils.equal(clouds, "mostlyCloudy");
                    if (isSunny) {
                        landscape.specialEvent("amelie");
                    }
                }
            });
        }
    };

	/**
	 * Registered in onMainPreloadFinished and removed in dispose.
	 */
	private EventListener editionChangeListener = new EventListener() {
		@Override
        public void onEvent(Event event) {
			if (disposing) {
				return;
			}
            onEditionChanged();
		}
	};
    /**
     * These notifiers are all dispatched with a null event. Listeners get only the signal, no
     * data.
     */
    public ChangeNotifier onLocationLoaded = new ChangeNotifier();
    public ChangeNotifier onStartEvent = new ChangeNotifier();
	public ChangeNotifier onStopEvent = new ChangeNotifier();
	public ChangeNotifier onResumeEvent = new ChangeNotifier();
	public ChangeNotifier onPauseEvent = new ChangeNotifier();
	public ChangeNotifier onSurfaceEvent = new ChangeNotifier();
	public ChangeNotifier onCloseEvent = new ChangeNotifier();
	public ChangeNotifier onOpenEvent = new ChangeNotifier();
	public ChangeNotifier onLeaveApplication = new ChangeNotifier();
	protected boolean opened = false;
	/**
	 * Repeating debug weather reload. Being non-null stops reloadWeather from starting a second
	 * loop.
	 */
	private Runnable pendingReload;

    /**
     * Only the objects that need no view are built here: controllers, parallax source, tickers and
     * sound. initView and attachTo must follow before anything is shown.
     */
    public AppController(Context context) {
        this.context = context;
        this.startTime = System.currentTimeMillis();
        this.rootController = new RootController(this);
        this.screenController = new ScreenController(this);
        this.parallaxSource = new ParallaxSource();
        this.weatherTimer = new Ticker(60 * 1000, 1);
        this.weatherTimer.onTick.add(this.weatherTimerListener);
        this.otherTimer = new Ticker(60 * 1000, 1);
        this.otherTimer.onTick.add(this.otherTimerListener);
        this.soundManager = new SoundManager(this.context, "sound");
    }

    /**
     * Expects a single call. Fields such as the timers and the parallax source are set to null
     * here. Pending tasks are cancelled and listeners removed before the objects they touch are
     * disposed, and threadController is disposed last, after the model.
     */
    public void dispose() {
        Log2.log("App.dispose(), this=" + this);
        // Set before anything is freed, so runnables already queued on either thread return early.
        disposing = true;
		if (threadController != null) {
	        threadController.setDisposing(true);
		}
        if (this.preloadTask != null) {
            this.preloadTask.cancel();
            this.preloadTask = null;
        }
        Options.getInstance().onChange.remove(storeChangeListener);
        this.weatherTimer.onTick.remove(this.weatherTimerListener);
        this.weatherTimer.stop();
        this.weatherTimer = null;

        this.otherTimer.onTick.remove(this.otherTimerListener);
        this.otherTimer.stop();
        this.otherTimer = null;
        
        if (pendingLocationTask != null) {
			pendingLocationTask.cancel();
			pendingLocationTask = null;
		}

		if (landscapeLoadTask != null) {
			landscapeLoadTask.cancel();
			landscapeLoadTask = null;
		}

        this.parallaxSource.onShake.remove(shakeListener);
        this.parallaxSource.setActive(false);
        this.parallaxSource = null;
        
        Host.getInstance().getAppSettings().getEditionState().onChange.remove(editionChangeListener);
        if (this.screenController != null) screenController.dispose();
        soundManager.dispose();
        soundManager = null;

		// The stage may not exist if the surface was never created. The skin assigned in
		// onRendererReady is released with it.
		if (this.rootController.getStage() != null) {
			UiManager renderer = this.rootController.getStage().getUiManager();
			if (renderer.skin != null) {
				renderer.skin.dispose();
				renderer.skin = null;
			}
		}
		if (tutorialTask != null) {
			TextureAtlas baseSkin = tutorialTask.getAtlas();
			if (baseSkin != null) {
				baseSkin.dispose();
			}
			tutorialTask = null;
		}
		if (libraryInstance != null) {
			libraryInstance.dispose();
			libraryInstance = null;
		}
		if (stageController != null) {
			stageController.dispose();
			stageController = null;
		}
		this.rootController.waitScreen = null;
		this.rootController.dispose();
		this.rootController = null;
		// The model and featureController are created together in the surface listener, so both
		// exist or neither does.
		if (this.model != null) {
			this.model.getLocation().onChange.remove(locationDeltaListener);
			this.featureController.dispose();
			this.featureController = null;
			this.model.dispose();
			this.model = null;
		}
		screenController = null;
		if (threadController != null) {
			threadController.dispose();
			threadController = null;
		}
	}

	/**
	 * Must run before attachTo, which reads rootController.view. Ads are created only on displays
	 * that are not large, when allowed, and outside test and demo modes.
	 */
	public void initView() {
		RootView rootView = new RootView(this);
		rootController.view = rootView;
		if (AppSettings.isAdsAllowed() && !Config.isLargeDisplay && !Log2.isTestMode && !Log2.isDemoMode && !AppSettings.noAds) {
			screenController.createAds();
		}
	}

    /**
     * Assembles and starts the preload. Attaching the view is what leads to the surface callback.
     */
    @MainThread
	public void attachTo(ViewGroup parent) {
		this.preloading = true;
		
		RootView rootView = rootController.view;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
		);
	
		// -1 means no forced size; the view fills its parent.
		if (Log2.forcedWidth != -1) {
			layoutParams.width = Log2.forcedWidth;
		}
		if (Log2.forcedHeight != -1) {
			layoutParams.height = Log2.forcedHeight;
		}
		
        parent.addView(rootView, layoutParams);
		
		// Started before the surface listener is registered, so the preload already contains a
		// task that waits for the surface.
		surfaceTask = new CallbackTask();
		surfaceTask.setName("Surface Created");
        surfaceTask.start();
		rootView.onSurfaceCreated.add(surfaceCreatedListener);

        if (Log2.isDebug) {
            rootView.renderer.setSoundManager(soundManager);
            rootView.setDebugFlags(3);
        }

		// The location, landscape and host-init steps below all add themselves to this composite,
		// so it must exist before them.
		preloadTask = new CompositeTask();
		preloadTask.setName("MainActivity.preload task");
		if (surfaceTask != null) {
			preloadTask.add(surfaceTask);
		}
		
		LocationManager locationManager = Host.getInstance().getAppSettings().getLocationManager();
		// In mode 2 any stored selection is replaced with the home id.
		if (locationManager.getSelectedId() != null && StringUtils.equal(Integer.valueOf(locationMode), Integer.valueOf(2))) {
			locationManager.setSelectedId(Location.ID_HOME);
		}
		// An explicit launch location wins. If the location is stored locally it is selected and
		// loaded at once; otherwise its info is fetched first and inputLocationListener continues
		// from there.
		String id2 = locationManager.resolveId(locationParams.locationId);
		if (id2 != null) {
			if (locationManager.have(id2)) {
				locationManager.setSelectedId(locationParams.locationId);
				loadLandscapeTask(locationParams.locationId);
			}
			else {
				ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationParams.locationId);
				Task2 dependency = new ServerLocationInfoLoadTask(request);
				dependency.onFinishSignal.add(inputLocationListener);
				preloadTask.add(dependency, true);
			}
		}
		else {
			// Without launch input the stored selection is used, except home with no home id set.
			// Example: selected home with homeId null leads to auto-detection; selected home with
			// a home id loads directly.
			String selectedId = locationManager.getSelectedId();
			boolean resolve = false;
			if (selectedId != null) {
				resolve = true;
				if (Location.ID_HOME.equals(selectedId)) {
					// use auto-detect only if we do not have home location set
					String homeId = locationManager.getHomeId();
					if (homeId == null) {
						resolve = false;
					}
				}
			}
			if (resolve) {
				loadLandscapeTask(selectedId);
			}
			else {
				Task2 locationDetectTask = createLocationDetectTask();
				// When no detection is possible, startup continues straight away with a null first
				// location and then loads home.
				if (locationDetectTask == null) {
					onFirstLocationKnown((LocationInfo)null);
				}
				else {
					preloadTask.add(locationDetectTask, true);				
				}
			}
		}

		// Host init is awaited only if it has not already finished.
		HostInitTask hostTask = Host.getInstance().getInitTask();
		if (!hostTask.isFinished()) {
			preloadTask.add(hostTask);
		}
		// The callback is set before start, so a composite that finishes immediately still
		// reports.
		preloadTask.onFinishCallback = preloadFinishListener;
		preloadTask.start();
    }
    
    /**
     * Runs on threadController. It clears preloading so lifecycle calls take effect again,
     * releases preloadTask, and hands the preloaded landscape task to the stage controller.
     */
    private void onMainPreloadFinished() {
    	if (stageController.getCurrentStage().getTextures().skyAtlasTask.getAtlas() == null) {
    		throw new RuntimeException("skyAtlas is null");
    	}
		if (disposing) {
			return;
		}
		preloading = false;

		// Read before dispose so the cancelled state survives releasing the task.
		boolean cancelled = preloadTask.isCancelled();
		preloadTask.onFinishCallback = null;
		preloadTask.dispose();
		preloadTask = null;
		
		if (cancelled) {
			return;
		}
		
		// The host is stopped. An onStop during the preload skipped
		// onBackground, so it is applied now. onBackground only queues work, so the stage view
		// created below exists before its runnables touch it.
		if (stopped) {
			onBackground();
		}
        // Created here, on threadController, after the checks above. The stage from
        // AppStageController becomes the view's stage.
        rootController.createStageView();
        rootController.stageView.yoStage = stageController.getCurrentStage();
        
        TextureLoadTask overcastTextureTask = stageController.getCurrentStage().getTextures().overcastTextureTask;
        if (overcastTextureTask.getTexture() == null) {
        	throw new RuntimeException("Overcast texture missing, error=" + overcastTextureTask.getError());
        }
        if (AppContext.getInstance().uiAtlas == null) {
        	throw new RuntimeException("YoLibrary.uiAtlas is null");
        }
        AppSettings appSettings = Host.getInstance().getAppSettings();
        // The edition's weather-day limit is applied before the change listener is added, so the
        // first value is not missed.
        applyWeatherLimit();
        appSettings.getEditionState().onChange.add(editionChangeListener);

		// The stage controller takes over the loaded landscape, and then the load task is
		// released.
		stageController.load(landscapeLoadTask);
		landscapeLoadTask.dispose();
		landscapeLoadTask = null;
		screenController.onPreloadFinished();
		startApp();
	}
    
	/**
	 * Runs in the surface listener and needs compositeTask to already exist. The renderer init
	 * task joins the composite only if it is still unfinished.
	 */
	private void startRenderTasks() {
		GlRenderer renderer = getRootController().getRenderer();
		if (renderer == null) {
			throw new RuntimeException("PixiRenderer is null");
		}
		renderTask = new RendererInitTask(renderer);
		if (!renderTask.isFinished()) {
			renderTask.onFinishCallback = renderFinishListener;
			compositeTask.add(renderTask);
		}
		// The tutorial atlas is loaded only on displays that are not large, and only when any of
		// the four hints is unseen or the app is in test, demo or debug mode. It is added to the
		// renderer init task, so the renderer is ready only after it loads.
		if (!Config.isLargeDisplay && (!HostSettings.isFirstHintSeen() || !HostSettings.isSecondHintSeen() || !HostSettings.isFourthHintSeen() || !HostSettings.isThirdHintSeen() || Log2.isTestMode || Log2.isDemoMode || Log2.isDebug)) {
			this.tutorialTask = new TextureAtlasLoadTask(renderer, "tutorial");
			this.tutorialTask.loadMode = 1;
			renderTask.add(this.tutorialTask);
		}
	}

	/**
	 * Returns a geo task when Play Services and the Play Store are available and a geo monitor
	 * exists, otherwise a server lookup in mode 3, otherwise null. Each outcome is logged to
	 * analytics.
	 */
	private Task2 createLocationDetectTask() {
		Bundle logData = new Bundle();
		Host.getInstance().analytics.logEvent("create_location_autodetect_task", logData);
		
		Task2 detectTask = null;
		GeoLocationMonitor locationMonitor = Host.getInstance().getAppSettings().getLocationManager().getGeoLocationMonitor();
		
		if (
				GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS &&
				(MemoryUtils.isPlayStoreAvailable(getContext())) &&
				locationMonitor != null
		) {
			logData = new Bundle();
			Host.getInstance().analytics.logEvent("location_detection_available", logData);
			detectTask = createGeoLocationTask();
		}
		else if (locationMode == 3) {
			detectTask = createServerLocationTask();
		}
		else {
			logData = new Bundle();
			Host.getInstance().analytics.logEvent("location_detection_unavailable", logData);
		}
		return detectTask;
	}

	/**
	 * On API 23 and above, permissionTask blocks the composite until requestLocationPermission
	 * reports the permission result. It is finished whether or not permission was granted, and the
	 * request then runs after it.
	 */
	private Task2 createGeoLocationTask() {
		CompositeTask task = new CompositeTask();
		task.setName("GeoLocation auto-detect composite");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionTask = new CallbackTask();
			task.add(permissionTask);
		}
		GeoLocationMonitor locationMonitor = Host.getInstance().getAppSettings().getLocationManager().getGeoLocationMonitor();
		if (locationMonitor == null) {
			throw new RuntimeException("locationMonitor is null");
		}
		GeoLocationRequestTask geoLocationRequestTask = new GeoLocationRequestTask(locationMonitor);
		geoLocationRequestTask.onFinishSignal.add(geoLocationListener);
		// The geo request is given 10000 ms.
		geoLocationRequestTask.timeoutMs = 10000;
		
		// Added as a successive step, so it runs after permissionTask on API 23 and above.
		task.add(geoLocationRequestTask, false, "successive");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Started before the request, so even an immediate onResult can call done on a running
			// task.
			permissionTask.start();
			requestLocationPermission(new AdsConfig() {

				@Override
				public void onResult(boolean isGranted) {
					permissionTask.done();
				}
			});
		}
		
		return task;
	}

	private Task2 createServerLocationTask() {
		// Asks the server to pick the location itself ("auto"), not to look up a given id.
		ServerLocationInfoRequest serverRequest = new ServerLocationInfoRequest("auto");
		ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(serverRequest);
		task.onFinishSignal.add(serverLocationListener);
		return task;
	}

    /**
     * Stores the detected info, which may be null, as the first auto-detected location. Analytics
     * report whether a home id now exists and whether fine location permission is held. Home is
     * then loaded as the selection.
     */
    @UiThread
    private void onFirstLocationKnown(LocationInfo locationInfo) {
        LocationManager locationManager = Host.getInstance().getAppSettings().getLocationManager();
        locationManager.addFirstAutoDetectedLocation(locationInfo);
        locationManager.apply();

        Bundle logData = new Bundle();
        Host.getInstance().analytics.logEvent("on_first_location_known", logData);
        logData = new Bundle();
        Host.getInstance().analytics.logEvent(locationManager.getHomeId() != null ? "geo_location_found" : "geo_location_not_found", logData);
        Tracker tracker = Host.getInstance().getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("firstLaunch").setAction("autoDetection").setLabel(locationManager.getHomeId() != null ? "yes" : "no").build());
        boolean locationAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS
            && MemoryUtils.isPlayStoreAvailable(getContext());
        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = locationAvailable && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            hasPermission = locationAvailable;
        }
        tracker.send(new HitBuilders.EventBuilder().setCategory("firstLaunch").setAction("geoLocation").setLabel(hasPermission ? "yes" : "no").build());
        loadLandscapeTask(Location.ID_HOME);
    }
    
    /**
     * Records the id and adds an unfinished placeholder to the preload. onLocationKnown is queued
     * here only if the surface exists; otherwise the surface listener calls it.
     */
    @MainThread
    private void loadLandscapeTask(String selectedLocationId) {
		this.selectedLocationId = selectedLocationId;
    	landscapeTask = new CallbackTask();
    	landscapeTask.setName("Load Landscape");
    	if (this.preloadTask == null && Log2.isStrict) {
			throw new RuntimeException("myMainPreloadTask is null, myIsDisposing=" + this.disposing);
    	}
		this.preloadTask.add(landscapeTask);
		landscapeTask.start();
		if (threadController != null) {
			threadController.queueEvent(new Runnable() {
				
				@Override
                public void run() {
					if (disposing) {
						return;
					}
					onLocationKnown();
				}
			});
		}
    }
    
    /**
     * Runs once, on threadController. It requires the model, compositeTask and loadTask that the
     * surface listener creates.
     */
    private void onLocationKnown() {
    	if (this.locationKnown) {
    		Log2.error("glOnLocationKnown() is already called");
    		return;
    	}
    	locationKnown = true;
        model.getLocation().setLocationId(selectedLocationId);
        if (model.getLocation().getInfo() == null)
            throw new RuntimeException("LocationInfo is null, locationId=" + model.getLocation().getLocationId() + ", resolvedLocationId=" + model.getLocation().getResolvedId());
        
        stageController = new AppStageController(this);
        stageController.init();
        // The stage's texture loading is added before loadTask finishes, so the composite still
        // waits on the textures.
        CompositeTask backgroundTask = stageController.getCurrentStage().getTextures().requestLoadTask();
        compositeTask.add(backgroundTask);
        loadTask.done();

        startLandscapeLoad();
    }
    
    /**
     * Runs when the renderer init task succeeds. The UI atlas is registered for the render context
     * and wrapped into skins, and the wait screen gets its fonts and a progress page.
     */
    private void onRendererReady() {
		WaitScreen waitScreen = getRootController().waitScreen;
		if (renderTask.isCancelled()) {
			return;
		}
		AppContext.getInstance().uiAtlas = renderTask.getUiAtlas();
		GlContext renderContext = getRootController().getRenderer().getRenderContext();
		TextureAtlas baseSkin = renderTask.getUiAtlas();
		DisplayList.getInstance().getAtlasRegistry().register(renderContext, baseSkin);
		if (Log2.isDebug) {
		}
		renderTask.release();
		renderTask = null;
		UiManager renderer = rootController.getStage().getUiManager();
		MainScreenSkins skins = new MainScreenSkins(renderer);
		renderer.skin = skins;
		waitScreen.mediumFontStyle = skins.getMediumFontStyle();
		waitScreen.smallFontStyle = skins.getSmallFontStyle();
		waitScreen.temperatureFontStyle = skins.getTemperatureFontStyle();
		ProgressWaitPage progressPage = waitScreen.requestProgressPage();
		waitScreen.setPage(progressPage);
		getRootController().getStage().setBackgroundColor(0);
			
		// onLocationReady is dispatched on the main thread only after one more frame has rendered
		// with the new background and page.
		getRootController().getRenderer().nextFrameQueue.add(new Runnable() {
			
			@Override
            public void run() {
				Dispatcher.getInstance().mainThreadController.queueEvent(new Runnable()  {
					
					@Override
                    public void run() {
						if (disposing) {
							return;
						}
						onLocationReady.dispatch((Event)null);
					}
				});
			}
		});
    }

    /**
     * Uses the landscape stored for the selected location unless the launch input names one. In
     * that case the landscape counts as custom.
     */
    private void startLandscapeLoad() {
		boolean isCustom = false;
		String landscapeId = Host.getInstance().getAppSettings().getLocationLandscape(selectedLocationId);
		YoStage stage = stageController.getCurrentStage();
		
		if (locationParams.landscapeId != null) {
			landscapeId = locationParams.landscapeId;
			isCustom = true;
		}
		
		LandscapeLoadTask loadLandscapeTask = LandscapeLoadTaskFactory.build(stage, landscapeId);
		final boolean finalIsCustom = isCustom;
		loadLandscapeTask.onFinishCallback = new FinishCallback() {

			@Override
            public void onFinish(TaskEvent event) {
				boolean isSuccess = event.getTask().isSuccess();
				// The stage shows the landscape as a preview only when it was custom and loaded
				// successfully.
				stageController.getCurrentStage().landscapePreview = finalIsCustom && isSuccess;
				Dispatcher.getInstance().mainThreadController.queueEvent(new Runnable() {
					
					@Override
                    public void run() {
						if (disposing) {
							return;
						}
						// landscapeTask is finished even when the load failed, so the preload does
						// not hang.
						landscapeTask.done();
						landscapeTask = null;
					}
				});
			}
		};
		landscapeLoadTask = loadLandscapeTask;
		loadLandscapeTask.start();
		// The progress page exists only if onRendererReady has run, hence the null check.
		ProgressWaitPage progressPage = getRootController().waitScreen.getProgressPage();
		if (progressPage != null) {
			progressPage.setLocationId(selectedLocationId);
		}
	}

	/**
	 * Applies the launch day and time to the moment, starts watching location changes, then on the
	 * main thread enables parallax, shake and sound handling.
	 */
	private void startApp() {
		Log2.log("AppController.start(), ms=" + (System.currentTimeMillis() - startTime));
        Moment moment = model.getMomentModel().moment;
		Date day = locationParams.day;
		Date time = locationParams.time;
		
		if (day != null) {
			moment.setLocalDay(day);
		}
		if (time != null) {
			moment.setLocalTime(time);
		}
		
		moment.apply();
		
		getModel().getLocation().onChange.add(locationDeltaListener);
		// Has the thread watcher check the model after moment.apply.
		Threads.getController().getWatcher().check();
		
		Dispatcher.getInstance().mainThreadController.queueEvent(new Runnable() {
			
			@Override
            public void run() {
                if (!disposing) {
					parallaxSource.setActive(true);
					parallaxSource.onShake.add(shakeListener);
					parallaxSource.setSoundEnabled(HostSettings.isSoundEnabled());
					onLocationLoaded.dispatch((Event)null);
					updateSoundSettings();
					Options.getInstance().onChange.add(storeChangeListener);
					// Two nested next-frame hops make the wait screen start fading only after two
					// more frames have been drawn with the loaded scene.
					getRootController().getRenderer().nextFrameQueue.add(new Runnable() {

                        @Override
						public void run() {
							getRootController().getRenderer().nextFrameQueue.add(new Runnable() {

                                @Override
								public void run() {
									if (disposing) {
										return;
									}
		 					        WaitScreen waitScreen = getRootController().waitScreen;
		 					       if (disposing) {
		 					    	   return;
		 					       }
		 					        waitScreen.fadeOut(waitFinishCallback);
								}
							});
							
						}
					});
 				}
			}
		});
		
	}

    /**
     * The sound setting controls the parallax source's sound. It runs at start and on every
     * Options change.
     */
    private void updateSoundSettings() {
        parallaxSource.setSoundEnabled(HostSettings.isSoundEnabled());
    }

    /**
     * The success flag is ignored; onWaitScreenFinished runs either way.
     */
    private WaitScreen.FinishCallback waitFinishCallback = new WaitScreen.FinishCallback() {
		
		@Override
        public void onFinish(boolean success) {
			onWaitScreenFinished();

		}
	};
    
    public boolean isStopped() {
		return this.stopped;
	}
    
    /**
     * The start event is always dispatched, but foreground work is skipped while the surface
     * preload runs or after dispose. The device's position is watched from start to stop.
     */
    public void onStart() {
		if (debugLogging) {
			Log2.log("App.onStart()");
		}
        if (!this.stopped) {
            Log2.warn("App.onStart(), already started");
        }
        this.stopped = false;
		// Geo watching is requested on start and released in onStop, so it is held only while the
		// host is started.
		Host.getInstance().getAppSettings().getLocationManager().getGeoLocationMonitor().requestWatching();
		this.onStartEvent.dispatch((Event)null);
        if (preloading || disposing) return;
		onForeground();
    }

    public void onStop() {
		if (debugLogging) {
			Log2.log("App.onStop()");
		}
        if (this.stopped) {
            Log2.warn("App.onStop(), already stopped");
        }
        this.stopped = true;
		Host.getInstance().getAppSettings().getLocationManager().getGeoLocationMonitor().releaseWatching();
		onStopEvent.dispatch((Event)null);
        if (preloading || disposing) return;
		onBackground();
    }
    
    /**
     * Sets the flag and dispatches the event only. The view is resumed by onForeground, not here.
     */
    public void onResume() {
		if (debugLogging) {
			Log2.log("App.resume()");
		}
		if (this.paused == false) {
			Log2.warn("App.resume(), already resumed");
		}
		this.paused = false;
		this.onResumeEvent.dispatch((Event)null);
    }

    public void onPause() {
		if (debugLogging) {
			Log2.log("App.pause()");
		}
		if (this.paused == true) {
			Log2.warn("App.pause(), already paused");
		}
		this.paused = true;
		this.onPauseEvent.dispatch((Event)null);
    }

	/**
	 * Called from onStart once the preload is done. Both timers are stopped here. The stage is
	 * played on the main thread, while screenController and the model resume on threadController.
	 */
	private void onForeground() {
		parallaxSource.setActive(true);
        stopWeatherTimer();
        stopOtherTimer();
		Host.getInstance().getAppSettings().getLocationManager().getGeoLocationMonitor().onAppEntersForeground();
		getRootController().stageView.yoStage.setPlay(true);
		getRootController().view.onResume();
		threadController.queueEvent(new Runnable() {

            @Override
			public void run() {
                if (disposing) return;
				screenController.resume();
				model.setPlay(true);
			}
		});
	}

    /**
     * Called from onStop, or from onMainPreloadFinished when the host stopped during the preload.
     * It hops to threadController to pause the screen and the model, then back to the main thread
     * to pause the view and the stage.
     */
    private void onBackground() {
        parallaxSource.setActive(false);
		threadController.queueEvent(new Runnable() {

            @Override
			public void run() {
                if (disposing) return;
				screenController.pause();
				model.setPlay(false);
				Dispatcher.getInstance().mainThreadController.queueEvent(new Runnable() {

                    @Override
					public void run() {
						// onResume clears paused. If onResume ran after this was
						// queued, the view and ticker are left running rather than paused.
						if (disposing || !paused) {
							return;
						}
						getRootController().view.onPause();
						getRootController().stageView.yoStage.setPlay(false);
					}
				});
			}
		});
	}

	/**
	 * Ads are shown only when allowed, outside test and demo modes, and when a fragment is
	 * attached. onStarted follows in every case unless disposing.
	 */
	private void onWaitScreenFinished() {
		Dispatcher.getInstance().mainThreadController.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if (disposing) return;
				
				if (AppSettings.isAdsAllowed() && !Log2.isTestMode && !Log2.isDemoMode && !AppSettings.noAds && getFragment() != null) {
					screenController.showAds();
				}
				onStarted.dispatch((Event)null);
			}
		});
	}

	private EventListener weatherTimerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Ticks may come before the surface exists. In that case they are dropped.
			if (threadController == null) {
				return;
			}
			threadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					featureController.tick();
				}
			});
		}
	};
	private EventListener otherTimerListener = new EventListener() {
		@Override
        public void onEvent(Event event) {
			if (threadController == null) {
				return;
			}
			threadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					// On each tick the app tries to return to home. atomicSelectLocation returns
					// early when home is already selected.
					atomicSelectLocation(Location.ID_HOME, false);
				}
			});
		}
	};
	private EventListener invalidateListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (disposing) {
				return;
			}
			threadController.queueEvent(new Runnable() {
				
				@Override
                public void run() {
					getRootController().stageView.invalidate();
				}
			});
		}
	};

    /**
     * Refreshes the ad banner, if there is one.
     */
    public void onHudPause() {
        AdBannerController controller = screenController.getAdBannerController();
        if (controller != null) {
            controller.update();
        }
    }

	private void applyWeatherLimit() {
		AppModel myModel = getModel();
		AppSettings appSettings = Host.getInstance().getAppSettings();
        // Copies the edition's weather-day limit into the weather controller.
        myModel.getMomentModel().weatherController.setLimitedDaysCount(appSettings.getEditionState().getWeatherDaysLimit());
	}

    /**
     * Reapplies the limits that depend on the edition, updates ad state, and redraws the stage on
     * threadController.
     */
    private void onEditionChanged() {
		applyWeatherLimit();
		AdBannerController adBannerController = this.screenController.getAdBannerController();
		if (adBannerController != null) {
			adBannerController.update();
		}
        AdManager adManager = this.screenController.getAdManager();
        if (adManager != null) {
            adManager.checkInterstitialState();
        }
        this.threadController.queueEvent(new Runnable() {
            @Override
            public void run() {
				if (disposing) {
					return;
				}
                getRootController().stageView.invalidate();
            }
        });
	}

    /**
     * Brings the scene in line with the stored selection. The target is compared with the pending
     * switch, if any, or else the model's location; a mismatch starts a location switch. Otherwise
     * the landscapes are compared after URL normalization, and a mismatch switches only the
     * landscape.
     */
    public void resolveCurrentLocationAndLandscape(boolean instantFadeIn) {
        AppSettings appSettings = Host.getInstance().getAppSettings();
		LocationManager locationManager = appSettings.getLocationManager();
        String id2 = locationManager.getSelectedId();
        if (id2 == null) {
            Log2.warn("resolveCurrentLocationAndLandscape(), locationManager.selectedId=null, skipped");
            return;
        }
        String id1 = this.getModel().getLocation().getLocationId();
        if (pendingLocationTask != null) {
            id1 = pendingLocationTask.getLocationId();
            id1 = locationManager.resolveId(id1);
        }

        if (!StringUtils.equal(id1, id2)) {
            this.atomicSelectLocation(id2, instantFadeIn);
            return;
        }

        YoStage stage = this.getRootController().stageView.yoStage;
        String landscape1 = stage.getLandscape().info.getLandscapeString();
        String landscape2 = appSettings.getLocationLandscape(id2);
        if (!StringUtils.equal(LandscapeInfo.normalizeUrl(landscape1), LandscapeInfo.normalizeUrl(landscape2))) {
            this.selectLandscape(landscape2, instantFadeIn);
        }
    }

    /**
     * The analytics hit is sent before the checks, so it counts skipped calls too. A null id or
     * the current id does nothing. A new task replaces and cancels the pending one and runs
     * through the wait screen controller.
     */
    public void atomicSelectLocation(final String locationId, boolean instantFadeIn) {
		Host host = Host.getInstance();
		host.getTracker().send(new HitBuilders.EventBuilder().setCategory("app").setAction("atomicSelectLocation").build());
		if (locationId == null) {
            Log2.warn("atomicSelectLocation(), locationId=null, skipped");
            return;
        }
        else if (StringUtils.equal(locationId, this.getModel().getLocation().getLocationId())) {
        	return;
        }

        final RootController root = getRootController();
		final YoStage stage = root.stageView.yoStage;
		final LocationSelectTask task = new LocationSelectTask(stage, locationId);
		if (pendingLocationTask != null) {
			pendingLocationTask.cancel();
		}
		pendingLocationTask = task;
		pendingLocationTask.onFinishCallback = this.locationLoadCallback;
		screenController.getWaitScreenController().addTask(task, instantFadeIn);
		final String resolvedId = host.getAppSettings().getLocationManager().resolveId(locationId);
		threadController.queueEvent(new Runnable() {

			@Override
            public void run() {
                // The progress page shows the requested id only when info for its resolved id is
                // already in the collection; otherwise it gets null.
                root.waitScreen.requestProgressPage().setLocationId(LocationInfoCollection.geti().get(resolvedId) != null ? locationId : null);
            }
		});
    }

	public void selectLocation(String locationId, boolean instantFadeIn) {
		atomicSelectLocation(locationId, instantFadeIn);
	}

    /**
     * Selects a landscape for the current location and stores it in the location info once the switch has finished.
     */
    public void selectLandscapeInternal(String landscapeId, boolean instantFadeIn, final boolean ignoreCheck) {
		// Must run on threadController's thread; other threads get a RuntimeException.
		if (Thread.currentThread() != threadController.getThread()) {
            throw new RuntimeException("not GL thread");
        }
        if (landscapeId == null) {
            return;
        }
        final YoStage stage = this.rootController.stageView.yoStage;
		final String currentId = this.model.getLocation().getResolvedId();
		final LocationInfo info = LocationInfoCollection.geti().get(currentId);
		final String currentString = info.getLandscapeString();
        // Unless ignoreCheck is set, choosing the landscape already stored for the location does
        // nothing.
        if (StringUtils.equal(currentString, landscapeId) && !ignoreCheck) {
            return;
        }
		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, landscapeId);
		task.onFinishCallback = new Task2.FinishCallback() {

            @Override
            public void onFinish(TaskEvent event) {
                if (disposing) return;
                // The landscape actually on the stage after the switch is stored, not the
                // requested id, and only if it differs from the previous value or ignoreCheck is
                // set.
                String landscapeString = stage.getLandscape().info.getLandscapeString();
                if (StringUtils.equal(currentString, landscapeString) && !ignoreCheck) {
                    return;
                }
                info.setLandscapeString(landscapeString);
                info.apply();
				LocationManager locationManager = model.getLocation().getLocationManager();
				// Invalidating and applying the location manager reports the changed landscape to
				// its listeners.
				locationManager.invalidate();
				locationManager.apply();
            }
        };
		screenController.getWaitScreenController().addTask(task, instantFadeIn);
	}

    /**
     * Switches the stage to the given landscape without changing the location info.
     */
    public Task2 selectLandscape(String landscapeId, boolean instantFadeIn) {
		YoStage stage = rootController.stageView.yoStage;
		// The task is returned so callers can watch it finish.
		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, landscapeId);
		screenController.getWaitScreenController().addTask(task, instantFadeIn);
		return task;
	}

    @UiThread
    public void reloadWeather() {
        Location location = this.getModel().getLocation();
        // Requires a location id, set by onLocationKnown. Without one it throws.
        if (location.getLocationId() == null) {
            throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + disposing);
        }
        final LocationWeather locationWeather = location.weather;
        locationWeather.current.reload(true);
        locationWeather.forecast.reload(true);
        if (debugWeatherRefresh && pendingReload == null) {
            // The runnable queues itself again every 5000 ms on threadController, so the loop runs
            // for the rest of the controller's life.
            pendingReload = new Runnable() {
                @Override
                public void run() {
                    locationWeather.current.reload(true);
                    threadController.queueDelayed(this, 5000);
                }
            };
            pendingReload.run();
        }
    }

    public void startWeatherTimer() {
        // Reset before start, so the next tick comes a full period after this call.
        weatherTimer.reset();
        weatherTimer.start();
    }

    public void stopWeatherTimer() {
        weatherTimer.stop();
    }

    public void startOtherTimer() {
        otherTimer.reset();
        otherTimer.start();
    }

    public void stopOtherTimer() {
        otherTimer.stop();
    }

    public void openStore() {
        // The store URL comes from AppSettings. If no activity handles it, a web store page for
        // the app is opened instead.
        String appInfo = AppSettings.getStoreUrl();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(appInfo));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app"));
            context.startActivity(intent);
        }
    }

	public boolean isOpened() {
		return this.opened;
	}

	public boolean isClosed() {
		return !this.opened;
	}

	/**
	 * Main thread only. Opening pauses screenController on threadController, and close resumes it.
	 */
	public void open() {
		if (Thread.currentThread() != Dispatcher.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("not main thread");
		}
		this.opened = true;
		this.onOpenEvent.dispatch((Event)null);
		threadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				getScreenController().pause();
			}
		});
	}

	public void close() {
		if (Thread.currentThread() != Dispatcher.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("not main thread");
		}
		// A second close is only logged. The state and the event still go through.
		if (!this.opened) {
			Log2.error("already closed");
		}
		this.opened = false;
		this.onCloseEvent.dispatch((Event)null);
		threadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				getScreenController().resume();
			}
		});
	}

	public Fragment getFragment() {
		return this.fragment;
	}

	public ViewGroup getOverlayView() {
		return null;
	}

	public TextView getTextView() {
		return null;
	}

	public ScreenController getScreenController() {
		return this.screenController;
	}

	public FeatureController getFeatureController() {
		return this.featureController;
	}

	public ParallaxSource getParallaxSource() {
		return this.parallaxSource;
	}

	public SoundManager getSoundManager() {
		return this.soundManager;
	}

	public AppModel getModel() {
		return this.model;
	}

	/**
	 * The screen over the stage, made by RootController.createStageView on the GL thread.
	 */
	public PanelHost createScreen() {
		return new PhoneHudScreen(this);
	}

	public RootController getRootController() {
		return this.rootController;
	}

	public GlRenderer getRenderer() {
		return this.rootController.getRenderer();
	}
    
    public Context getContext() {
		return this.context;
	}

	public boolean isPreloading() {
		return this.preloading;
	}

	public void setLocationMode(int mode) {
		this.locationMode = mode;
	}

	public int getLocationMode() {
		return this.locationMode;
	}

	/**
	 * Created on first request and kept for the controller's lifetime.
	 */
	public FeatureManager getFeatureManager() {
		if (this.featureManager == null) {
			this.featureManager = new FeatureManager(this);
		}
		return this.featureManager;
	}

	/**
	 * Created on first request and kept for the controller's lifetime.
	 */
	public InfoController getInfoController() {
		if (this.infoController == null) {
			this.infoController = new InfoController(this);
		}
		return this.infoController;
	}

	/**
	 * Developer tool: saves the current screen to a PNG under files/storeShots.
	 */
	public FrameCapture getStoreShotsController() {
		if (this.storeShots == null) {
			this.storeShots = new FrameCapture(getRenderer(), new File(getContext().getFilesDir(), "storeShots"), 1);
		}
		return this.storeShots;
	}

	/**
	 * Developer tool: saves the next 300 frames (10 s at 30 fps) as PNGs under files/video.
	 */
	public FrameCapture getVideoCapture() {
		if (this.videoCapture == null) {
			this.videoCapture = new FrameCapture(getRenderer(), new File(getContext().getFilesDir(), "video"), 300);
		}
		return this.videoCapture;
	}

	public boolean isDisposing() {
		return this.disposing;
	}

	public YoStageController getStageController() {
		return stageController;
	}

    /**
     * Implementations must call onResult. Otherwise permissionTask never finishes and the geo
     * detection, and so the preload, waits forever.
     */
    public abstract void requestLocationPermission(AdsConfig adsConfig);

	public abstract void cancelLocationPermissionRequest(AdsConfig adsConfig);
}

/*
 * Connects a live wallpaper engine's scene to settings, location, shake-sensor and pause events,
 * and turns them into location and landscape selection, sound volume and the GL render mode. Calls
 * are expected in the order constructor, createViews, start, then any number of pause and resume
 * calls, and dispose last. start fades the wait screen out, and only after that fade does
 * initAfterFadeOut subscribe to location changes and set started. Most scene work is posted to the
 * wallpaper's eventHandler thread, while the secondary helper is told the selection on the main
 * dispatcher thread. The disposed flag lets runnables that were queued before dispose return
 * without touching the scene.
 */
package yo.wallpaper;

import android.opengl.GLSurfaceView;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.Lifetime;
import rs.lib.thread.LifetimeFactory;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.time.Moment;
import rs.lib.util.StringUtils;
import yo.app.inspector.SkyColorScheme;
import yo.host.Host;
import yo.host.LocationSelectEvent;
import yo.host.control.WaitScreenController;
import yo.host.control.YoStageController;
import yo.host.sensor.ParallaxSource;
import yo.host.helper.SecondaryHelper;
import yo.host.core.LocationSelectTask;
import yo.host.storage.HostSettings;
import yo.host.storage.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.view.ViewSizeBinder;
import yo.wallpaper.view.WallpaperScreenState;

public class WallpaperController {
	private SkyColorScheme skyColorScheme;
	private ViewSizeBinder sizeBinder;
	private BackgroundUpdater backgroundUpdater;
	private Wallpaper.WallpaperEngine wallpaper;
	/**
	 * Stays false until the main-thread runnable in initAfterFadeOut sets it. Until then pause and
	 * resume return at once, and updateSleepState keeps rendering continuous.
	 */
	private boolean started = false;
	private boolean disposed = false;
	private LocationSelectTask selectLocationTask;
	private LandscapeLoadTask landscapeLoadTask;
	/**
	 * Starts true, so if dynamic mode is off the first refresh counts as a change and puts the
	 * stage to sleep. If dynamic mode is on, the first refresh leaves the stage alone.
	 */
	private boolean animationEnabled = true;
	/**
	 * The info whose changes locationInfoListener watches. selectLocation moves the listener from
	 * the old info to the new one, so one info is watched at a time.
	 */
	private LocationInfo currentLocationInfo;

	public WallpaperController (Wallpaper.WallpaperEngine wallpaper) {
		this.wallpaper = wallpaper;
		// Created here rather than in createViews because dispose, pause and resume all use it
		// directly, and dispose does so without a null check.
		shakeSensor = new ParallaxSource();
	}

	public void createViews () {
		sizeBinder = new ViewSizeBinder(this);
		backgroundUpdater = new BackgroundUpdater(this);
	}

	public void dispose () {
		disposed = true;

		// skyColorScheme is only created in start, so it is null if dispose runs before start.
		if (skyColorScheme != null) skyColorScheme.stop();

		SecondaryHelper helper = Host.getInstance().getSecondaryHelper();
		if (helper != null) {
			helper.locationSelectEvent.remove(locationSelectListener);
		}
		Options.getInstance().onChange.remove(settingsChangeListener);

		// sizeBinder and backgroundUpdater are created together in createViews, so one null check covers both.
		if (sizeBinder != null) {
			sizeBinder.unbind();
			backgroundUpdater.stopListening();
		}
		shakeSensor.onShake.remove(shakeListener);
		shakeSensor.setActive(false);

		if (selectLocationTask != null) {
			selectLocationTask.cancel();
			selectLocationTask = null;
		}

		if (landscapeLoadTask != null) {
			landscapeLoadTask.cancel();
			landscapeLoadTask = null;
		}

		Host.getInstance().getAppSettings().getLocationManager().onChange.remove(locationManagerListener);

		if (currentLocationInfo != null) {
			currentLocationInfo.onChange.remove(locationInfoListener);
			currentLocationInfo = null;
		}

		// The home-location listener is removed only when the engine still returns a model.
		WallpaperModel wallpaperModel = wallpaper.getModel();
		if (wallpaperModel != null) wallpaperModel.getLocation().onChange.remove(homeLocationListener);
	}

	/**
	 * createViews must have been called first, since sizeBinder is bound here.
	 */
	public void start () {
		// Binding must come before refresh, because refresh reaches stage work that goes through
		// the binder's wait screen controller.
		sizeBinder.bind();
		refresh();

		Options.getInstance().onChange.add(settingsChangeListener);

		SecondaryHelper helper = Host.getInstance().getSecondaryHelper();
		if (helper != null) {
			helper.locationSelectEvent.add(locationSelectListener);
		}

		WallpaperScreenState screenState = wallpaper.getStageHolder();
		skyColorScheme = new SkyColorScheme(screenState.getScreenInfo(), screenState.viewController.yoStage.getStageModel());
		skyColorScheme.start();

		// The timer is ticked and the fade-out is posted to the lifetime rather than run inline,
		// so it starts on a later pass of that queue.
		Lifetime lifetime = LifetimeFactory.get();
		lifetime.getTimer().tick();
		lifetime.post(new Runnable() {

			@Override
			public void run () {
				wallpaper.getStageHolder().waitScreen.fadeOut(fadeOutFinishCallback);
			}
		});
	}

	/**
	 * Runs whether the fade finished or was cancelled, so startup still completes when the fade is
	 * cut short.
	 */
	private WaitScreen.FinishCallback fadeOutFinishCallback = new WaitScreen.FinishCallback() {

		@Override
		public void onFinish (boolean isCancelled) {
			initAfterFadeOut();
		}
	};

	private EventListener locationManagerListener = new EventListener() {

		@Override
		public void onEvent (Event event) {
			// The re-resolve is posted to eventHandler, the thread on which the other stage
			// changes in this class run.
			wallpaper.eventHandler.post(new Runnable() {

				public void run () {
					resolveLocationAndLandscape(false);
				}
			});
		}
	};

	private void initAfterFadeOut () {
		// A fade-out that ends after dispose must not re-register the listeners that dispose
		// already removed.
		if (disposed) return;
		WaitScreenController waitScreenController = sizeBinder.getBinding();
		// Both the start and the finish of the wait screen controller change whether continuous
		// rendering is needed.
		waitScreenController.startEvent.add(rendererStateListener);
		waitScreenController.finishEvent.add(mainPauseListener);
		waitScreenController.start();

		LocationManager m = Host.getInstance().getAppSettings().getLocationManager();
		// The home alias is resolved to a concrete id because location infos are looked up by that
		// id.
		String id = m.resolveId(Location.ID_HOME);
		LocationInfo info = LocationInfoCollection.geti().get(id);
		info.onChange.add(locationInfoListener);
		currentLocationInfo = info;

		m.onChange.add(locationManagerListener);
		wallpaper.getModel().getLocation().onChange.add(homeLocationListener);

		// The helper is told the current location and moment on the main thread. started becomes
		// true there, and then the sleep state is updated back on eventHandler.
		Dispatcher.getInstance().mainThread.post(new Runnable() {

			@Override
			public void run () {
				if (disposed) return;
				String locationId = wallpaper.getModel().getLocation().getLocationId();
				Moment moment = wallpaper.getModel().getMomentModel().moment;
				SecondaryHelper helper = Host.getInstance().getSecondaryHelper();
				if (helper != null) {
					helper.select(locationId, moment);
				}
				started = true;
				// Paused state is sampled on the main thread when startup completes, and that
				// value is what the posted runnable acts on.
				final Boolean paused = wallpaper.isPaused();
				wallpaper.eventHandler.post(new Runnable() {

					@Override
					public void run () {
						updateSleepState();
						YoStageController stageController = wallpaper.getLandscapeView();
						// A pause that happened before started was set returned early without
						// requesting sleep, so that request is made here instead.
						if (paused) {
							Log2.info("onStart(), before requestSleep() because mainPaused");
                            stageController.requestSleep();
						}
					}
				});
			}
		});
	}

	private EventListener locationInfoListener = new EventListener() {

		@Override
		public void onEvent (Event event) {
			wallpaper.eventHandler.post(new Runnable() {

				@Override
				public void run () {
					String currentLandscapeId = wallpaper.getStageHolder().viewController.yoStage.getLandscape().info.getId();
					String landscapeId = WallpaperSettings.getSelectedLandscapeId();
					// The landscape comes from the wallpaper setting, then the location's landscape
					// as the app shows it. It is reselected only when it differs from the current one.
					if (landscapeId == null) {
						landscapeId = Host.getInstance().getAppSettings().getLocationLandscape(Location.ID_HOME);
					}
					// Reselects only when the landscape id differs. For example, an info change
					// that leaves the same landscape selected queues no task.
					if (!StringUtils.equal(currentLandscapeId, landscapeId)) {
						selectLandscape(landscapeId, false);
					}
				}
			});
		}
	};

	private EventListener rendererStateListener = new EventListener() {

		@Override
		public void onEvent (Event event) {
			updateSleepState();
		}
	};
	private EventListener mainPauseListener = new EventListener() {

		@Override
		public void onEvent (Event event) {
			updateSleepState();
		}
	};
	private EventListener homeLocationListener = new EventListener() {

		@Override
		public void onEvent (Event event) {
			if (disposed) return;
			// Only deltas flagged as home changes cause a re-resolve. All other location changes
			// are ignored.
			if (((LocationDelta)((DataEvent)event).data).home) {
				resolveLocationAndLandscape(false);
			}
		}
	};

	public void pause () {
		// Before startup completes there is nothing to pause yet. initAfterFadeOut requests sleep
		// later if the engine is still paused.
		if (!started) return;
		shakeSensor.onShake.remove(shakeListener);
		shakeSensor.setActive(false);
		// updateVolume sets the volume to zero whenever the engine reports that it is paused.
		updateVolume();
		wallpaper.eventHandler.post(new Runnable() {

			@Override
			public void run () {
				updateSleepState();
				YoStageController stageController = wallpaper.getLandscapeView();
                Log2.info("onPause() before requestSleep()");
				stageController.requestSleep();
			}
		});
	}

	public void resume () {
		if (!started) return;

		shakeSensor.onShake.add(shakeListener);
		// The listener is attached in any case, but the sensor only becomes active when dynamic
		// mode is on.
		shakeSensor.setActive(WallpaperSettings.isDynamic());
		updateVolume();

		wallpaper.eventHandler.post(new Runnable() {

			@Override
			public void run () {
				updateSleepState();
				YoStageController stageController = wallpaper.getLandscapeView();
                Log2.info("onResume() before releaseSleep()");
				stageController.releaseSleep();
			}
		});
	}

	private void refresh () {
		// Parallax and volume are applied on the calling thread. Only the stage work below goes to
		// eventHandler.
		shakeSensor.setParallax(WallpaperSettings.isParallaxEnabled());
		updateVolume();

		Runnable runnable = new Runnable() {

			@Override
			public void run () {
				if (disposed) return;
				WallpaperScreenState stateHolder = wallpaper.getStageHolder();
				stateHolder.viewController.invalidate();
				resolveLocationAndLandscape(false);
				updateAnimationMode();
			}
		};

		// run right away when already on the wallpaper thread
		if (wallpaper.eventHandler.getThread() == Thread.currentThread()) {
			runnable.run();
		}
		else {
			wallpaper.eventHandler.post(runnable);
		}
	}

	public void updateVolume () {
		float volume = WallpaperSettings.getSoundVolume();
		// For example, a saved volume of 0.8 becomes 0 while paused, and is restored by the next
		// updateVolume call after resume.
		if (wallpaper.isPaused()) {
			volume = 0;
		}

		wallpaper.getSoundPlayer().setVolume(volume);
	}

	private EventListener settingsChangeListener = new EventListener() {

		@Override
		public void onEvent (Event event) {
			// Settings changes that arrive after dispose are logged and dropped, so refresh never
			// posts work against a disposed engine.
			if (disposed) {
				Log2.error("WallpaperController is disposed, skipped");
				new RuntimeException("WallpaperController is disposed, skipped");
				return;
			}

			refresh();
		}
	};
	private ParallaxSource shakeSensor;
	private EventListener locationSelectListener = new EventListener(){

		@Override
		public void onEvent (Event event) {
			final LocationSelectEvent selectEvent = (LocationSelectEvent)event;
			wallpaper.eventHandler.post(new Runnable(){

				@Override
				public void run () {
					// The moment is applied before the location check, so a time-only selection
					// for the location already shown still updates the scene.
					MomentModel model = wallpaper.getModel().getMomentModel();
					model.moment.assign(selectEvent.moment);
					model.invalidateAll();
					model.apply();

					Location location = wallpaper.getModel().getLocation();
					// Matches either the model's raw id or its resolved id. For example, a
					// selection of the id that home resolves to does not reselect while home is
					// shown.
					if (StringUtils.equal(location.getLocationId(), selectEvent.locationId)
						|| StringUtils.equal(location.getResolvedId(), selectEvent.locationId)) return;

					if (selectLocationTask != null) {
						selectLocationTask.cancel();
					}
					selectLocation(selectEvent.locationId, false);
				}
			});
		}
	};
	private EventListener shakeListener = new EventListener(){
		@Override
		public void onEvent (Event event) {
			Log2.info("WallpaperController.onShake()");
			wallpaper.eventHandler.post(new Runnable() {

				@Override
				public void run () {
					// The shake is ignored entirely unless special events are enabled in host
					// settings.
					if (!HostSettings.isSpecialEventsEnabled()) return;
					WallpaperModel model = wallpaper.getModel();
					WallpaperScreenState stateHolder = wallpaper.getStageHolder();
					YoStage stage = stateHolder.viewController.yoStage;
					
					MomentModel momentModel = model.getMomentModel();
					Weather weather = momentModel.weather;
					Landscape landscape = stage.getLandscape();
					double sunElevation = momentModel.astro.sunMoonState.sun.elevation;
					String clouds = weather.sky.clouds.getValue();
					// Only these three cloud values trigger the special event. Any other cloud
					// value leaves the landscape unchanged.
					boolean shouldChange = StringUtils.equal(clouds, "fair") || StringUtils.equal(clouds, "partlyCloudy") || StringUtils.equal(clouds, "mostlyCloudy");

					if (shouldChange) {
						landscape.specialEvent("amelie");
					}
					
				}
			});
			
		}
		
	};

	/**
	 * force is only passed on as noAnimation to selectLocation. A landscape reselect here always
	 * animates.
	 */
	public void resolveLocationAndLandscape (boolean force) {
		String locationId = Location.ID_HOME;
		if (locationId == null) {
			Log2.warn("resolveCurrentLocationAndLandscape(), locationId is null, skipped");
			return;
		}

		// Switches location when the model is not on home. Otherwise only the landscape is
		// checked.
		boolean selectLocation = !wallpaper.getModel().getLocation().getLocationId().equals(locationId);

		if (selectLocation) {
			selectLocation(locationId, force);
		}
		else {
			WallpaperScreenState stateHolder = wallpaper.getStageHolder();
			YoStage stage = stateHolder.viewController.yoStage;
			Landscape landscape = stage.getLandscape();
			// The landscape comes from the wallpaper setting first, then from the app's landscape
			// for the location. A null result is logged but still compared.
			String landscapeString = WallpaperSettings.getSelectedLandscapeId();
			if (landscapeString == null) {
				landscapeString = Host.getInstance().getAppSettings().getLocationLandscape(locationId);
			}
			if (landscapeString == null) {
				Log2.error("WallpaperController, landscapeString is null, locationInfo...\n + " + currentLocationInfo);
			}
			// Both sides go through normalizeUrl, so only a difference that survives normalization
			// queues a reselect task.
			boolean selectLandscape = !StringUtils.equal(LandscapeInfo.normalizeUrl(landscape.info.getLandscapeString()), LandscapeInfo.normalizeUrl(landscapeString));
			if (selectLandscape) {
				selectLandscape(landscapeString, false);
			}
		}
	}


	/**
	 * Tells the eventHandler timer to tick once a location task succeeds. A cancelled or failed
	 * task only clears the field.
	 */
	class TaskFinishListener implements Task2.FinishCallback {
		@Override
		public void onFinish (TaskEvent event) {
			LocationSelectTask task = (LocationSelectTask)event.getTask();
			// The field is cleared only if it still points at this task. That way, an older task
			// that was cancelled and finishes late does not drop the reference to its newer
			// replacement.
			if (task == selectLocationTask) selectLocationTask = null;
			if (task.isCancelled() || task.getError() != null) return;

			wallpaper.eventHandler.getTimer().tick();
		}
	};

	public void selectLocation (String locationId, boolean noAnimation) {
		if (locationId == null) {
			Log2.warn("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		// An overlapping request is only logged here. The running task is cancelled further down,
		// after the new one is queued.
		if (selectLocationTask != null) {
			Log2.warn("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId);
		}

		if (currentLocationInfo != null) currentLocationInfo.onChange.remove(locationInfoListener);
		Host host = Host.getInstance();
		LocationManager locationManager = host.getAppSettings().getLocationManager();
		String id = locationManager.resolveId(locationId);
		// The info listener follows the selected location, so landscape changes for the new
		// location reach locationInfoListener.
		currentLocationInfo = LocationInfoCollection.geti().get(id);
		currentLocationInfo.onChange.add(locationInfoListener);

		WallpaperScreenState stateHolder = wallpaper.getStageHolder();
		LocationSelectTask task = new LocationSelectTask(stateHolder.viewController.yoStage, locationId);
		// Only the home location gets the wallpaper's own landscape choice. Other locations use
		// whatever LocationSelectTask picks by default.
		if (Location.ID_HOME.equals(locationId)) {
			task.setLandscape(WallpaperSettings.getSelectedLandscapeId());
		}
		// The new task is queued on the wait screen controller before the previous one is
		// cancelled, and only then becomes the tracked task.
		sizeBinder.getBinding().addTask(task, noAnimation);
		if (selectLocationTask != null) selectLocationTask.cancel();
		selectLocationTask = task;
		task.onFinishCallback = new TaskFinishListener();
	}

	/**
	 * Queues the task without checking the current landscape. Callers compare ids or normalized
	 * URLs before calling.
	 */
	public void selectLandscape (String landscapeUrl, boolean noAnimation) {
		WallpaperScreenState stateHolder = wallpaper.getStageHolder();
		YoStage stage = stateHolder.viewController.yoStage;
		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, landscapeUrl);
		sizeBinder.getBinding().addTask(task, noAnimation);
	}

	public ViewSizeBinder getView () {
		return sizeBinder;
	}

	public Wallpaper.WallpaperEngine getWallpaper () {
		return wallpaper;
	}

	public ParallaxSource getShakeSensor() {
		return shakeSensor;
	}

	private void updateAnimationMode () {
		boolean value = WallpaperSettings.isDynamic();
		// Acts only when the dynamic setting differs from the last applied value, so repeated
		// refreshes do not issue repeated sleep or release calls.
		if (animationEnabled != value) {
			animationEnabled = value;
			YoStageController stageController = wallpaper.getLandscapeView();
			if (value) {
				Log2.info("updateAnimationMode() before releaseSleep()");
                stageController.releaseSleep();
			}
			else {
                Log2.info("updateAnimationMode() before requestSleep()");
                stageController.requestSleep();
			}

			// The backgroundUpdater listens only while animation is disabled.
			backgroundUpdater.setListening(!value);
			updateSleepState();
		}
	}

	private void updateSleepState () {
		WaitScreenController waitScreenController = sizeBinder.getBinding();
		// Continuous unless the controller has started and is either paused or static with an idle
		// wait screen. For example, started, not paused, animation off and wait screen running
		// gives !(true && (false || false)), so rendering stays continuous. Once the wait screen
		// stops, the value becomes false, which means render when dirty.
		boolean value = !(started && (wallpaper.isPaused() || !animationEnabled && !waitScreenController.isRunning()));
		Lifetime lifetime = LifetimeFactory.get();
		lifetime.getTimer().tick();
		// requestRender draws one frame after each switch, so a change to when-dirty mode still
		// shows the latest scene.
		wallpaper.setRenderMode(value ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		wallpaper.requestRender();
	}
}

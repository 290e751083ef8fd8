package yo.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.GlWallpaperBase;
import rs.lib.display.DisplayList;
import rs.lib.pixi.GlContext;
import rs.lib.gl.GlRenderer;
import rs.lib.texture.TextureAtlas;
import rs.lib.sound.SoundManager;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskAdapter;
import rs.lib.task.TaskEvent;
import rs.lib.thread.LifetimeFactory;
import rs.lib.thread.ThreadController;
import rs.lib.ui.UiManager;

import yo.host.Host;
import yo.host.RendererInitTask;
import yo.host.control.MainScreenSkins;
import yo.host.control.WaitScreenController;
import yo.host.control.YoStageController;
import yo.lib.AppContext;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.ui.screen.wait.ProgressWaitPage;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.view.ClassicWallpaperController;
import yo.wallpaper.view.PhoneWallpaperController;
import yo.wallpaper.view.WallpaperScreenState;
import yo.wallpaper.view.WallpaperStageHolder;
import yo.wallpaper.view.WallpaperViewController;

/**
 * Live wallpaper service. Each onCreateEngine call returns a new WallpaperEngine, and each engine
 * owns its own model, stage and loading queue.
 */
public class Wallpaper extends GlWallpaperBase {

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return createEngine();        
    }
    
    /**
     * Public factory that returns the concrete WallpaperEngine type rather than the base Engine.
     */
    public WallpaperEngine createEngine() {
        return new WallpaperEngine();
    }

    /**
     * Lifecycle: onCreate wires the renderer, initStage builds the model and stage when the
     * renderer reports its context, startLoading runs one composite task, and that task's finish
     * shows the landscape. If Host reports an init error, every field stays null.
     */
    public class WallpaperEngine extends GlWallpaperBase.GlEngine {
        public LandscapeLoadTask landscapeTask;
        private RendererInitTask loadTask;
        private WallpaperController hostController;
        public ThreadController eventHandler;
        private AppContext stageThread;
        private WallpaperScreenState stageHolder;
        private CallbackTask initTask;
        private CompositeTask taskQueue;
        private CallbackTask locationTask;
        private YoStageController landscapeView;
        private WallpaperModel wallpaperModel;
        private SoundManager soundPlayer;
        /**
         * Runs on each context creation. The null check makes only the first one build the stage,
         * so a recreated context does not build a second model.
         */
        private EventListener modelInitListener = new EventListener() {
            @Override
            public void onEvent(Event e) {
                if (wallpaperModel == null) {
                    initStage();
                }
            }
        };


        public WallpaperEngine() {
            super();

        }
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // After a host init error the engine gets no renderer or controllers. onDestroy and
            // onVisibilityChanged check the same flag before touching them.
            if (Host.getInstance().initError != null) {
                return;
            }

            Host.getInstance().onWallpaperLaunched();
            hostController = new WallpaperController(this);
            eventHandler = new ThreadController(this);

            setEGLContextClientVersion(2);

            GlRenderer screenController = new GlRenderer(eventHandler, "wallpaper");
            screenController.setFps(30);
            screenController.trace = Log2.trace;

            // Model and stage creation waits for this signal. initStage then binds AppContext to
            // the thread that delivers it.
            screenController.onContextCreated.add(this.modelInitListener);

            stageHolder = new WallpaperScreenState();
            stageHolder.glView = this;
            stageHolder.screenController = screenController;
            setRenderer(screenController);
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (eventHandler != null) {
                eventHandler.setCancelled(true);
            }
            // These flags are set before the init-error check so that onPause and onOffsetsChanged
            // treat the engine as gone even when nothing else was created.
            destroyed = true;
            paused = true;
            if (Host.getInstance().initError != null) {
                return;
            }
            if (taskQueue != null) {
                taskQueue.cancel();
            }
            // Matches onWallpaperLaunched in onCreate; both are skipped under an init error.
            Host.getInstance().onWallpaperStopped();

            // Detached so that a late context creation cannot run initStage on an engine being
            // torn down.
            if (stageHolder != null) {
                stageHolder.screenController.onContextCreated.remove(modelInitListener);
            }
            if (taskQueue != null && taskQueue.isRunning()) {
                taskQueue.cancel();
            }
            taskQueue = null;
            if (landscapeView != null) {
                landscapeView.dispose();
                landscapeView = null;
            }
            if (hostController != null) {
                hostController.dispose();
                hostController = null;
            }
            if (stageHolder.getScreenInfo() != null) {
                UiManager glHelper = stageHolder.getScreenInfo().getUiManager();
                // Skins exist only after loading has finished successfully, so they may still be
                // null here.
                if (glHelper.skin != null) {
                    glHelper.skin.dispose();
                    glHelper.skin = null;
                }
            }

            if (stageThread != null) {
                stageThread.dispose();
                stageThread = null;
            }
            
            if (stageHolder != null) {
                stageHolder.dispose();
                stageHolder = null;
            }
            if (wallpaperModel != null) {
                wallpaperModel.dispose();
                wallpaperModel = null;
            }
            // The event handler is disposed last, after everything created with it, including the
            // renderer.
            if (eventHandler != null) {
                eventHandler.dispose();
                eventHandler = null;
            }
        }


        /**
         * Runs once, on the thread that delivers onContextCreated. It builds the model, wait
         * screen, view controller and stage, then starts loading. ready becomes true only at the
         * end, so offset changes before that are ignored.
         */
        private void initStage() {
            stageThread = AppContext.create(Thread.currentThread());
            UiManager glHelper = stageHolder.getScreenInfo().getUiManager();
            glHelper.setScreen(Config.getScreen());
            wallpaperModel = new WallpaperModel();
            // Debug season and weather overrides are applied before any loading starts.
            wallpaperModel.getMomentModel().day.setDebugSeasonId(Host.getInstance().debugSeasonId);
            wallpaperModel.getMomentModel().weatherController.setDebugWeather(Host.getInstance().debugWeather);
            hostController.createViews();

            WaitScreenController waitScreenController = new WaitScreenController(stageHolder.screenController);
            waitScreenController.name = "Wallpaper";
            hostController.getView().setBinding(waitScreenController);
            WaitScreen waitScreen = waitScreenController.getWaitScreen();

            DisplayList info = stageHolder.getScreenInfo();
            info.name = "Wallpaper stage";
            WallpaperViewController viewController = null;
            if (Config.isPhone) {
                viewController = new PhoneWallpaperController(this);
            } else {
                viewController = new ClassicWallpaperController(this);
            }
            info.addChild(viewController);
            stageHolder.viewController = viewController;

            // Added after the view controller, so it sits above it in child order until the
            // landscape is shown.
            info.addChild(waitScreen);
            waitScreen.setVisible(true);
            stageHolder.waitScreen = waitScreen;
            this.soundPlayer = new SoundManager(Wallpaper.this, "sound");
            stageHolder.screenController.setSoundManager(soundPlayer);

            //create and add landscape view
            landscapeView = new WallpaperStageHolder(this);
            YoStage yostage = landscapeView.getStage();
            // startLoading and loadLocation reach the stage through viewController.yoStage, so it
            // must be set before startLoading runs.
            stageHolder.viewController.yoStage = yostage;
            if (Log2.debug) {
                setDebugFlags(3);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            }

            info.setBackgroundColor(0);

            // Needs the wait screen, view controller, stage and model set above.
            this.startLoading();
            this.stageReady = true;
            this.ready = true;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            if (stageReady) {
                this.ready = true;
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing ready stops onOffsetsChanged from queuing work while there is no surface.
            this.ready = false;
        }

        /**
         * Builds one CompositeTask from the skin load (if unfinished), an init gate, the location
         * and landscape, the stage textures and host init. Its finish callback installs the skins
         * and shows the landscape.
         */
        private void startLoading() {
            GlRenderer screenController = stageHolder.screenController;
            if (screenController == null) {
                throw new RuntimeException("PixiRenderer is null");
            }

            Host host = Host.getInstance();
            taskQueue = new CompositeTask();

            loadTask = new RendererInitTask(screenController);
            // A skin that has already loaded is not queued, but loadFinishListener still reads it
            // from loadTask.
            if (!loadTask.isFinished()) {
                taskQueue.add(loadTask);
            }

            // Started here and marked done only by loadLocation. The queue therefore cannot finish
            // before a location is chosen, even while geolocation is still running.
            this.initTask = new CallbackTask();
            this.initTask.start();
            taskQueue.add(this.initTask);

            // With a known home id, the location loads at once. Otherwise detection runs on the
            // Dispatcher thread and geoLocationListener calls loadLocation later.
            boolean islocationSelected = host.getAppSettings().getLocationManager().getHomeId() != null;
            if (islocationSelected) {
                loadLocation(Location.ID_HOME);
            } else {
                Dispatcher.getInstance().thread.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        GeoLocationMonitor geoLocationMonitor = Host.getInstance().getAppSettings().getLocationManager().getGeoLocationMonitor();
                        final GeoLocationRequestTask geoTask = new GeoLocationRequestTask(geoLocationMonitor);
                        geoTask.onFinishSignal.add(geoLocationListener);
                        ThreadController handler = eventHandler;
                        if (handler == null) {
                            return;
                        }
                        handler.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                if (taskQueue == null) {
                                    return;
                                }
                                taskQueue.add(new TaskAdapter(geoTask), true);
                            }
                        });
                    }
                });
            }

            CompositeTask texturesTask = stageHolder.viewController.yoStage.getTextures().requestLoadTask();
            taskQueue.add(texturesTask);
            Task2 initTask = host.getInitTask();
            if (!initTask.isFinished()) {
                taskQueue.add(initTask);
            }
            // The callback is set before start, so a queue that finishes at once still reports.
            taskQueue.onFinishCallback = this.loadFinishListener;
            taskQueue.start();
        }

        /**
         * Both analytics events are sent on every finish, cancelled ones included. Only the steps
         * after the cancel check depend on success.
         */
        private Task2.FinishCallback loadFinishListener = new Task2.FinishCallback() {

            @Override
            public void onFinish(TaskEvent e) {
                Tracker tracker = Host.getInstance().getTracker();

                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                        .setCategory("wallpaper")
                        .setAction("full_screen")
                        .setLabel(Boolean.toString(!WallpaperSettings.isShiftEnabled()));

                tracker.send(eventBuilder.build());

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("wallpaper")
                        .setAction("dark_glass")
                        .setLabel(Boolean.toString(WallpaperSettings.isDarkGlass()))
                        .build());


                if (e.getTask().isCancelled()) {
                    return;
                }
                // The skin is handed to the app context and registered for this GL context before
                // its loader is disposed.
                stageThread.uiAtlas = loadTask.getUiAtlas();
                GlContext info = stageHolder.screenController.getGlContext();
                TextureAtlas skin = loadTask.getUiAtlas();
                DisplayList.getInstance().getSkinRegistry().register(info, skin);
                taskQueue.remove(loadTask);
                loadTask.dispose();
                loadTask = null;

                // A null queue marks loading as over, so onDestroy has nothing to cancel.
                taskQueue = null;

                UiManager glHelper1 = stageHolder.getScreenInfo().getUiManager();
                MainScreenSkins skins = new MainScreenSkins(glHelper1);
                glHelper1.skin = skins;

                // Wait-screen fonts are switched to the newly created skins.
                WaitScreen ws = stageHolder.waitScreen;
                ws.mediumFontStyle = skins.getMediumFontStyle();
                ws.smallFontStyle = skins.getSmallFontStyle();
                ws.temperatureFontStyle = skins.getTemperatureFontStyle();

                showLandscape();
            }
        };


        /**
         * Landscape id comes from the user's selection, else the location's landscape as the app
         * shows it (the default one where the location has none or one not in the build).
         */
        private void loadLocation(final String locationId) {
            // A separate gate keeps the composite waiting until the landscape task reports finish.
            locationTask = new CallbackTask();
            locationTask.start();
            this.taskQueue.add(locationTask);

            wallpaperModel.getLocation().setLocationId(locationId);

            LifetimeFactory.getCurrent().update();

            YoStage yoStage = stageHolder.viewController.yoStage;
            String landscapeId = WallpaperSettings.getSelectedLandscapeId();
            if (landscapeId == null) {
                landscapeId = Host.getInstance().getAppSettings().getLocationLandscape(locationId);
            }
            LandscapeLoadTask task = LandscapeLoadTaskFactory.build(yoStage, landscapeId);

            task.onFinishCallback = new Task2.FinishCallback() {

                @Override
                public void onFinish(TaskEvent e) {
                    locationTask.done();
                    locationTask = null;
                }
            };
            ProgressWaitPage waitPage = stageHolder.waitScreen.getProgressPage();
            if (waitPage != null) {
                waitPage.setLocationId(locationId);
            }
            landscapeTask = task;
            task.start();
            // initTask is released only after locationTask is in the queue, so the composite never
            // sees all of its tasks finished in between.
            initTask.done();
        }

        /**
         * Weather auto-update starts only here, after loading, and never when Log2.noAutoUpdate is
         * set.
         */
        private void showLandscape() {
            LocationWeather locationWeather = wallpaperModel.getLocation().weather;
            if (!Log2.noAutoUpdate) {
                locationWeather.current.setAutoUpdate(true);
                locationWeather.forecast.setAutoUpdate(true);
            }
            landscapeView.load(landscapeTask);
            hostController.start();
        }


        public WallpaperModel getModel() {
            return wallpaperModel;
        }

        public WallpaperController getHostController() {
            return this.hostController;
        }

        public WallpaperScreenState getStageHolder() {
            return stageHolder;
        }

        public SoundManager getSoundPlayer() {
            return soundPlayer;
        }

        private boolean destroyed = false;
        private boolean ready = false;
        private boolean stageReady = false;
        private boolean paused = false;

        /**
         * Stores the detected location as the first auto-detected one, then posts loadLocation to
         * the engine's event handler instead of running it on the thread that delivered the
         * signal.
         */
        EventListener geoLocationListener = new EventListener() {

            @Override
            public void onEvent(Event event) {
                GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent) event).getTask();
                Host host = Host.getInstance();
                LocationManager locationManager = host.getAppSettings().getLocationManager();
                locationManager.addFirstAutoDetectedLocation(task.locationInfo);
                locationManager.apply();
                eventHandler.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        loadLocation(Location.ID_HOME);
                    }
                });
            }
        };

        /**
         * Repeat calls while paused do nothing, so Host.pause runs once per pause. After destroy,
         * this only logs a warning.
         */
        @Override
        public void onPause() {
            if (destroyed) {
                Log2.warn("Wallpaper.Engine.onPause(), the engine is already destroyed");
            } else if (!paused) {
                paused = true;
                if (hostController != null) {
                    hostController.pause();
                }
                Host.getInstance().pause();
            }
        }

        /**
         * Acts only after a pause, keeping Host.pause and Host.resume balanced.
         */
        @Override
        public void onResume() {
            if (paused) {
                paused = false;
                if (hostController != null) {
                    hostController.resume();
                }
                Host.getInstance().resume();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (Host.getInstance().initError == null) {
                if (visible) {
                    requestRender();
                }
            }
        }

        @Override
        public void onOffsetsChanged(final float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep,
                int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Ignored while paused, before initStage finishes, or after the surface is lost.
            if (paused || !ready || stageHolder == null) {
                return;
            }
            eventHandler.queueEvent(new Runnable() {

                @Override
                public void run() {
                    Landscape landscape = stageHolder.viewController.yoStage.getLandscape();
                    if (landscape != null) {
                        // Launcher offset is used unless centering is on. For example, xOffset
                        // 0.25 scrolls to a quarter of the width, while centered always gives 0.5.
                        float scrollXRatio = xOffset;
                        if (WallpaperSettings.isCentered()) {
                            scrollXRatio = 0.5f;
                        }

                        landscape.setScrollXRatio(scrollXRatio);
                        stageHolder.viewController.invalidate();
                        stageHolder.viewController.apply();
                        requestRender();
                    }
                }
            });

        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
        }

        @Override
        public Bundle onCommand(String action, final int x, final int y, final int z, Bundle extras, boolean resultRequested) {
            // A tap is replayed to the stage as DOWN then UP at the same point and time.
            // super.onCommand still runs for every action.
            if (android.app.WallpaperManager.COMMAND_TAP.equals(action) && eventHandler != null) {
                eventHandler.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        // The stage may not be built yet.
                        if (getStageHolder().getScreenInfo() == null) return;
                        long eventTime = System.currentTimeMillis();
                        MotionEvent downEvent = createTouchEvent(MotionEvent.ACTION_DOWN, x, y, eventTime);
                        getStageHolder().getScreenInfo().handleTouchEvent(downEvent, eventTime);
                        // Each event comes from MotionEvent.obtain, so it is recycled right after
                        // use.
                        downEvent.recycle();

                        MotionEvent upEvent = createTouchEvent(MotionEvent.ACTION_UP, x, y, eventTime);
                        getStageHolder().getScreenInfo().handleTouchEvent(upEvent, eventTime);
                        upEvent.recycle();
                    }
                });
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        private MotionEvent createTouchEvent(int action, int x, int y, long time) {
            return MotionEvent.obtain(time, time, action, x, y, 0);
        }

        public boolean isPaused() {
            return paused;
        }

        public Context getContext() {
            return Wallpaper.this;
        }

        public YoStageController getLandscapeView() {
            return landscapeView;
        }

    }

}

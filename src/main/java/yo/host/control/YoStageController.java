/*
 * Abstract base that owns a YoStage built by the subclass's createStage and connects it to host
 * services. load initializes the stage, applies settings, installs skins and fonts, selects the
 * loaded landscape and then subscribes to landscape host events, landscape changes, parallax
 * changes and Options changes. The listeners queue their work on thread controllers before
 * touching the stage. dispose detaches all of these and drops the stage. requestSleep and
 * releaseSleep keep a counter that pauses and resumes play.
 */
package yo.host.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.geom.Point;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.UiManager;
import rs.lib.util.StringUtils;

import yo.host.sensor.ParallaxSource;
import yo.host.storage.HostSettings;
import yo.host.storage.Options;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeHostEvent;
import yo.lib.stage.landscape.LandscapeLoadTask;

public abstract class YoStageController {

    /**
     * Created by init or lazily by getStage; null after dispose.
     */
    protected YoStage stage;
    private Landscape landscape;
    private boolean loaded;
    /**
     * Outstanding requestSleep calls minus releaseSleep calls; play resumes once it drops to 0 or
     * below.
     */
    private int sleepCount = 0;
    private ParallaxSource parallaxProvider;

    /**
     * On an Options change the settings are reapplied on the stage's thread; nothing is queued
     * once the stage is disposed.
     */
    private EventListener amelieListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (stage != null) {
                stage.getThreadController().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        applySettings();
                    }
                });
            }
        }
    };

    public void init() {
        stage = createStage();
    }

    /**
     * Creates the stage on first call, and again after dispose since dispose sets stage to null.
     */
    public YoStage getStage() {
        if (stage == null) {
            init();
        }
        return stage;
    }

    protected abstract YoStage createStage();

    private EventListener parallaxListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            // The update is queued on the location's thread controller instead of running on the
            // notifying thread.
            stage.getModel().getLocation().getThreadController().queueEvent(new Runnable() {
                public void run() {
                    updateParallax();
                }
            });
        }
    };

    /**
     * Moves the host-event subscription from the previous landscape to the stage's new one, so
     * only the current landscape's events reach landscapeEventListener.
     */
    private EventListener landscapeChangeListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            if (landscape != null) {
                landscape.onHostEvent.remove(landscapeEventListener);
            }
            landscape = stage.getLandscape();

            if (landscape != null) {
                landscape.onHostEvent.add(landscapeEventListener);
            }
        }
    };

    private EventListener landscapeEventListener = new EventListener() {

        @Override
        public void onEvent(Event rawEvent) {
            LandscapeHostEvent e = (LandscapeHostEvent) rawEvent;
            Log2.log("onLandscapeHostEvent(), e.type=" + e.getType());
            Context context = Dispatcher.getInstance().getContext();
            // Only the "openAlarmClock" type is handled; every other type is just logged.
            if (StringUtils.equal(e.getType(), "openAlarmClock")) {
                Intent intent = new Intent(context, AlarmListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
                // non-activity context; CLEAR_TOP brings an existing alarm list activity to the
                // top.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }

        }
    };

    /**
     * Requires the stage to exist already, through init or getStage, since stage.init is called
     * directly.
     */
    public void load(LandscapeLoadTask loadTask) {
        loaded = true;
        stage.init();
        applySettings();

        // Skins and font styles are set on the stage before selectLandscape runs.
        UiManager uiManager = stage.getRenderer().getStage().getUiManager();
        MainScreenSkins skins = new MainScreenSkins(uiManager);
        uiManager.skin = skins;
        stage.mediumFontStyle = skins.getMediumFontStyle();
        stage.smallFontStyle = skins.getSmallFontStyle();
        stage.selectLandscape(loadTask.landscape, loadTask.getError());
        // A sky-only or failed load leaves the task without a landscape; the stage then shows its sky landscape.
        Landscape landscape = stage.getLandscape();
        if (loaded) {
            if (landscape != null) {
                landscape.onHostEvent.add(landscapeEventListener);
            }
            this.landscape = landscape;
            stage.onLandscapeChange.add(landscapeChangeListener);
        }
        // Parallax is applied once right away so the current rotation is shown before the first
        // change event; setParallaxProvider must be called before load for the subscription to
        // happen.
        if (parallaxProvider != null) {
            updateParallax();
            parallaxProvider.onChange.add(parallaxListener);
        }

        Options.getInstance().onChange.add(amelieListener);
    }

    /**
     * Does nothing when no stage was ever created; the Options listener is removed only when load
     * ran, since only load adds it.
     */
    public void dispose() {
        if (stage == null) {
            return;
        }
        stage.onLandscapeChange.remove(landscapeChangeListener);
        if (landscape != null) {
            landscape.onHostEvent.remove(landscapeEventListener);
            landscape = null;
        }
        if (parallaxProvider != null) {
            parallaxProvider.onChange.remove(parallaxListener);
            parallaxProvider = null;
        }
        if (loaded) {
            Options.getInstance().onChange.remove(amelieListener);
        }
        stage = null;
    }

    private void applySettings() {
        // Reads the host flag into the cumulus clouds' controller, then runs the subclass hook.
        stage.getClassicSky().cloudsBox.cumulusClouds.getAmelieController().setEnabled(HostSettings.isAmelieEnabled());
        onSettingsChanged();
    }

    protected abstract void onSettingsChanged();

    /**
     * When parallax is disabled the rotation is reset to 0,0; when enabled but paused, the
     * rotation is left as it was.
     */
    private void updateParallax() {
        Point p = parallaxProvider.getRotation();
        if (!stage.isParallaxEnabled()) {
            stage.setParallaxRotation(0, 0);
        } else if (stage.isPlay()) {
            stage.setParallaxRotation(p.x, p.y);
        }
    }

    /**
     * Calls are counted and meant to pair with releaseSleep. After two requests, one release
     * leaves the count at 1 and play paused. The second release brings it to 0 and resumes play.
     */
    public void requestSleep() {
        // Play is paused on every request while the count is not negative; with the count at -1
        // after an extra release, a request does not pause and only brings it back to 0.
        if (sleepCount >= 0) {
            if (stage != null) {
                stage.setPlay(false);
            } else {
                Log2.warning("YoStageController.requestSleep(), YoStage missing");
            }
        }
        sleepCount++;
    }

    public void releaseSleep() {
        // A call off the stage thread is only logged; the count still changes.
        if (stage != null && Thread.currentThread() != stage.getThread()) {
            Log2.error("releaseSleep(), not GL thread");
        }
        sleepCount--;
        // A release without a matching request also resumes play and takes the count below zero.
        if (sleepCount <= 0) {
            if (stage != null) {
                stage.setPlay(true);
            } else {
                Log2.warning("YoStageController.releaseSleep(), YoStage missing");
            }

        }
    }

    public void setParallaxProvider(ParallaxSource parallaxProvider) {
        this.parallaxProvider = parallaxProvider;
    }

    /**
     * Returns null before init or after dispose, unlike getStage, which creates a stage.
     */
    public YoStage getCurrentStage() {
        return stage;
    }
}

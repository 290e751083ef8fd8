package yo.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import stubs.ServerStandIn;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;

/**
 * Test support for the app's screens (main, alarm, TV, daydream, wallpaper): the server stand-in on
 * 127.0.0.1 with the app pointed at it, Prague loaded from it as the home location, and waiting
 * while the main looper runs.
 */
public class AppTestEnv {
    public static final String PRAGUE = "3067696";
    public static final long TIMEOUT_MS = 60000;

    public interface Condition {
        boolean done();
    }

    /**
     * With select, the home location is also the selected one.
     */
    public static ServerStandIn startServerWithHome(boolean select) throws Exception {
        ServerStandIn server = ServerStandIn.start(0);
        YoServer.geti().setServerUrl(server.getUrl());
        YoServer.geti().locationServerUrl = server.getUrl();
        final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(PRAGUE));
        task.start();
        waitFor(new Condition() {
            public boolean done() {
                return task.isFinished();
            }
        });
        LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
        lm.setHomeId(task.getInfo().getId());
        if (select) lm.setSelectedId(Location.ID_HOME);
        lm.apply();
        return server;
    }

    /**
     * Starts the main screen from its launcher intent and waits until it shows the weather.
     */
    public static ActivityController<MainActivity> startMain() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        awaitStart(getApp(activity));
        return activity;
    }

    /**
     * Waits until the app has started and shows the weather.
     */
    public static AppController awaitStart(final AppController app) throws InterruptedException {
        final boolean[] started = {false};
        app.onStarted.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                started[0] = true;
            }
        });
        waitFor(new Condition() {
            public boolean done() {
                return started[0] && app.getModel().getMomentModel().weather.have;
            }
        });
        return app;
    }

    public static AppController getApp(ActivityController<MainActivity> activity) {
        return ((MainFragment) activity.get().getFragmentManager().findFragmentByTag("main")).getController();
    }

    public static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    public static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }
}

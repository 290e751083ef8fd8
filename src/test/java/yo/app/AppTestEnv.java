package yo.app;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import stubs.ServerStandIn;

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

package yo.daydream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.host.ShadowGLSurfaceView;

import stubs.ServerStandIn;
import stubs.ShadowDreamService;

import yo.app.AppController;
import yo.host.Host;
import yo.host.storage.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;

/**
 * The dream against the server stand-in, its GL thread being the stand-in of stubs/host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class, shadows = {ShadowGLSurfaceView.class, ShadowDreamService.class})
public class YoDreamServiceTest {
    private static final String PRAGUE = "3067696";
    private static final long TIMEOUT_MS = 60000;

    private ServerStandIn server;
    private YoDreamService service;

    @Before
    public void setUp() throws Exception {
        server = ServerStandIn.start(0);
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
        lm.setSelectedId(Location.ID_HOME);
        lm.apply();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.onDetachedFromWindow();
        }
        server.stop();
    }

    @Test
    public void nightModeDimsTheDreamThatShowsTheHomeLandscape() throws Exception {
        DreamPrefs.setNightMode(true);
        Options.getMainThreadInstance().apply();

        service = Robolectric.buildService(YoDreamService.class).create().get();
        service.onAttachedToWindow();
        service.onDreamingStarted();
        assertFalse(service.isScreenBright());

        final AppController app = ReflectionHelpers.getField(service, "controller");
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
        assertNotNull(app.getRootController().stageView.yoStage.getLandscape());
    }

    private interface Condition {
        boolean done();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}

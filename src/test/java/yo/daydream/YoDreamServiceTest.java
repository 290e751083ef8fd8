/*
 * Runs the daydream service and a test activity against a local server that has a home location,
 * and checks that each ends up with a landscape on its stage. setUp starts the server before each
 * test. tearDown detaches the service, if one was built, and then stops the server. The night-mode
 * test writes its option and applies it before the service is built.
 */
package yo.daydream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static yo.app.AppTestEnv.awaitStart;
import static yo.app.AppTestEnv.startServerWithHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.gl.host.ShadowGLSurfaceView;

import stubs.ServerStandIn;
import stubs.ShadowDreamService;

import yo.app.AppController;
import yo.host.Host;
import yo.host.storage.Options;

/**
 * The dream against the server stand-in, its GL thread being the stand-in of stubs/host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class, shadows = {ShadowGLSurfaceView.class, ShadowDreamService.class})
public class YoDreamServiceTest {

    private ServerStandIn server;
    private YoDreamService service;

    @Before
    public void setUp() throws Exception {
        server = startServerWithHome(true);
    }

    @After
    public void tearDown() {
        if (service != null) {
            // The activity test never sets service, so this step runs only after the dream test.
            service.onDetachedFromWindow();
        }
        server.stop();
    }

    @Test
    public void nightModeDimsTheDreamThatShowsTheHomeLandscape() throws Exception {
        DreamPrefs.setNightMode(true);
        // apply commits the night-mode option before the service is built, so create and
        // onDreamingStarted see it.
        Options.getMainThreadInstance().apply();

        service = Robolectric.buildService(YoDreamService.class).create().get();
        service.onAttachedToWindow();
        service.onDreamingStarted();
        // Night mode shows as a screen that is not kept bright.
        assertFalse(service.isScreenBright());

        // The controller is read by reflection from the field named "controller".
        waitForLandscape((AppController)ReflectionHelpers.getField(service, "controller"));
    }

    @Test
    public void testScreenOpensOnTheLandscape() throws Exception {
        ActivityController<DreamTestActivity> test = Robolectric.buildActivity(DreamTestActivity.class).setup();
        waitForLandscape((AppController)ReflectionHelpers.getField(test.get(), "appController"));
        // Driving the activity through pause, stop and destroy ends it inside the test.
        test.pause().stop().destroy();
    }

    private static void waitForLandscape(AppController app) throws InterruptedException {
        // awaitStart blocks until the app has started; the stage is expected to hold a landscape
        // only after that.
        awaitStart(app);
        assertNotNull(app.getRootController().stageView.yoStage.getLandscape());
    }

}

package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.host.ShadowGLSurfaceView;

import stubs.ServerStandIn;

import yo.app.AppController;
import yo.host.Host;
import yo.host.model.AppSettings;
import yo.host.ui.RateDialog;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;

/**
 * MainActivity → MainFragment → MainController → RootView → stage, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGLSurfaceView.class})
public class MainActivityTest {
    private static final String PRAGUE = "3067696";
    private static final String BERLIN = "2950159";
    private static final long TIMEOUT_MS = 60000;

    private ServerStandIn server;
    private ActivityController<MainActivity> activityController;

    @Before
    public void setUp() throws Exception {
        server = ServerStandIn.start(0);
        YoServer.geti().setServerUrl(server.getUrl());
        YoServer.geti().locationServerUrl = server.getUrl();
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(PRAGUE));
        task.start();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!task.isFinished() && System.currentTimeMillis() < end) {
            idle();
        }
        LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
        lm.setHomeId(task.getInfo().getId());
        lm.setSelectedId(Location.ID_HOME);
        lm.apply();
    }

    @After
    public void tearDown() {
        Log2.debugStage = false;
        if (activityController != null) {
            activityController.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void startShowsLandscapeWithHomeWeather() throws Exception {
        AppController app = start(launcherIntent());
        assertNotNull(app.getRootController().stageView.yoStage.getLandscape());
        assertEquals(LocationUtil.normalizeId(PRAGUE), app.getModel().getLocation().getResolvedId());
        assertTrue(app.getModel().getMomentModel().weather.have);
    }

    @Test
    public void openIntentSelectsTheGivenLocation() throws Exception {
        Intent intent = new Intent("open");
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("locationId", BERLIN);
        AppController app = start(intent);
        assertEquals(LocationUtil.normalizeId(BERLIN), app.getModel().getLocation().getResolvedId());
    }

    @Test
    public void backClosesTheStageDebuggerFirstThenLeaves() throws Exception {
        start(launcherIntent());
        Log2.debugStage = true;
        activityController.get().onBackPressed();
        assertFalse(activityController.get().isFinishing());
        waitFor(new Condition() {
            public boolean done() {
                return !Log2.debugStage;
            }
        });
        activityController.get().onBackPressed();
        assertTrue(activityController.get().isFinishing());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        start(launcherIntent());
        MainFragment fragment = fragment();
        boolean ratingBar = RateDialog.useRatingBar;
        RateDialog.useRatingBar = false;
        try {
            fragment.getShareController().show(true);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            dialog.findViewById(yo.app.R.id.rate_button).performClick();
        } finally {
            RateDialog.useRatingBar = ratingBar;
        }
        Intent started = shadowOf(activityController.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(AppSettings.getStoreUrl(), started.getDataString());
    }

    private AppController start(Intent intent) throws Exception {
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final AppController app = fragment().getController();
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

    private MainFragment fragment() {
        return (MainFragment)activityController.get().getFragmentManager().findFragmentByTag("main");
    }

    private static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return intent;
    }

    private interface Condition {
        boolean done();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }
}

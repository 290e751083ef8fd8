package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.app.AppTestEnv.startServerWithHome;
import static yo.app.AppTestEnv.waitFor;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.SurfaceHolder;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rs.lib.display.DisplayDump;
import rs.lib.gl.host.ShadowGLSurfaceView;

import stubs.ServerStandIn;
import stubs.ShadowWallpaperEngine;

import yo.app.AppTestEnv.Condition;
import yo.host.Host;
import yo.host.storage.Options;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.lib.landscapes.VillageLandscape;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.SkyLandscape;
import yo.wallpaper.model.settings.WallpaperSettings;

/**
 * The wallpaper engine against the server stand-in, its GL thread being the stand-in of
 * stubs/host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class, shadows = {ShadowGLSurfaceView.class, ShadowWallpaperEngine.class})
public class WallpaperTest {

    // Started again for each test in setUp and stopped in tearDown.
    private ServerStandIn server;
    // Stays null until startEngine runs, so tearDown destroys an engine only in tests that created
    // one.
    private Wallpaper.WallpaperEngine engine;
    // Read from the location manager once the server has set the home, so tests can compare it
    // with the id the engine's model resolves.
    private String homeId;

    @Before
    public void setUp() throws Exception {
        // The false argument is passed as is; the home location must exist before the engine
        // starts, because startEngine waits for its weather.
        server = startServerWithHome(false);
        homeId = Host.getInstance().getAppSettings().getLocationManager().getHomeId();
    }

    @After
    public void tearDown() {
        // Options outlive the test; the wallpaper settings written here are dropped.
        Options.getInstance().getJson().remove("wallpaper");
        server.stop();
        if (engine != null) {
            engine.onDestroy();
        }
    }

    @Test
    public void engineShowsTheHomeLocationWithItsWeather() throws Exception {
        startEngine();
        // The engine's model must resolve to the home id itself.
        assertEquals(homeId, engine.getModel().getLocation().getResolvedId());
        // The location's own landscape is not built in, so the stage shows the default one.
        assertEquals(VillageLandscape.class, engine.getLandscapeView().getCurrentStage().getLandscape().getClass());
        // isPlay is read on the GL thread, and its boolean comes back as a string because Job
        // returns strings.
        assertEquals("plays from the start", "true", onGlThread(new Job() {
            public String run() {
                return Boolean.toString(engine.getLandscapeView().getCurrentStage().isPlay());
            }
        }));
        // The dump is also the assertion message, so a failed check prints the whole stage tree.
        String tree = dumpStage();
        assertTrue(tree, tree.contains("YoStage \"YoStage Wallpaper\""));
        assertTrue(tree, tree.contains("ClassicSky"));
    }

    @Test
    public void aStillWallpaperEndsItsWaitOnceTheWaitScreenFades() throws Exception {
        // Written before startEngine so the new engine starts as a still wallpaper.
        WallpaperSettings.setDynamic(false);
        startEngine();
        onGlThread(new Job() {
            public String run() {
                // The landscape change runs on the GL thread, like every other stage access in
                // this class.
                engine.getHostController().selectLandscape(SkyLandscape.ID, false);
                return null;
            }
        });
        // while the wait runs the wallpaper renders every frame; a still one draws only on request after it
        waitFor(new Condition() {
            // Both parts must hold: the Sky landscape is on stage and the binding has stopped
            // running.
            public boolean done() {
                return engine.getLandscapeView().getCurrentStage().getLandscape() instanceof SkyLandscape
                    && !engine.getHostController().getView().getBinding().isRunning();
            }
        });
    }

    @Test
    public void homeScreenOffsetsScrollTheLandscape() throws Exception {
        // Pins the Village landscape so the scroll is measured on a known landscape.
        WallpaperSettings.setSelectedLandscapeId(VillageLandscape.ID);
        startEngine();
        // With a step of 0.25 the launcher has five pages, and the x shift at offset 0 must exceed
        // the shift at offset 1.
        assertTrue("offset 0 shows the left end, 1 the right end", scrollAt(0f) > scrollAt(1f));
    }

    @Test
    public void settingsScreenChoicesReachTheRunningWallpaper() throws Exception {
        startEngine();
        // setup takes the settings activity through create, start and resume.
        ActivityController<WallpaperSettingsActivity> settings = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
        // The preference fragment sits in the activity's content container.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference)fragment.findPreference("darkGlass")).setChecked(true);
        ((CheckBoxPreference)fragment.findPreference("centered")).setChecked(true);
        // The click starts the landscape organizer for a result, and the shadow then returns that
        // launch intent so the organizer can be built from it.
        fragment.findPreference("landscape").performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        ListView list = (ListView)organizer.findViewById(yo.app.R.id.landscape_organizer_list);
        // Village is the second-to-last row and the Sky row is the last.
        assertEquals("Village", list.getItemAtPosition(list.getCount() - 2).toString());
        assertTrue(list.getItemAtPosition(list.getCount() - 1).toString().startsWith("Sky"));
        // Clicking the last row picks the Sky landscape and sets the organizer's result.
        list.performItemClick(null, list.getCount() - 1, 0);
        // The organizer's result code and intent are delivered back to the settings activity
        // through the shadow, with the same request intent.
        shadowOf(settings.get()).receiveResult(intent, shadowOf(organizer).getResultCode(), shadowOf(organizer).getResultIntent());
        // The settings screen is closed before the wait, and the engine must then pick up the
        // choices while it runs.
        settings.pause().stop().destroy();

        // The landscape change reaches the engine later, so the test polls until Sky is on stage.
        waitFor(new Condition() {
            public boolean done() {
                return engine.getLandscapeView().getCurrentStage().getLandscape() instanceof SkyLandscape;
            }
        });
        String tree = dumpStage();
        // The dark glass choice appears in the stage tree as a Quad named darkGlass.
        assertTrue(tree, tree.contains("Quad \"darkGlass\""));
        // With centering on, offsets 0 and 1 must give exactly the same shift (delta 0).
        assertEquals("centered ignores the home-screen offset", scrollAt(0f), scrollAt(1f), 0);
    }

    private void startEngine() throws Exception {
        // create() runs the service's onCreate, and the engine is then built directly rather than
        // by the system.
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        engine = service.createEngine();
        // The callbacks follow the system's order: create, surface created, surface size 480 by
        // 800 in RGBX_8888, then visible.
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
        // Returns only when the model exists, its weather has loaded, the landscape view has a
        // landscape, and the wait screen is hidden.
        waitFor(new Condition() {
            public boolean done() {
                return engine.getModel() != null && engine.getModel().getMomentModel().weather.have
                    && engine.getLandscapeView() != null && engine.getLandscapeView().getCurrentStage().getLandscape() != null
                    && !engine.getStageHolder().waitScreen.isVisible();
            }
        });
    }

    /**
     * The landscape's horizontal scroll after the launcher reports the given offset.
     */
    private float scrollAt(float xOffset) throws Exception {
        // The arguments are xOffset, yOffset 0, xOffsetStep 0.25, yOffsetStep 0 and zero pixel
        // offsets.
        engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
        String x = onGlThread(new Job() {
            public String run() {
                Landscape landscape = engine.getLandscapeView().getCurrentStage().getLandscape();
                // The x of the projected shift is read on the GL thread and parsed back from its
                // string form below.
                return Float.toString(landscape.projectShiftAtDistance(Float.NaN).x);
            }
        });
        return Float.parseFloat(x);
    }

    private String dumpStage() throws InterruptedException {
        return onGlThread(new Job() {
            public String run() {
                // Builds a textual tree of everything under the stage holder's screen info, read
                // on the GL thread.
                return DisplayDump.dump(engine.getStageHolder().getScreenInfo());
            }
        });
    }

    // Every job returns a String, so a single result slot can carry any value back from the GL
    // thread.
    private interface Job {
        String run();
    }

    /**
     * Runs the job on the engine's GL thread after the work already queued there.
     */
    private String onGlThread(final Job job) throws InterruptedException {
        // A one-element array lets the anonymous Runnable write the result for the waiting test
        // thread.
        final String[] result = {null};
        final CountDownLatch done = new CountDownLatch(1);
        // queueEvent puts the job behind the events already queued, so it sees their effects.
        engine.eventHandler.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = job.run();
                } finally {
                    // The countdown runs in finally, so a job that throws still releases the
                    // latch, and the test thread gets a null result instead of waiting out the
                    // timeout.
                    done.countDown();
                }
            }
        });
        // If the job has not finished within 10 seconds, the test fails with this message.
        assertTrue("GL thread stuck", done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

}

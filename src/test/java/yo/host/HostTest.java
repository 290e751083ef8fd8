/*
 * Checks the Host application's startup and several services it owns: the startup sequence, saving
 * and loading of the options file, the free and unlocked edition states, and location lookups
 * against a local server. Asynchronous work is awaited by waitFor. It polls a condition, runs
 * pending main-looper tasks between polls and fails after ten seconds. runToEnd starts a Task2 and
 * waits for it the same way.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.task.Task2;

import stubs.ServerStandIn;

import yo.host.config.EditionState;
import yo.host.storage.DebugPrefs;
import yo.host.storage.HostSettings;
import yo.host.storage.Options;
import yo.host.storage.prefs.FeatureAccess;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class HostTest {

    @Test
    public void startSequenceRunsWithoutErrors() {
        Host host = Host.getInstance();
        // Both error fields are null only if neither init nor startup recorded an error.
        assertNull(host.initError);
        assertNull(host.startupError);
        assertNotNull(host.getAppSettings().getLocationManager());
        // The options file lives in the app's files directory under Host.OPTIONS_FILE_NAME.
        assertEquals(new File(host.getFilesDir(), Host.OPTIONS_FILE_NAME).getAbsolutePath(), Options.getInstance().path);
        assertNotNull(YoServer.geti().locationServerUrl);
        assertNotNull(host.getSecondaryHelper());
        assertNotNull(host.getWidgetManager());
    }

    @Test
    public void optionsSurviveSaveAndLoad() throws Exception {
        Options options = Options.getInstance();
        HostSettings.setLaunchCount(7);
        // Loopback port 1; only the stored string is compared, and nothing connects to it.
        DebugPrefs.setServerUrl("http://127.0.0.1:1");
        options.apply();
        File file = new File(options.path);
        // The test polls until the file exists and contains the launchCount key, because the write
        // may land only after apply returns.
        waitFor(() -> file.exists() && readText(file).contains("launchCount"));

        // With the JSON cleared the launch count reads 0, so the 7 seen after load can only come
        // from the file on disk.
        options.setJson(new JSONObject());
        assertEquals(0, HostSettings.getLaunchCount());
        options.load();
        assertEquals(7, HostSettings.getLaunchCount());
        assertEquals("http://127.0.0.1:1", DebugPrefs.getServerUrl());
    }

    @Test
    public void licenceIsLockedUntilUnlocked() {
        EditionState edition = Host.getInstance().getAppSettings().getEditionState();
        assertTrue(edition.isFree());
        assertFalse(edition.isUnlocked());
        // The free edition caps weather days at FREE_WEATHER_DAYS; after unlocking the limit reads
        // -1.
        assertEquals(EditionState.FREE_WEATHER_DAYS, edition.getWeatherDaysLimit());
        assertFalse(FeatureAccess.isAvailable());
        assertFalse(rs.lib.Config.unlimited);

        // One setUnlocked call changes the edition, FeatureAccess and the global
        // rs.lib.Config.unlimited flag, as the next checks show.
        edition.setUnlocked(true);
        assertFalse(edition.isFree());
        assertEquals(-1, edition.getWeatherDaysLimit());
        assertTrue(FeatureAccess.isAvailable());
        assertTrue(rs.lib.Config.unlimited);
    }

    @Test
    public void locationLoaderFindsByCoordinatesAndRejectsUnknownIds() throws Exception {
        ServerStandIn server = ServerStandIn.start(0);
        try {
            // Both lookups go to the local server; the finally block stops it even when an
            // assertion fails.
            YoServer.geti().setServerUrl(server.getUrl());

            ServerLocationInfoLoadTask byCoordinates = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(51.7, -1.2));
            runToEnd(byCoordinates);
            LocationInfo info = byCoordinates.getInfo();
            assertEquals("gn:2640729", info.getId());
            assertEquals("Oxford", info.getName());

            // An id the server does not know leaves the task finished with an error set.
            ServerLocationInfoLoadTask unknown = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("gn:1"));
            runToEnd(unknown);
            assertNotNull(unknown.getError());
        } finally {
            server.stop();
        }
    }

    /**
     * holds may throw, so conditions can call readText, which throws checked exceptions.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    private static void runToEnd(final Task2 task) throws Exception {
        task.start();
        waitFor(task::isFinished);
    }

    /**
     * Polls every 20 ms, and the deadline is checked before each idle, so a condition that never
     * holds fails about ten seconds after the call. Idling the main looper runs callbacks posted
     * there, which results of the tasks may need.
     */
    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String readText(File file) throws Exception {
        // Reads the whole file and decodes it as UTF-8.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}

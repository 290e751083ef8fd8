/*
 * Checks the debug settings screen. Its checkboxes write DebugPrefs on pause, and in the running
 * MainActivity the debug panel and the stage's FPS counter respond to them. The end-to-end tests
 * start a ServerStandIn with a home location and MainActivity with a shadowed GL surface. They
 * flip a setting through a separate DebugSettingsActivity that is fully destroyed, then poll with
 * waitFor. Stage contents are read on the GL thread through queueEvent. Each test resets the
 * preferences it changed in finally, so later tests start from the defaults.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.app.AppTestEnv.getApp;
import static yo.app.AppTestEnv.startMain;
import static yo.app.AppTestEnv.startServerWithHome;
import static yo.app.AppTestEnv.waitFor;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rs.lib.gl.host.ShadowGLSurfaceView;
import rs.lib.text.TextField;

import stubs.ServerStandIn;

import yo.app.AppController;
import yo.app.AppTestEnv.Condition;
import yo.app.activity.MainActivity;
import yo.app.hud.ScrollablePanel;
import yo.host.Host;
import yo.host.storage.DebugPrefs;
import yo.host.storage.settings.HudStateOption;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class DebugSettingsActivityTest {

    @Test
    public void togglesAreSavedOnPause() {
        // Starting from false means a true reading can only come from the checkbox and the pause.
        DebugPrefs.setFpsCounter(false);
        ActivityController<DebugSettingsActivity> controller = Robolectric.buildActivity(DebugSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);

        ((CheckBoxPreference) fragment.findPreference("fps_counter")).setChecked(true);
        controller.pause();

        assertTrue(DebugPrefs.isFpsCounter());
        DebugPrefs.setFpsCounter(false);
    }

    /**
     * With "Debug panel" on, the main screen opens with the HUD's debug panel, though the HUD was
     * left collapsed.
     */
    @Test
    @Config(shadows = {ShadowGLSurfaceView.class})
    public void debugPanelOpensWithTheMainScreen() throws Exception {
        ServerStandIn server = startServerWithHome(true);
        // The HUD is collapsed so that an open panel can only come from the debug panel setting.
        HudStateOption.setExpanded(false);
        setInDebugScreen("debug_panel", true);
        ActivityController<MainActivity> main = startMain();
        try {
            final ScrollablePanel panel = getApp(main).getRootController().stageView.getDebugPanel();
            waitFor(new Condition() {
                public boolean done() {
                    // Polls until the panel reports isAtTop.
                    return panel.isAtTop();
                }
            });
        } finally {
            // The main activity is torn down before the server stops. Then the debug panel is
            // switched off and the HUD expanded again.
            main.pause().stop().destroy();
            server.stop();
            DebugPrefs.setDebugPanel(false);
            HudStateOption.setExpanded(true);
        }
    }

    /**
     * "FPS counter" shows a changing frames-per-second figure on the stage, and off it goes.
     */
    @Test
    @Config(shadows = {ShadowGLSurfaceView.class})
    public void fpsCounterShowsOnTheStageWhileOn() throws Exception {
        ServerStandIn server = startServerWithHome(true);
        ActivityController<MainActivity> main = startMain();
        try {
            final AppController app = getApp(main);
            // Before the setting is on, the stage has no "fps" field at all.
            assertNull(fpsText(app));
            setInDebugScreen("fps_counter", true);
            // A one-element array lets the anonymous Condition keep the first reading between
            // polls.
            final String[] first = {null};
            waitFor(new Condition() {
                public boolean done() {
                    String text = fpsText(app);
                    // Records the first text shaped like "<digits> fps". The condition then holds
                    // only when a later reading also matches and differs, e.g. "58 fps" then "60
                    // fps", which shows the figure updates and is not a fixed label.
                    if (first[0] == null && text != null && text.matches("\\d+ fps")) first[0] = text;
                    return first[0] != null && text.matches("\\d+ fps") && !text.equals(first[0]);
                }
            });
            setInDebugScreen("fps_counter", false);
            // After switching off, the field has to leave the stage.
            waitFor(new Condition() {
                public boolean done() {
                    return fpsText(app) == null;
                }
            });
        } finally {
            main.pause().stop().destroy();
            server.stop();
            DebugPrefs.setFpsCounter(false);
        }
    }

    /**
     * Sets one checkbox by its key through a full DebugSettingsActivity lifecycle. Pausing stores
     * the value, and destroying the activity keeps screens from piling up over repeated calls.
     */
    private static void setInDebugScreen(String key, boolean value) {
        ActivityController<DebugSettingsActivity> controller = Robolectric.buildActivity(DebugSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) fragment.findPreference(key)).setChecked(value);
        controller.pause().stop().destroy();
    }

    /**
     * The text of the stage's "fps" field, read on the GL thread; null without the field.
     */
    private static String fpsText(final AppController app) {
        // The runnable writes the array on the GL thread. The latch reaching zero tells the
        // waiting loop that the text has been written.
        final String[] text = {null};
        final CountDownLatch read = new CountDownLatch(1);
        app.getRootController().view.queueEvent(new Runnable() {
            @Override
            public void run() {
                TextField fps = (TextField) app.getRootController().getStage().getChildByName("fps");
                text[0] = fps == null ? null : String.valueOf(fps.getText());
                read.countDown();
            }
        });
        try {
            waitFor(new Condition() {
                public boolean done() {
                    return read.getCount() == 0;
                }
            });
        } catch (InterruptedException e) {
            // Wrapped in an unchecked exception, so Conditions that call this method need no
            // throws clause.
            throw new RuntimeException(e);
        }
        return text[0];
    }
}

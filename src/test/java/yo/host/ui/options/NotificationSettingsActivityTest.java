/*
 * Checks that the notification settings screen turns the host's notification on and off and saves
 * the chosen theme. WidgetTestEnv starts a ServerStandIn with a home location. The "show"
 * preference is clicked, and the posted notification is looked up through Robolectric's
 * NotificationManager shadow. Settings are reset and applied in finally.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ServerStandIn;

import yo.host.Host;
import yo.host.storage.NotificationPrefs;
import yo.host.storage.Options;
import yo.widget.WidgetTestEnv;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class NotificationSettingsActivityTest {

    /**
     * "show" is read by the host's NotificationController, which posts or cancels the
     * notification; the theme is saved as soon as it is chosen.
     */
    @Test
    public void showTurnsTheHostNotificationOnAndOff() throws Exception {
        // Starting disabled means the first click turns the notification on and the second turns
        // it off.
        NotificationPrefs.setEnabled(false);
        ServerStandIn server = WidgetTestEnv.startServerWithHome();
        try {
            NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

            // Both the click and the check happen with no looper idling, so the test expects the
            // notification to be posted straight away.
            fragment.findPreference("show").performClick();
            assertNotNull(posted());
            // callChangeListener runs the preference's listener as if "night" were picked, with no
            // dialog; the value is read straight back from NotificationPrefs.
            fragment.findPreference("theme").callChangeListener("night");
            assertEquals("night", NotificationPrefs.getTheme());

            fragment.findPreference("show").performClick();
            assertNull(posted());
        } finally {
            // Applied here, so the notification controllers this turned on stop with this test's application.
            NotificationPrefs.setEnabled(false);
            NotificationPrefs.setTheme(NotificationPrefs.THEME_DEFAULT);
            Options.getMainThreadInstance().apply();
            // The server is stopped last, after the settings that turned the notification on are
            // off.
            WidgetTestEnv.stopServer(server);
        }
    }

    /**
     * Returns the notification posted under id 30, the id the test expects the host to use, or
     * null when none is posted.
     */
    private static Notification posted() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30);
    }
}

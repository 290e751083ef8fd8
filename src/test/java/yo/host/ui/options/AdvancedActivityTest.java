/*
 * Checks AdvancedActivity's preference screen. Whether the redeem and restore items appear depends
 * on the unlocked flag of the edition state in the Host's app settings. The "fun" checkbox is
 * written to HostSettings when the activity pauses. Each startFragment call builds a new activity,
 * so it reads the edition state set just before it.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import yo.host.Host;
import yo.host.config.EditionState;
import yo.host.storage.HostSettings;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class AdvancedActivityTest {

    @Test
    public void redeemAndRestoreOnlyInTheFreeEdition() {
        EditionState edition = Host.getInstance().getAppSettings().getEditionState();
        // The edition state lives in shared settings, so the test locks it explicitly instead of
        // relying on the default.
        edition.setUnlocked(false);
        PreferenceFragmentCompat free = startFragment();
        assertNotNull(free.findPreference("redeem_code"));
        assertNotNull(free.findPreference("restore_privileges"));

        edition.setUnlocked(true);
        try {
            PreferenceFragmentCompat unlocked = startFragment();
            assertNull(unlocked.findPreference("redeem_code"));
            assertNull(unlocked.findPreference("restore_privileges"));
            assertNotNull(unlocked.findPreference("send_report"));
        } finally {
            // Relocked in finally, so a failed assertion does not leave later tests in the
            // unlocked edition.
            edition.setUnlocked(false);
        }
    }

    @Test
    public void funIsSavedOnPause() {
        // Starting from false means a true reading later can only come from the checkbox.
        HostSettings.setFunEnabled(false);
        ActivityController<AdvancedActivity> controller = Robolectric.buildActivity(AdvancedActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);

        ((CheckBoxPreference) fragment.findPreference("fun")).setChecked(true);
        // The checkbox is only stored on pause; the assertion depends on this call.
        controller.pause();

        assertTrue(HostSettings.isFunEnabled());
    }

    /**
     * Builds and resumes a new AdvancedActivity and returns the preference fragment it places in
     * the content view.
     */
    private static PreferenceFragmentCompat startFragment() {
        AdvancedActivity activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}

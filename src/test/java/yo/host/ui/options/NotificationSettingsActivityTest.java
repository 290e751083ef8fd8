package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import yo.host.Host;
import yo.host.storage.NotificationPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class NotificationSettingsActivityTest {

    @Test
    public void choicesAreSavedOnPause() {
        NotificationPrefs.setEnabled(false);
        ActivityController<NotificationSettingsActivity> controller = Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);

        ((CheckBoxPreference) fragment.findPreference("show")).setChecked(true);
        ((ListPreference) fragment.findPreference("theme")).setValue("night");
        try {
            controller.pause();

            assertTrue(NotificationPrefs.isEnabled());
            assertEquals("night", NotificationPrefs.getTheme());
        } finally {
            NotificationPrefs.setEnabled(false);
        }
    }
}

package yo.host.ui.options;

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
import yo.host.storage.DebugPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class DebugSettingsActivityTest {

    @Test
    public void togglesAreSavedOnPause() {
        DebugPrefs.setFpsCounter(false);
        ActivityController<DebugSettingsActivity> controller = Robolectric.buildActivity(DebugSettingsActivity.class).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);

        ((CheckBoxPreference) fragment.findPreference("fps_counter")).setChecked(true);
        controller.pause();

        assertTrue(DebugPrefs.isFpsCounter());
    }
}

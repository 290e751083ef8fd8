package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.json.JsonUtil;
import rs.lib.unit.NumberFormatter;

import yo.host.Host;
import yo.host.storage.Options;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class SettingsActivityTest {

    @Test
    public void chosenUnitSystemIsUsedAndSaved() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        NumberFormatter.getInstance().select("metric");
        try {
            fragment.findPreference("units").callChangeListener("us");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("us", NumberFormatter.getInstance().getSelected().getId());
            assertEquals("us", JsonUtil.getString(JsonUtil.getJsonObject(Options.getInstance().getJson(), "unitSystem"), "selected"));
        } finally {
            NumberFormatter.getInstance().select("metric");
        }
    }
}

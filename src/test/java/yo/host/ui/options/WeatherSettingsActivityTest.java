package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.host.Host;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class WeatherSettingsActivityTest {

    @Test
    public void chosenProviderIsUsedAndDefaultClearsIt() {
        WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        fragment.findPreference("current_provider").callChangeListener(WeatherRequest.PROVIDER_OWM);
        assertEquals(WeatherRequest.PROVIDER_OWM, WeatherManager.geti().resolveCurrentProviderId(null));

        fragment.findPreference("current_provider").callChangeListener("");
        assertNull(WeatherManager.geti().getCurrentProviderId());
    }
}

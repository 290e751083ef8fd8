/*
 * Debug settings for the two default weather providers, for current weather and for the forecast.
 * onCreate puts a WeatherSettingsFragment into the content area. The fragment fills two list
 * preferences from WeatherManager's debug provider lists, places an empty "Default" value first
 * and selects the manager's current ids. On each change it maps the empty value to null and writes
 * it to the manager setter that matches the preference's key.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import rs.lib.locale.LocaleManager;

import yo.app.R;
import yo.lib.model.weather.WeatherManager;

/**
 * Debug screen: the weather providers used for locations that have no provider of their own. The
 * first choice, "Default", clears the setting.
 */
public class WeatherSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new WeatherSettingsFragment()).commit();
        setTitle(LocaleManager.translate("Weather"));
    }

    public static class WeatherSettingsFragment extends BasePreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.weather_settings);
            WeatherManager manager = WeatherManager.geti();
            setupProviderPreference("current_provider", LocaleManager.translate("Current weather"),
                    WeatherManager.DEBUG_CURRENT_PROVIDERS, manager.getCurrentProviderId());
            setupProviderPreference("forecast_provider", LocaleManager.translate("Weather forecast"),
                    WeatherManager.DEBUG_FORECAST_PROVIDERS, manager.getForecastProviderId());
        }

        /**
         * Builds arrays one longer than the provider list, with the empty value at index 0. For
         * example, two providers give three entries: "" followed by the two ids, each named by
         * WeatherManager.getProviderName.
         */
        private void setupProviderPreference(String key, String title, String[] providerIds, String value) {
            String[] values = new String[providerIds.length + 1];
            String[] names = new String[providerIds.length + 1];
            values[0] = "";
            names[0] = WeatherManager.getProviderName("");
            for (int i = 0; i < providerIds.length; i++) {
                values[i + 1] = providerIds[i];
                names[i + 1] = WeatherManager.getProviderName(providerIds[i]);
            }
            ListPreference list = (ListPreference) findPreference(key);
            list.setTitle(title);
            list.setDialogTitle(title);
            list.setEntries(names);
            list.setEntryValues(values);
            // A null provider id is shown as "", which selects the Default entry.
            list.setValue(value == null ? "" : value);
            list.setSummary(list.getEntry());
            list.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String value = (String) newValue;
            ListPreference list = (ListPreference) preference;
            list.setValue(value);
            list.setSummary(list.getEntry());
            // Reverses the mapping in setupProviderPreference: "" becomes null, which clears the
            // setting.
            String providerId = value.length() == 0 ? null : value;
            // Any key other than current_provider is treated as the forecast list, since only
            // these two keys register this listener.
            if ("current_provider".equals(preference.getKey())) {
                WeatherManager.geti().setCurrentProviderId(providerId);
            } else {
                WeatherManager.geti().setForecastProviderId(providerId);
            }
            return true;
        }
    }
}

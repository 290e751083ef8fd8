/*
 * Builds the notification settings screen. A master "show" checkbox enables or disables three
 * sub-options, and a theme list chooses the notification theme. Entries the device or edition
 * cannot use are removed in onCreate: forecast in the free edition outside debug builds,
 * lock-screen display below Lollipop, and the status-bar temperature below Jelly Bean. Values are
 * loaded from NotificationPrefs on start and saved on every click, on every theme change and on
 * pause, each save ending with an Options apply.
 */
package yo.host.ui.options;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.Log2;
import rs.lib.locale.LocaleManager;

import yo.app.R;
import yo.host.Host;
import yo.host.storage.NotificationPrefs;
import yo.host.storage.Options;

public class NotificationSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SystemWeatherNotificationSettingsFragment()).commit();
        this.setTitle(LocaleManager.translate("Notification"));
    }

    public static class SystemWeatherNotificationSettingsFragment extends BasePreferenceFragment {
        /**
         * Stored as a CharSequence so it can be passed straight to findPreference.
         */
        private static final CharSequence themeKey = "theme";

        public SystemWeatherNotificationSettingsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.notification_settings);
            PreferenceScreen root = (PreferenceScreen)findPreference("root");

            Preference showPref = findPreference("show");
            showPref.setTitle(LocaleManager.translate("Show Notifications"));

            Preference forecastPref = findPreference("show_forecast");
            forecastPref.setTitle(LocaleManager.translate("Weather forecast"));
            // Forecast is hidden only when the edition is free and the build is not a debug build.
            // Debug builds always keep it.
            if (Host.getInstance().getAppSettings().getEditionState().isFree() && !Log2.isDebug) {
                root.removePreference(forecastPref);
            }

            Preference lockPref = findPreference("show_on_lock_screen");
            lockPref.setTitle(LocaleManager.translate("Show on Lock Screen"));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                root.removePreference(lockPref);
            }

            Preference statusBarPref = findPreference("show_temperature_in_status_bar");
            statusBarPref.setTitle(LocaleManager.translate("Temperature in Status Bar"));
            statusBarPref.setSummary(LocaleManager.translate("Show temperature for \"Home\" location"));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                root.removePreference(statusBarPref);
            }

            setupThemePreference();
        }

        private void setupThemePreference() {

            ListPreference list = (ListPreference)findPreference(themeKey);
            list.setTitle(LocaleManager.translate("Theme"));
            list.setEntries(themeEntries());
            list.setDialogTitle(LocaleManager.translate("Theme"));
            // The labels are Default, Day and Night, and "default" is the preset value.
            list.setDefaultValue("default");
        }

        private CharSequence[] themeEntries() {
            return new CharSequence[]{
                    LocaleManager.translate("Default"),
                    LocaleManager.translate("Day"),
                    LocaleManager.translate("Night")
            };
        }

        @Override
        public void onStart() {
            super.onStart();
            this.loadValues();

        }

        @Override
        public void onPause() {
            this.saveValues();
            super.onPause();
        }


        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // A ListPreference calls this listener before storing its new value. The value is set
            // by hand first so that the summary and saveValues see the new choice.
            if (preference instanceof ListPreference) {
                ListPreference p = (ListPreference)preference;
                String value = (String)newValue;
                p.setValue(value);
                p.setSummary(p.getEntry());
                saveValues();
            }
            return true;
        }


        private void loadValues() {

            CheckBoxPreference showPref = (CheckBoxPreference)findPreference("show");
            boolean show = NotificationPrefs.isEnabled();
            showPref.setChecked(show);
            // The listeners are attached here in onStart, after the values have been loaded.
            showPref.setOnPreferenceClickListener(this);
            // The sub-options start enabled or disabled to match the stored master setting.
            setSubOptionsEnabled(show);

            CheckBoxPreference showOnLockScreenPref = (CheckBoxPreference) findPreference("show_on_lock_screen");
            // The null checks cover entries removed in onCreate.
            if (showOnLockScreenPref != null) {
                showOnLockScreenPref.setChecked(NotificationPrefs.isShowOnLockScreen());
                showOnLockScreenPref.setOnPreferenceClickListener(this);
            }

            CheckBoxPreference showTemperatureInStatusBarPref = (CheckBoxPreference) findPreference("show_temperature_in_status_bar");
            if (showTemperatureInStatusBarPref != null) {
                showTemperatureInStatusBarPref.setChecked(NotificationPrefs.isTemperatureInStatusBar());
                showTemperatureInStatusBarPref.setOnPreferenceClickListener(this);
            }

            CheckBoxPreference showForecastPref = (CheckBoxPreference) findPreference("show_forecast");
            if (showForecastPref != null) {
                showForecastPref.setChecked(NotificationPrefs.isShowForecast());
                showForecastPref.setOnPreferenceClickListener(this);
            }

            ListPreference themePreference = (ListPreference)findPreference(themeKey);
            if (themePreference != null) {
                String scheme = NotificationPrefs.getTheme();
                themePreference.setValue(scheme);
                themePreference.setOnPreferenceChangeListener(this);
                // The summary shows the label matching the stored value, for example "Night" for
                // the third entry.
                themePreference.setSummary(themePreference.getEntry());
            }
        }

        private void saveValues() {
            CheckBoxPreference preference;
            CheckBoxPreference e = (CheckBoxPreference)this.findPreference("show");
            NotificationPrefs.setEnabled(e.isChecked());

            preference = (CheckBoxPreference) findPreference("show_on_lock_screen");
            if (preference != null) NotificationPrefs.setShowOnLockScreen(preference.isChecked());

            preference = (CheckBoxPreference) findPreference("show_temperature_in_status_bar");
            if (preference != null) NotificationPrefs.setTemperatureInStatusBar(preference.isChecked());

            preference = (CheckBoxPreference) findPreference("show_forecast");
            if (preference != null) NotificationPrefs.setShowForecast(preference.isChecked());

            ListPreference listPreference = (ListPreference)findPreference(SystemWeatherNotificationSettingsFragment.themeKey);
            // The theme is saved only when a value is set, so an empty list never overwrites the
            // stored theme.
            if (listPreference != null && listPreference.getValue() != null) {
                NotificationPrefs.setTheme(listPreference.getValue());
            }


            // Writes all the changed values out through the shared main-thread Options instance.
            Options.getMainThreadInstance().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only the master checkbox changes whether the sub-options are enabled. Every click
            // saves all values at once.
            if ("show".equalsIgnoreCase(preference.getKey())) {
                setSubOptionsEnabled(((CheckBoxPreference) preference).isChecked());
            }
            saveValues();
            return true;
        }

        /**
         * Disabling only greys the entries out. Their checked states stay and are still saved.
         */
        private void setSubOptionsEnabled(boolean enabled) {
            Preference preference;
            preference = findPreference("show_on_lock_screen");
            if (preference != null) preference.setEnabled(enabled);
            preference = findPreference("show_forecast");
            if (preference != null) preference.setEnabled(enabled);
            preference = findPreference("show_temperature_in_status_bar");
            if (preference != null) preference.setEnabled(enabled);

        }
    }
}

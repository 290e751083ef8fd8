/*
 * Builds the Advanced settings screen, which lists only the entries that apply. Weather appears
 * only in debug builds, and "Redeem code" and "Restore privileges" appear only in the free
 * edition. The "fun" checkbox is loaded in onStart and written back in onPause. Tapping redeem,
 * restore or report ends the activity with result codes 3, 4 or 5, leaving the action to the
 * caller.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.Log2;
import rs.lib.locale.LocaleManager;

import yo.app.R;
import yo.host.Host;
import yo.host.storage.HostSettings;
import yo.host.storage.Options;

public class AdvancedActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment fills the whole content area and replaces anything already there.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AdvancedSettingsFragment()).commit();

        this.setTitle(LocaleManager.translate("Advanced"));
    }

    public static class AdvancedSettingsFragment extends BasePreferenceFragment {
        public AdvancedSettingsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.advanced_settings);
            PreferenceScreen root = (PreferenceScreen)findPreference("root");

            Preference weatherPref = this.findPreference("weather");
            // Outside debug builds the weather entry is removed, so later lookups of "weather"
            // return null.
            if (!Log2.isDebug) {
                root.removePreference(weatherPref);
            } else {
                weatherPref.setTitle(LocaleManager.translate("Weather"));
            }

            Preference funPref = this.findPreference("fun");
            funPref.setTitle(LocaleManager.translate("I want to have fun"));
            funPref.setSummary(LocaleManager.translate("Enable surprises"));


            // The edition is read once at creation. Paid editions lose both the redeem and the
            // restore entries.
            boolean isFree = Host.getInstance().getAppSettings().getEditionState().isFree();
            Preference redeemCodePref = findPreference("redeem_code");
            if (isFree) {
                redeemCodePref.setTitle(LocaleManager.translate("Redeem code"));
            } else {
                root.removePreference(redeemCodePref);
            }

            Preference restorePref = findPreference("restore_privileges");
            if (isFree) {
                restorePref.setTitle(LocaleManager.translate("Restore privileges"));
            }
            else {
                root.removePreference(restorePref);
            }

            Preference sendReportPref = this.findPreference("send_report");
            sendReportPref.setTitle(LocaleManager.translate("Send report"));
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs on every start, so the checkbox is refreshed from stored settings each time the
            // screen becomes visible.
            this.attachClickListeners();
        }

        @Override
        public void onPause() {
            // Saving happens on pause, before the superclass call, so leaving the screen keeps the
            // checkbox value.
            this.saveValues();
            super.onPause();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Accepts every change without checking it.
            return true;
        }



        private void attachClickListeners() {
            // The entries are checked for null because the ones removed in onCreate are no longer
            // found. "fun" is never removed, so it is not checked.
            Preference preference = findPreference("weather");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
            CheckBoxPreference funPref = (CheckBoxPreference)findPreference("fun");
            funPref.setChecked(HostSettings.isFunEnabled());

            preference = findPreference("redeem_code");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }

            preference = findPreference("restore_privileges");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }

            preference = findPreference("send_report");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        private void saveValues() {
            CheckBoxPreference funPref = (CheckBoxPreference)findPreference("fun");
            HostSettings.setFunEnabled(funPref.isChecked());

            // Writes the changed settings out through the shared main-thread Options instance.
            Options.getMainThreadInstance().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            boolean result = true;
            if ("weather".equalsIgnoreCase(key)) {
                Intent intent = new Intent(this.getActivity(), WeatherSettingsActivity.class);
                intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivityForResult(intent, 1);
            } else if ("redeem_code".equalsIgnoreCase(key)) {
                this.getActivity().setResult(3);
                this.getActivity().finish();
            } else if ("restore_privileges".equalsIgnoreCase(key)) {
                this.getActivity().setResult(4);
                this.getActivity().finish();
            } else if ("send_report".equalsIgnoreCase(key)) {
                this.getActivity().setResult(5);
                this.getActivity().finish();
            }
            else {
                // Any other key, such as "fun", is reported as not handled.
                result = false;
            }
            return result;
        }
    }
}

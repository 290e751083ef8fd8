/*
 * Builds the Debug settings screen with two checkboxes, the FPS counter and the debug panel. They
 * are loaded from DebugPrefs on start and saved back on pause.
 */
package yo.host.ui.options;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;

import rs.lib.locale.LocaleManager;

import yo.app.R;
import yo.host.storage.DebugPrefs;
import yo.host.storage.Options;

public class DebugSettingsActivity extends BaseSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DebugSettingsActivity.DebugSettingsFragment()).commit();
        this.setTitle(LocaleManager.translate("Debug"));
    }

    public static class DebugSettingsFragment extends BasePreferenceFragment {
        public DebugSettingsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.debug_settings);
            this.setupPreferences();
        }

        private void setupPreferences() {
        }

        @Override
        public void onStart() {
            super.onStart();
            // Loaded in onStart, so changes made elsewhere appear when the screen returns.
            this.loadDebugValues();
        }

        @Override
        public void onPause() {
            // Saved before the superclass call, so leaving the screen keeps the checkbox states.
            this.saveDebugValues();
            super.onPause();
        }

        private void loadDebugValues() {
            CheckBoxPreference fpsCounter = (CheckBoxPreference)this.findPreference("fps_counter");
            fpsCounter.setChecked(DebugPrefs.isFpsCounter());

            CheckBoxPreference debugPanel = (CheckBoxPreference)this.findPreference("debug_panel");
            debugPanel.setChecked(DebugPrefs.isDebugPanel());
        }

        private void saveDebugValues() {
            CheckBoxPreference fpsCounter = (CheckBoxPreference)this.findPreference("fps_counter");
            DebugPrefs.setFpsCounter(fpsCounter.isChecked());
            CheckBoxPreference debugPanel = (CheckBoxPreference)this.findPreference("debug_panel");
            DebugPrefs.setDebugPanel(debugPanel.isChecked());

            // Writes the changed settings out through the shared main-thread Options instance.
            Options.getMainThreadInstance().apply();
        }

    }
}

/*
 * Daydream settings screen whose activity only hosts DreamSettingsFragment. The fragment gives its
 * preferences translated titles, fills them from DreamPrefs in onStart, writes them back in
 * onPause and then applies the Options. While the screen is shown, the hardware volume keys adjust
 * the music stream. Tapping the "set_as_daydream" entry closes the activity with result code 6 and
 * leaves the next step to the caller.
 */
package yo.daydream;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.locale.LocaleManager;

import yo.app.R;
import yo.host.storage.Options;
import yo.host.ui.options.BasePreferenceFragment;
import yo.host.ui.options.BaseSettingsActivity;
import yo.host.ui.options.SoundPreference;

public class DreamSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DreamSettingsFragment()).commit();
        setTitle(LocaleManager.translate("Daydream"));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored.
    }

    public static class DreamSettingsFragment extends BasePreferenceFragment {
        private boolean inApp = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences come from the XML resource, so the keys looked up below must match it;
            // "full_screen", "night_mode" and "set_as_daydream" are used here without a null
            // check.
            addPreferencesFromResource(R.xml.dream_settings);
            inApp = getActivity().getIntent().getBooleanExtra("inApp", false);
            PreferenceScreen root = (PreferenceScreen)this.findPreference("root");
            this.findPreference("set_as_daydream").setTitle(LocaleManager.translate("Set As Daydream"));
            Preference p = this.findPreference("sound");
            if (p != null) p.setTitle(LocaleManager.translate("Sound"));
            this.findPreference("full_screen").setTitle(LocaleManager.translate("Full Screen"));
            p = this.findPreference("night_mode");
            p.setTitle(LocaleManager.translate("Night mode"));
            p.setSummary(LocaleManager.translate("Very dim display (for dark rooms)"));
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        public void onStart() {
            super.onStart();
            loadPreferences();
        }

        @Override
        public void onPause() {
            savePreferences();
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            PreferenceScreen root = (PreferenceScreen)this.findPreference("root");
            Preference buy = this.findPreference("set_as_daydream");
            // The click listener is set again on each resume, and onPreferenceClick acts only on
            // "set_as_daydream".
            buy.setOnPreferenceClickListener(this);
        }

        private void loadPreferences() {
            PreferenceScreen root = (PreferenceScreen)this.findPreference("root");
            SoundPreference sound = (SoundPreference)this.findPreference("sound");
            // The stored volume is a 0 to 1 fraction and the slider uses whole percent, so 0.35
            // shows as 35; the cast truncates, so 0.357 also shows as 35.
            sound.setVolume((int)(DreamPrefs.getVolume() * 100));
            
            CheckBoxPreference cb = (CheckBoxPreference)this.findPreference("full_screen");
            if (cb != null) cb.setChecked(DreamPrefs.isFullscreen());
            
            cb = (CheckBoxPreference)this.findPreference("night_mode");
            if (cb != null) cb.setChecked(DreamPrefs.isNightMode());
        }

        private void savePreferences() {
            CheckBoxPreference cb = null;
            
            cb = (CheckBoxPreference)this.findPreference("full_screen");
            if (cb != null) DreamPrefs.setFullscreen(cb.isChecked());
            
            cb = (CheckBoxPreference)this.findPreference("night_mode");
            if (cb != null) DreamPrefs.setNightMode(cb.isChecked());
            
            SoundPreference sound = (SoundPreference)this.findPreference("sound");
            // This reverses the load scaling, so a slider value of 35 becomes 0.35; release() runs
            // only after the value has been read.
            DreamPrefs.setVolume(sound.getVolume() / 100f);
            sound.release();
            
			// The setters above only invalidate the Options, so apply() is called once after all
			// three values are written.
			Options options = Options.getMainThreadInstance();
			options.apply();
        }

        @Override
        public boolean onPreferenceClick(android.support.v7.preference.Preference preference) {
            if ("set_as_daydream".equalsIgnoreCase(preference.getKey())) {
            	// The activity closes with result code 6, which is how its caller learns that this
            	// entry was chosen.
            	getActivity().setResult(6);
            	getActivity().finish();
            }
            return true;
        }
    }
}

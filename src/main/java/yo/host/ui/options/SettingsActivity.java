/*
 * Shows the app's top-level settings. onCreate puts a SettingsFragment into the content area. The
 * fragment loads R.xml.settings, translates the titles and registers itself as listener: a change
 * of the units list goes to NumberFormatter and Options, and clicks on four keys open sub-screens.
 * Only the advanced screen is opened for a result; onActivityResult passes its codes 3 to 5 on to
 * this screen's caller and then closes.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.locale.LocaleManager;
import rs.lib.unit.NumberFormatter;

import yo.app.R;
import yo.host.storage.DebugPrefs;
import yo.host.storage.Options;

/**
 * The app's settings: the unit system, and the notification, advanced, about and (in debug mode)
 * debug screens. A result code of the advanced screen (3 redeem code, 4 restore privileges,
 * 5 send report) closes this screen with the same code, for the main screen to act on.
 */
public class SettingsActivity extends BaseSettingsActivity {
    /**
     * Matches the advanced screen's reply; the fragment starts that screen through the activity so
     * that this code arrives unchanged.
     */
    private static final int REQUEST_CODE_ADVANCED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        setTitle(LocaleManager.translate("Options"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only codes 3, 4 and 5 close this screen; for example 4 becomes this screen's own result,
        // while RESULT_OK (-1) or RESULT_CANCELED (0) keep it open.
        if (requestCode == REQUEST_CODE_ADVANCED && resultCode >= 3 && resultCode <= 5) {
            setResult(resultCode);
            finish();
        }
    }

    public static class SettingsFragment extends BasePreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be loaded first; every findPreference call below depends on
            // them.
            addPreferencesFromResource(R.xml.settings);

            ListPreference units = (ListPreference) findPreference("units");
            units.setTitle(LocaleManager.translate("Units"));
            units.setDialogTitle(LocaleManager.translate("Units"));
            // The entry values in the XML are unit system ids. Each visible name is looked up from
            // its id and translated at the same index, so names[i] always labels ids[i].
            CharSequence[] ids = units.getEntryValues();
            CharSequence[] names = new CharSequence[ids.length];
            for (int i = 0; i < ids.length; i++) {
                names[i] = LocaleManager.translate(NumberFormatter.getInstance().getUnitSystem(ids[i].toString()).getName());
            }
            units.setEntries(names);
            // Only the units list uses this change listener, which is why onPreferenceChange can
            // cast any preference to ListPreference.
            units.setOnPreferenceChangeListener(this);

            findPreference("notification").setTitle(LocaleManager.translate("Notification"));
            findPreference("advanced").setTitle(LocaleManager.translate("Advanced"));
            findPreference("about").setTitle(LocaleManager.translate("About"));
            Preference debug = findPreference("debug");
            if (DebugPrefs.isDebugMode()) {
                debug.setTitle(LocaleManager.translate("Debug"));
            } else {
                ((PreferenceScreen) findPreference("root")).removePreference(debug);
            }
            for (String key : new String[]{"notification", "advanced", "about", "debug"}) {
                Preference p = findPreference(key);
                if (p != null) p.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // The unit system may have been changed elsewhere, so it is read on each start.
            ListPreference units = (ListPreference) findPreference("units");
            // setValue must come before setSummary because getEntry reports the entry of the
            // current value.
            units.setValue(NumberFormatter.getInstance().getSelected().getId());
            units.setSummary(units.getEntry());
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference units = (ListPreference) preference;
            // The value is set before the summary so that the summary shows the newly chosen
            // entry.
            units.setValue((String) newValue);
            units.setSummary(units.getEntry());
            // The formatter switches first, then Options is invalidated and applied, so both
            // follow the new unit system.
            NumberFormatter.getInstance().select((String) newValue);
            Options options = Options.getMainThreadInstance();
            options.invalidate();
            options.apply();
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            Class<?> screen;
            if ("notification".equals(key)) {
                screen = NotificationSettingsActivity.class;
            } else if ("advanced".equals(key)) {
                screen = AdvancedActivity.class;
            } else if ("about".equals(key)) {
                screen = AboutActivity.class;
            } else if ("debug".equals(key)) {
                screen = DebugSettingsActivity.class;
            } else {
                // Unknown keys return false, which leaves the click to the default handling.
                return false;
            }
            Intent intent = new Intent(getActivity(), screen);
            if (screen == AdvancedActivity.class) {
                // The activity, not the fragment, starts it, so the result reaches the activity's
                // onActivityResult with the request code unchanged.
                getActivity().startActivityForResult(intent, REQUEST_CODE_ADVANCED);
            } else {
                // The other sub-screens return nothing, so they are started directly from the
                // fragment.
                startActivity(intent);
            }
            return true;
        }
    }
}

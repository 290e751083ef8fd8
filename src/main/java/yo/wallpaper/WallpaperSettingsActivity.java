package yo.wallpaper;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.device.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.util.StringUtils;
import rs.lib.util.UriUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.AppSettings;
import yo.host.storage.Options;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.BasePreferenceFragment;
import yo.host.ui.options.BaseSettingsActivity;
import yo.host.ui.options.SoundPreference;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.LandscapeImportTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.wallpaper.model.settings.InspectorSettings;
import yo.wallpaper.model.settings.WallpaperSettings;

/**
 * Settings screen hosting SettingsFragment. It also receives the landscape organizer result and
 * imports external landscapes before storing their id.
 */
public class WallpaperSettingsActivity extends BaseSettingsActivity {
    private ProgressDialog myProgressDialog;
    private LandscapeImportTask myImportTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        SettingsFragment fragment = new SettingsFragment();
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();
        setTitle(LocaleManager.translate("Wallpaper"));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 1 is the request code openLandscapeOrganizer uses; any other code is ignored.
            case 1:
                onLandscapeOrganizerFinish(resultCode, data);
                break;
        }
    }

    public void onLandscapeOrganizerFinish(int resultCode, Intent data) {
        // A null intent leaves the current selection unchanged.
        if (data == null) {
            Log2.warn("onLandscapeOrganizerFinish(), intent is null, skipped");
            return;
        }
        String id = data.getStringExtra("selectedLandscapeString");

        importLandscape(id);

    }

    private void importLandscape(String id) {
        // URIs outside the app are imported first, behind a progress dialog, and the stored id
        // becomes the imported result URI. App URIs and plain ids are stored directly.
        if (UriUtil.isUri(id) && !UriUtil.isAppUri(id)) {
            myImportTask = new LandscapeImportTask(Uri.parse(id));
            myImportTask.onFinishSignal.add(this.importListener);
            showProgress();
            myImportTask.start();
            return;
        }
        applyLandscape(id);
    }

    private void applyLandscape(String id) {
        // Options are written and applied only when the id really changes, so picking the same
        // landscape again triggers nothing.
        if (!StringUtils.equals(WallpaperSettings.getSelectedLandscapeId(), id)) {
            WallpaperSettings.setSelectedLandscapeId(id);
            Options.getMainThreadInstance().invalidate();
            Options.getMainThreadInstance().apply();
        }
    }

    private void showProgress() {
        // At most one dialog is shown. It cannot be cancelled, so the user waits for the import to
        // end.
        if (myProgressDialog == null) {
            myProgressDialog = new ProgressDialog(this);
            myProgressDialog.setMessage(LocaleManager.translate("Please wait..."));
            myProgressDialog.setCancelable(false);
            myProgressDialog.setIndeterminate(true);
            myProgressDialog.show();
        }
    }

    private void hideProgress() {
        if (myProgressDialog != null) {
            myProgressDialog.cancel();
            myProgressDialog = null;
        }
    }

    /**
     * Unsubscribes itself on the first finish. Hiding the dialog and storing the URI are posted to
     * the Dispatcher handler, not run on the thread that delivered the event.
     */
    final EventListener importListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (myImportTask == null) return;
            myImportTask.onFinishSignal.remove(this);
            final Uri uri = myImportTask.getResultUri();
            Dispatcher.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    if (uri == null) return;
                    applyLandscape(uri.toString());
                }
            });
        }
    };

    /**
     * Fields are filled from settings in onStart and written back in onPause, so changes take
     * effect when the screen is left.
     */
    public static class SettingsFragment extends BasePreferenceFragment {
        private boolean inApp = false;

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.wallpaper_settings);

            Intent intent = getActivity().getIntent();
            // Opened with the "inApp" extra, the screen drops the vote and about entries.
            boolean inApp = intent.getBooleanExtra("inApp", false);
            this.inApp = inApp;

            PreferenceScreen screen = (PreferenceScreen) findPreference("root");


            Preference pref = findPreference("vote");
            pref.setTitle(LocaleManager.translate("Vote!"));
            pref.setSummary(LocaleManager.translate("Vote for YoWindow, thank you") + " :)");
            pref.setOnPreferenceClickListener(this);
            if (inApp) {
                screen.removePreference(pref);
            }

            pref = findPreference("about");
            pref.setTitle(LocaleManager.translate("About"));
            pref.setOnPreferenceClickListener(this);
            if (inApp) {
                screen.removePreference(pref);
            }

            pref = findPreference("landscape");
            pref.setTitle(LocaleManager.translate("Landscape"));
            pref.setOnPreferenceClickListener(this);

            pref = findPreference("enable_animations");
            pref.setTitle(LocaleManager.translate("Enable animations"));
            pref.setSummary(LocaleManager.translate("No animation - almost no battery power consumed."));
            pref.setOnPreferenceClickListener(this);

            pref = findPreference("parallax_effect");
            pref.setTitle(LocaleManager.translate("Parallax effect"));
            pref.setSummary(LocaleManager.translate("An illusion of 3D space when you tilt the device"));

            pref = findPreference("darkGlass");
            pref.setTitle(LocaleManager.translate("Dark glass"));
            pref.setSummary(LocaleManager.translate("App icons are easy to see"));

            pref = findPreference("centered");
            pref.setTitle(LocaleManager.translate("Centered"));

            pref = findPreference("full_screen");
            pref.setTitle(LocaleManager.translate("Full Screen"));
            // The full-screen entry is removed when the device shift is -1. Load and save both
            // check for its absence.
            if (DeviceProfile.getInstance().getShift() == -1) {
                screen.removePreference(pref);
            }

            Preference pref2 = findPreference("sound");
            if (pref2 != null) {
                pref2.setTitle(LocaleManager.translate("Sound"));
            }

            pref = findPreference("show_weather");
            pref.setTitle(LocaleManager.translate("Show weather"));
        }

        @Override
        public void onStart() {
            Log2.log("WallpaperSettingsActivity.onStart()");
            super.onStart();
            loadPreferences();
        }

        @Override
        public void onPause() {
            savePreferences();
            super.onPause();
        }

        private void loadPreferences() {
            PreferenceScreen screen = (PreferenceScreen) findPreference("root");
            CheckBoxPreference checkbox;

            checkbox = (CheckBoxPreference) findPreference("enable_animations");
            checkbox.setChecked(WallpaperSettings.isDynamic());

            Preference pref = findPreference("landscape");
            Host host = Host.getInstance();
            String homeId = host.getAppSettings().getLocationManager().resolveId(Location.ID_HOME);
            LocationInfo info = LocationInfoCollection.geti().get(homeId);
            // Without info for the home location, the landscape summary stays as it is.
            if (info != null) {
                String landscapeId = WallpaperSettings.getSelectedLandscapeId();
                boolean isDefault = false;
                // Summary rules: no selection and a known home landscape "Hills" gives "Hills
                // (Default)". No selection and an unknown landscape gives "Default". An unknown
                // selected id gives an empty summary.
                if (landscapeId == null) {
                    isDefault = true;
                    landscapeId = info.getLandscapeString();
                }

                LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
                String name = "";
                if (landscapeInfo == null) {
                    if (isDefault) {
                        name = "Default";
                    }
                } else {
                    name = LocaleManager.translate(landscapeInfo.getName());
                    if (isDefault) {
                        name += " (" + LocaleManager.translate("Default") + ")";
                    }
                }

                pref.setSummary(name);
            }

            checkbox = (CheckBoxPreference) findPreference("parallax_effect");
            checkbox.setChecked(WallpaperSettings.isParallaxEnabled());

            checkbox = (CheckBoxPreference) findPreference("darkGlass");
            checkbox.setChecked(WallpaperSettings.isDarkGlass());

            checkbox = (CheckBoxPreference) findPreference("centered");
            checkbox.setChecked(WallpaperSettings.isCentered());

            // Inverted mapping: checked means shift disabled. savePreferences stores the negation
            // back.
            checkbox = (CheckBoxPreference) findPreference("full_screen");
            if (checkbox != null) {
                checkbox.setChecked(!WallpaperSettings.isShiftEnabled());
            }

            SoundPreference soundPref = (SoundPreference) findPreference("sound");
            // Stored volume is scaled by 100 for the control, so 0.35 shows as 35. savePreferences
            // divides by 100f to store it again.
            int soundVolume = (int) (WallpaperSettings.getSoundVolume() * 100);
            soundPref.setVolume(soundVolume);

            checkbox = (CheckBoxPreference) findPreference("show_weather");
            checkbox.setChecked(InspectorSettings.isVisible());
        }

        private void savePreferences() {
            CheckBoxPreference checkbox;


            checkbox = (CheckBoxPreference) findPreference("enable_animations");
            WallpaperSettings.setDynamic(checkbox.isChecked());

            checkbox = (CheckBoxPreference) findPreference("parallax_effect");
            WallpaperSettings.setParallaxEnabled(checkbox.isChecked());

            checkbox = (CheckBoxPreference) findPreference("darkGlass");
            WallpaperSettings.setDarkGlass(checkbox.isChecked());

            checkbox = (CheckBoxPreference) findPreference("centered");
            WallpaperSettings.setCentered(checkbox.isChecked());

            checkbox = (CheckBoxPreference) findPreference("full_screen");
            if (checkbox != null) {
                WallpaperSettings.setShiftEnabled(!checkbox.isChecked());
            }

            checkbox = (CheckBoxPreference) findPreference("show_weather");
            InspectorSettings.setVisible(checkbox.isChecked());


            SoundPreference soundPref = (SoundPreference) findPreference("sound");
            WallpaperSettings.setSoundVolume(soundPref.getVolume() / 100f);
            soundPref.release();
            // One apply commits all the setters above together.
            Options.getMainThreadInstance().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // Opens the vote URL, then falls back to the store page. If neither can be opened, the
            // error is only logged.
            if ("vote".equalsIgnoreCase(key)) {
                String url = AppSettings.getVoteUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // try open google play market
                    intent = new Intent(Intent.ACTION_VIEW);
                    String marketUrl = "https://play.google.com/store/apps/details?id=yo.app";
                    intent.setData(Uri.parse(marketUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                        Log2.error(e);
                    }
                }
                return true;
            } else if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                // CLEAR_TOP reuses an About activity already in the task and clears the activities
                // above it.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            } else if ("landscape".equalsIgnoreCase(key)) {
                openLandscapeOrganizer();
                return true;
            }
            return false;
        }

        /**
         * Passes the landscape ids and the resolved home id. The result comes back through the
         * activity's onActivityResult with code 1, because the activity, not the fragment, starts
         * it.
         */
        private void openLandscapeOrganizer() {
            Intent intent = new Intent();
            Host host = Host.getInstance();
            intent.putStringArrayListExtra("ids", host.getAppSettings().getFavoriteLandscapes().getIds());
            intent.putExtra("resolvedLocationId", host.getAppSettings().getLocationManager().resolveId(Location.ID_HOME));
            intent.putExtra("openEnabled", true);
            intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
            getActivity().startActivityForResult(intent, 1);
        }
    }
}

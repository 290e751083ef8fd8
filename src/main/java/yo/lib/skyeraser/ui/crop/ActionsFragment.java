/*
 * Shows a toolbar screen titled "Edit Landscape" whose body is a preference list of four editing
 * actions: erase, horizon level, pan and crop, and properties. The outer fragment inflates its
 * layout and then, in onViewCreated, builds the nested ActionsPreferenceFragment, hands it the
 * PhotoEditor session and places it in preference_container. A click on a preference is routed by
 * its key to an EraserScreens call. Erase, horizon and crop first check a flag on the session's
 * photo data and show a "Not enough memory" dialog when it is false.
 */
package yo.lib.skyeraser.ui.crop;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.LocaleManager;

import yo.lib.R;
import yo.lib.skyeraser.callbacks.PhotoEditor;
import yo.lib.skyeraser.ui.screens.EraserScreens;

public class ActionsFragment extends BaseEditFragment {
    public static class ActionsPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Assigned by the outer fragment right after construction and before the transaction
         * commits; the open methods read it without a null check.
         */
        public PhotoEditor session;
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences must be loaded before the findPreference calls below, which look
            // each one up by key.
            addPreferencesFromResource(R.xml.landscape_actions);
            findPreference("key_erase").setTitle(LocaleManager.translate("Erase the sky"));
            findPreference("key_horizon").setTitle(LocaleManager.translate("Horizon Level"));
            findPreference("key_crop").setTitle(LocaleManager.translate("Pan and Crop"));
            findPreference("key_props").setTitle(LocaleManager.translate("Properties"));
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            String key = preference.getKey();
            // Keys match those loaded from landscape_actions; an unknown key does nothing, and the
            // superclass result is returned in every case.
            switch (key) {
                case "key_erase":
                    openErase();
                    break;
                case "key_horizon":
                    openHorizon();
                    break;
                case "key_crop":
                    openCrop();
                    break;
                case "key_props":
                    EraserScreens.showProperties(manager, true, false);
                    break;
            }
            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Each open method checks a different photo data flag: crop uses getVisible, horizon uses
         * getEnabled and erase uses getNewPhoto.
         */
        private void openCrop() {
            if (!this.session.getPhotoData().getVisible()) {
                showMemoryError();
            } else {
                EraserScreens.showCrop(getActivity().getSupportFragmentManager(), false, true, true);
            }
        }

        private void openHorizon() {
            if (!this.session.getPhotoData().getEnabled()) {
                showMemoryError();
            } else {
                EraserScreens.showHorizon(getActivity().getSupportFragmentManager(), true);
            }
        }

        private void openErase() {
            if (!this.session.getPhotoData().getNewPhoto()) {
                showMemoryError();
            } else {
                EraserScreens.showErase(getActivity().getSupportFragmentManager(), true, false, false);
            }
        }

        private void showMemoryError() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(LocaleManager.translate("Not enough memory.") + "\n" + LocaleManager.translate("Editing is not available."));
            // Not cancelable, so the user has to press OK, and the empty listener leaves only the
            // dialog's default dismissal.
            dialog.setCancelable(false);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            dialog.show();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true after asking the navigator to go back.
        getNavigator().back();
        return true;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so no layout params from a container are applied.
        return inflater.inflate(R.layout.select_landscape_actions_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionsPreferenceFragment fragment = new ActionsPreferenceFragment();
        fragment.session = getPhotoEditor();
        // The activity's fragment manager is used, not a child manager, to place the nested
        // fragment.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.preference_container, fragment).commit();
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Edit Landscape");
    }
}

/*
 * Each public method builds a fragment and passes it to show, which swaps it into the single
 * container and records the change on the back stack. Several entry points open the same screen.
 * The actions and crop screens each have two, and the erase and properties screens three each.
 * Both horizon entries open the preview screen in horizon mode through previewFragment.
 */
package yo.lib.skyeraser.ui.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import yo.lib.R;
import yo.lib.skyeraser.ui.crop.ActionsFragment;
import yo.lib.skyeraser.ui.crop.CropFragment;
import yo.lib.skyeraser.ui.crop.PreviewFragment;
import yo.lib.skyeraser.ui.crop.PropertiesFragment;
import yo.lib.skyeraser.ui.tools.EraseFragment;

/**
 * Opens the editor's screens. Every screen goes on the back stack, so back returns to the screen
 * before it and leaving the first one ends the editor. The first flag animates the change; the
 * other flags the callers pass change nothing here.
 */
public class EraserScreens {
    /**
     * Stored under preview_mode in the preview fragment's arguments.
     */
    private static final int MODE_HORIZON = 2;

    public static void showSelectAction(FragmentManager fm, boolean animate, boolean first) {
        show(fm, new ActionsFragment(), animate);
    }

    public static void showSavedLandscape(FragmentManager fm, boolean animate, boolean first, boolean unused) {
        show(fm, new ActionsFragment(), animate);
    }

    public static void showSkyEraser(FragmentManager fm, boolean animate, boolean first, boolean unused) {
        show(fm, new EraseFragment(), animate);
    }

    public static void showErase(FragmentManager fm, boolean animate, boolean first, boolean unused) {
        show(fm, new EraseFragment(), animate);
    }

    public static void showNewPhotoEditor(FragmentManager fm, boolean animate, boolean first) {
        show(fm, new EraseFragment(), animate);
    }

    public static void showHorizon(FragmentManager fm, boolean animate) {
        show(fm, previewFragment(MODE_HORIZON), animate);
    }

    /**
     * Photos that keep their sky only get the horizon level set.
     */
    public static void showLandscapeSetup(FragmentManager fm, boolean animate, boolean first, boolean unused, boolean unused2) {
        show(fm, previewFragment(MODE_HORIZON), animate);
    }

    public static void showCrop(FragmentManager fm, boolean animate, boolean first, boolean unused) {
        show(fm, new CropFragment(), animate);
    }

    /**
     * Step 2, after the horizon.
     */
    public static void showObjectEraser(FragmentManager fm, boolean animate) {
        show(fm, new CropFragment(), animate);
    }

    public static void showProperties(FragmentManager fm, boolean animate, boolean first) {
        show(fm, new PropertiesFragment(), animate);
    }

    /**
     * Step 1, after the crop.
     */
    public static void showSkyReplacement(FragmentManager fm, boolean animate) {
        show(fm, new PropertiesFragment(), animate);
    }

    public static void showSaveScreen(FragmentManager fm, boolean animate) {
        show(fm, new PropertiesFragment(), animate);
    }

    /**
     * Arguments set through setArguments are kept by the fragment manager, so the mode survives
     * the fragment being recreated.
     */
    private static Fragment previewFragment(int mode) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putInt("preview_mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    private static void show(FragmentManager fm, Fragment fragment, boolean animate) {
        FragmentTransaction transaction = fm.beginTransaction();
        // The fade is set on this transaction only; without animate the swap is immediate.
        if (animate) transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace removes whatever fragment the container holds, so one screen shows at a time.
        transaction.replace(R.id.fragment_container, fragment);
        // Recording the transaction lets back undo the replace; the tag is the class simple name,
        // so a screen opened twice gets the same tag.
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        // commit runs later on the main thread; committing after the activity has saved its state
        // throws IllegalStateException.
        transaction.commit();
    }
}

package yo.lib.skyeraser.ui.crop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import yo.lib.R;
import yo.lib.skyeraser.callbacks.PhotoEditor;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.util.Logger;

/**
 * One screen of the sky eraser. The host activity is the PhotoEditor, BackPressHandler,
 * PhotoDataProvider and FlagStore. Once the view exists the screen gets the photo: bound at once
 * when its bitmaps are loaded, otherwise after the activity has loaded them.
 */
public abstract class BaseEditFragment extends Fragment {
    private static final String TAG = "BaseEditFragment";

    private boolean modified;
    private boolean saved;
    private boolean photoBound;
    private View hintView;
    private final Navigator navigator = new Navigator();

    private final PhotoEditor.MaskCallback maskCallback = new PhotoEditor.MaskCallback() {
        @Override
        public void onMaskReady(PhotoData data) {
            // The load may end after the screen has gone.
            if (getActivity() == null || getView() == null) return;
            photoBound = true;
            bindPhotoData(getPhotoData());
        }
    };

    /**
     * Moves between the editor's screens through the activity.
     */
    public class Navigator {
        public void back() {
            getBackPressHandler().onCancel(0);
        }

        /**
         * Accepts this screen with a step code; the activity opens the screen that follows it.
         */
        public void goTo(int step) {
            getBackPressHandler().onAccept(step);
        }

        public void close() {
            getBackPressHandler().onCancel(0);
        }

        public void closeWithResult(int result) {
            getBackPressHandler().onCancel(result);
        }
    }

    public static class Settings {
        public boolean analyticsEnabled;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (hasToolbar()) {
                actionBar.show();
                actionBar.setTitle(getTitle());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the subclass has found its views, each time the view is created.
        PhotoData photoData = getPhotoData();
        if (photoData == null) return;
        if (hasContent()) {
            photoBound = true;
            bindPhotoData(photoData);
        } else {
            getPhotoEditor().requestMask(0, false, maskCallback);
        }
    }

    @Override
    public void onDestroyView() {
        photoBound = false;
        releaseBitmaps();
        super.onDestroyView();
    }

    /**
     * Back from the activity: true when the screen consumed it.
     */
    public boolean handleBackPress() {
        return onBackPressed();
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && isFullScreen() && getActivity() != null) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Leaves the screen after its work is done; subclasses navigate, then call this.
     */
    protected void goBack() {
        Logger.log(TAG, "goBack: %s", getClass().getSimpleName());
    }

    public boolean hasChanges() {
        return modified || saved;
    }

    protected boolean hasContent() {
        PhotoData photoData = getPhotoData();
        return photoData != null && !photoData.isBitmapMissing();
    }

    protected boolean hasPhoto() {
        PhotoData photoData = getPhotoData();
        return photoData != null && photoData.photoBitmap != null && !photoData.photoBitmap.isRecycled();
    }

    public void bindPhotoData(PhotoData photoData) {
    }

    public void reset() {
    }

    public void releaseBitmaps() {
    }

    protected boolean hasToolbar() {
        return true;
    }

    protected String getTitle() {
        return "";
    }

    protected boolean isFullScreen() {
        return true;
    }

    /**
     * Saves the landscape; then finishes the editor when finish is set, otherwise leaves the
     * screen through goBack.
     */
    protected void proceed(boolean finish) {
        runSave(true, finish);
    }

    /**
     * Saves the landscape file and leaves the screen through goBack when it is written.
     */
    protected void save(boolean showProgress) {
        runSave(showProgress, false);
    }

    private void runSave(final boolean showProgress, final boolean finish) {
        final View progress = getActivity().findViewById(R.id.progress_container);
        if (showProgress && progress != null) progress.setVisibility(View.VISIBLE);
        getPhotoEditor().saveLandscape(new PhotoIO.Callback() {
            @Override
            public void onComplete() {
                if (progress != null) progress.setVisibility(View.GONE);
                if (getActivity() == null) return;
                PhotoData photoData = getPhotoData();
                // The task has shown the error; the user stays on the screen.
                if (photoData == null || TextUtils.isEmpty(photoData.landscapeInfo.getUrl())) return;
                saved = true;
                getFlagStore().setFlag("param_landscape_updated", true);
                if (finish) {
                    getBackPressHandler().onEditingFinished();
                } else {
                    goBack();
                }
            }
        });
    }

    /**
     * SaveLandscapeTask needs the photo: from its source uri or from the landscape file.
     */
    protected boolean canSave() {
        PhotoData photoData = getPhotoData();
        return photoData != null && (photoData.hasSourceUri() || !TextUtils.isEmpty(photoData.landscapeInfo.getUrl()));
    }

    protected boolean isLastStep() {
        return !getPhotoData().hasSourceUri();
    }

    /**
     * Not yet written to a landscape file.
     */
    protected boolean isNewLandscape() {
        return TextUtils.isEmpty(getPhotoData().landscapeInfo.getUrl());
    }

    protected boolean isPhotoReady() {
        return photoBound && hasPhoto();
    }

    /**
     * Marks the screen's edits final: a landscape file being edited is saved, then the screen is
     * left; a photo on its way to a new landscape just leaves the screen.
     */
    protected void setModified(boolean value) {
        modified = value;
        if (!value) return;
        if (canSave() && !getPhotoData().hasSourceUri()) {
            save(true);
        } else {
            goBack();
        }
    }

    protected boolean isModified() {
        return modified;
    }

    protected void onContentChanged() {
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    protected boolean canEditHorizon() {
        PhotoData photoData = getPhotoData();
        return photoData != null && photoData.getEnabled();
    }

    /**
     * Reloads the photo turned by angle degrees (its orientation is already changed), with the
     * mask turned the same way, and binds it again.
     */
    protected void applyRotation(int angle) {
        reset();
        releaseBitmaps();
        photoBound = false;
        getPhotoEditor().requestMask(angle, false, maskCallback);
    }

    protected PhotoEditor getPhotoEditor() {
        return (PhotoEditor) getActivity();
    }

    protected PhotoData getPhotoData() {
        return getActivity() == null ? null : getPhotoEditor().getPhotoData();
    }

    /**
     * The extras of the intent that opened the editor, never null.
     */
    protected Bundle getExtras() {
        Bundle extras = getActivity().getIntent().getExtras();
        return extras != null ? extras : new Bundle();
    }

    /**
     * Shows text in container, replacing the hint shown before.
     */
    protected void showHint(ViewGroup container, String text) {
        if (container == null) return;
        hideHint();
        TextView hint = new TextView(container.getContext());
        hint.setText(text);
        container.addView(hint);
        container.setVisibility(View.VISIBLE);
        hintView = hint;
    }

    protected void hideHint() {
        if (hintView == null) return;
        ViewGroup parent = (ViewGroup) hintView.getParent();
        if (parent != null) {
            parent.removeView(hintView);
            parent.setVisibility(View.GONE);
        }
        hintView = null;
    }

    /**
     * Shows the activity's progress over the screen until releaseLayoutSplash.
     */
    protected void holdLayoutSplash() {
        View progress = getActivity().findViewById(R.id.progress_container);
        if (progress != null) progress.setVisibility(View.VISIBLE);
    }

    protected void releaseLayoutSplash() {
        if (getActivity() == null) return;
        View progress = getActivity().findViewById(R.id.progress_container);
        if (progress != null) progress.setVisibility(View.GONE);
    }

    protected PhotoDataProvider getLoaderArgs() {
        return (PhotoDataProvider) getActivity();
    }

    /**
     * A loader of this screen is about to work on the photo data: the screen waits under the
     * progress.
     */
    protected void prepareLoader() {
        holdLayoutSplash();
    }

    protected Settings getSettings() {
        Settings settings = new Settings();
        // Analytics events are sent for editors opened in discovery mode.
        settings.analyticsEnabled = getFlagStore().getFlag("discovery", false);
        return settings;
    }

    protected Navigator getNavigator() {
        return navigator;
    }

    private BackPressHandler getBackPressHandler() {
        return (BackPressHandler) getActivity();
    }

    private FlagStore getFlagStore() {
        return (FlagStore) getActivity();
    }
}

/*
 * Lets the user pan, zoom and rotate a photo in a CropImageView and saves the chosen framing into
 * the photo's LandscapeInfo, with one slot for portrait and one for landscape. bindPhotoData
 * snapshots both slots, sets up the buttons and menu depending on whether the photo has a source
 * URI, then posts the bitmap to the crop view. storeOrientationParams reads the pivot and
 * undisclosed size back from the view into the slot for the current orientation. It runs before
 * moving forward, accepting, exiting, stopping and switching orientation. hasChanges compares the
 * slots with the snapshot to decide whether the photo is marked modified.
 */
package yo.lib.skyeraser.ui.crop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.MenuRes;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.Dispatcher;
import rs.lib.geom.Point;
import rs.lib.geom.Size;
import rs.lib.locale.LocaleManager;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.editor.CropImageView;
import yo.lib.skyeraser.ui.rotation.RotationHelper;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Page for panning and cropping the photo
 */
public class CropFragment extends BaseEditFragment implements View.OnClickListener, CropImageView.CropEventListener {

    private static final String LOG_TAG = "CropFragment";
    /**
     * Static, so it is shared by every instance of this fragment; onStop clears it, so the hint
     * appears again the next time photo data is bound.
     */
    private static boolean hintShown = false;
    private CropImageView cropView;
    private View guideSection;
    private View rotateLeftButton;
    private View rotateRightButton;
    private Button nextButton;
    private Handler handler;

    /**
     * Device orientation
     */
    private int orientation;


    /**
     * Stays -1 until bindPhotoData picks the forward or accept menu, so onCreateOptionsMenu
     * inflates nothing before the photo is bound.
     */
    @MenuRes
    private int optionsMenuRes = -1;

    /**
     * Counts every rotate click, including clicks refused for lack of memory, and is sent as an
     * analytics label in onDestroyView.
     */
    private int rotationCount = 0;
    private ViewGroup previewContainer;
    /**
     * Copies of both orientation slots taken at bind time; while it is null, hasChanges reports
     * false.
     */
    private OrientationSnapshot initialState;
    /**
     * Set only by acceptCrop; goBack then closes without the result code 1.
     */
    private boolean accepted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is requested here, but the menu resource is only chosen later in
        // bindPhotoData.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getSettings().analyticsEnabled) {
            Dispatcher.getInstance().analytics.logEvent("dse_crop", new Bundle());
        }

        Tracker t = Dispatcher.getInstance().tracker;
        t.setScreenName("SeCrop");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    /**
     * Keeps the field and the crop view in step; storeOrientationParams and
     * getLandscapeOrientationInfo pick their slot from this field, so it must not change before
     * the old orientation's params are stored.
     */
    private void setOrientation(int i) {
        Logger.log(LOG_TAG, "setCurrentOrientation: orientation=%d", i);
        orientation = i;
        cropView.setCurrentOrientation(orientation);
    }

    /**
     * When super does not consume the event, a camera photo that has a source URI gets the discard
     * dialog and back is consumed; otherwise the result of confirmExit is returned, which is true
     * only when there are changes to keep.
     */
    @Override
    public boolean onBackPressed() {
        if (!super.onBackPressed()) {
            if (getPhotoData().hasSourceUri() && getExtras().getBoolean("extra_is_camera_photo", false)) {
                showDiscardDialog();
            } else {
                return confirmExit();
            }
        }
        return true;
    }


    private void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocaleManager.translate("Warning"));
        builder.setMessage(LocaleManager.translate("Your changes will be lost"));
        // confirmExit stores the current framing first; only when nothing differs from the
        // snapshot does OK close with result 1, otherwise it just marks the photo modified.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!confirmExit()) {
                    getNavigator().closeWithResult(1);
                }
            }
        });
        builder.setNegativeButton(LocaleManager.translate("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Logs a back event, then returns true only if the photo is ready and the stored slots differ
     * from the snapshot, marking the photo modified in that case.
     */
    private boolean confirmExit() {
        Dispatcher.getInstance().tracker.send(new HitBuilders.EventBuilder()
                .setCategory("sky_eraser")
                .setAction("crop_fragment_result")
                .setLabel("back")
                .build());

        if(isPhotoReady()) {
            storeOrientationParams();

            if(hasChanges()) {
                setModified(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasChanges() {
        // A slot counts as changed when one side is null and the other is not, or when equals
        // fails; for example, a portrait slot that was null at bind time and is set after a
        // rotation gives true.
        return initialState != null && !initialState.matches(getPhotoData().landscapeInfo);
    }


    @Override
    protected void goBack() {
        // A modified or accepted crop closes normally; otherwise the navigator gets result code 1.
        if(isModified() || accepted) {
            getNavigator().close();
        }
        else {
            getNavigator().closeWithResult(1);
        }
        super.goBack();
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Pan and Crop");
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (optionsMenuRes > 0)
            inflater.inflate(optionsMenuRes, menu);
    }

    @Override
    public void onStop() {
        super.onStop();
        PhotoData data = getPhotoData();
        // Only photos without a source URI (editing an existing photo) save their framing on stop.
        if(data != null && !data.hasSourceUri()) {
            storeOrientationParams(); // save before leaving from edit
        }
        hintShown = false;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean pressed = false;
        if (item.getItemId() == R.id.forward) {
            goForward();
            pressed = true;
        } else if(item.getItemId() == R.id.accept) {
            storeOrientationParams();
            acceptCrop();
            pressed = true;
        }
        // Both the forward and the accept item send the same forward_button label; unhandled items
        // send nothing and return false.
        if(pressed) {
            Dispatcher.getInstance().tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("sky_eraser")
                    .setAction("crop_fragment_result")
                    .setLabel("forward_button")
                    .build());
        }

        return pressed;
    }

    /**
     * Stores the current framing and marks the photo modified; accepted then makes goBack close
     * without result code 1.
     */
    private void acceptCrop() {
        storeOrientationParams(); // save settings
        setModified(true);
        accepted = true;
    }




    private void goForward() {
        storeOrientationParams();
        getNavigator().goTo(1);
    }

    /**
     * Direction 0 rotates by -90 and direction 1 by 90; any other value still resets the framing
     * and applies an angle of 0. The memory check comes first because rotating may hold both the
     * original and the rotated bitmap.
     */
    private void rotatePhoto(final int direction) {
        rotationCount += 1;
        boolean notEnoughMemory = !PhotoIO.isEnoughMemoryForRotation(getPhotoData());
        /**
         * In theory this code may load both not rotated and rotated versions of sourceBitmap
         * into the memory, so we should take it into account, before doing rotation
         */
        if (!notEnoughMemory) {
            int angle = 0;
            if (direction == 0) {
                angle = -90;
                RotationHelper.rotateLeft(getPhotoEditor());
            } else if (direction == 1) {
                angle = 90;
                RotationHelper.rotateRight(getPhotoEditor());
            }
            // Clears the stored display params and the view's applied orientation info before the
            // new angle is applied, so the rotated photo does not reuse the previous pan and crop.
            resetPivotAndScale();
            applyRotation(angle);
        }
        if (notEnoughMemory) {
            //display a toast
            Toast.makeText(getActivity(), LocaleManager.translate("No enough memory for performing operation"), Toast.LENGTH_SHORT).show();
        }

    }

    private void storeOrientationParams() {
        Logger.log(LOG_TAG, "storeOrientationParams: orientation=%d", orientation);

        // Before the crop view finishes setup it has no pivot or size to read, so nothing is
        // written and the existing slots are kept.
        boolean setupFinished = cropView.isReady();
        if (!setupFinished) {
            Logger.log(LOG_TAG, "storeOrientationParams: setupFinished", setupFinished);
            return; // we can't restore empty orientation info
        }

        // Builds a new OrientationInfo on each call and replaces the slot with it, so a change is
        // detected by equals against the snapshot copies.
        LandscapeInfo landInfo = getPhotoEditor().getPhotoData().landscapeInfo;
        PointF pivot = cropView.getPhotoPivot();
        Size undisclosedSize = cropView.getUndisclosedSize();

        LandscapeInfo.OrientationInfo orientationInfo = new LandscapeInfo.OrientationInfo();
        orientationInfo.setPivot(new Point(pivot.x, pivot.y));
        orientationInfo.setUndisclosedSize(undisclosedSize);

        // Orientations other than landscape or portrait store nothing.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                landInfo.setLandscapeInfo(orientationInfo);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                landInfo.setPortraitInfo(orientationInfo);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // bindPhotoData and reset check cropView for null, so they do nothing to the view once it
        // is destroyed.
        cropView = null;
        Dispatcher.getInstance().tracker.send(new HitBuilders.EventBuilder()
                .setCategory("sky_eraser")
                .setAction("crop_page_rotated_count")
                .setLabel(rotationCount + "")
                .build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cut_frame_fragment, container, false);
        cropView = (CropImageView) v.findViewById(R.id.editor_view);
        handler = new Handler();
        // cropView must be assigned on the line above first, because setOrientation passes the
        // value on to it.
        setOrientation(getResources().getConfiguration().orientation);

        previewContainer = (ViewGroup) v.findViewById(R.id.preview_container);

        cropView.setCropEventListener(this);
        guideSection = v.findViewById(R.id.guide_section);
        rotateLeftButton = v.findViewById(R.id.rotate_left);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton = v.findViewById(R.id.rotate_right);
        rotateRightButton.setOnClickListener(this);

        // bindPhotoData uses nextButton and the rotate buttons without null checks, so this view
        // must be created before photo data is bound.
        nextButton = (Button) v.findViewById(R.id.button);
        nextButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onCropCommitted() {
        onContentChanged();
    }

    @Override
    public void onCropChanged() {

    }

    private void resetPivotAndScale() {
        Logger.log(LOG_TAG, "resetPivotAndScale");

        LandscapeInfo info = getPhotoData().landscapeInfo;
        info.resetDisplayModeParams();
        cropView.setLandscapeOrientationInfo(null); // reset landscape info display
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rotate_left) {
            rotatePhoto(0);
        } else if (view.getId() == R.id.rotate_right) {
            rotatePhoto(1);
        } else if (view.getId() == R.id.button) {
            Dispatcher.getInstance().tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("sky_eraser")
                    .setAction("crop_fragment_result")
                    .setLabel("button")
                    .build());
            PhotoData data = getPhotoData();
            if(data != null) {
                if (data.hasSourceUri())
                    goForward();
                else
                    acceptCrop();
            }
        }
    }

    /**
     * Portrait reads the portrait slot, and any other orientation reads the landscape slot; it
     * returns null when no photo data is bound or the slot is empty.
     */
    private LandscapeInfo.OrientationInfo getLandscapeOrientationInfo() {
        LandscapeInfo.OrientationInfo orientationInfo;
        if (getPhotoData() == null) {
            Logger.log(LOG_TAG, "getLandscapeOrientationInfo: NO photo data available yet!");
            orientationInfo = null;
        } else {
            LandscapeInfo info = getPhotoData().landscapeInfo;
            orientationInfo = orientation == Configuration.ORIENTATION_PORTRAIT ? info.getPortraitInfo() : info.getLandscapeInfo();
        }
        return orientationInfo;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log(LOG_TAG, "onConfigurationChanged: orientation=%d", newConfig.orientation);
        // Order matters: the framing is stored under the old orientation, then the field switches,
        // then the new orientation's slot is applied to the view.
        storeOrientationParams(); // orientation had to be changed, store params for photo redraw
        setOrientation(newConfig.orientation);
        applyLandscapeOrientationInfo();
    }

    private void applyLandscapeOrientationInfo() {
        Logger.log(LOG_TAG, "applyLandscapeOrientationInfo");
        LandscapeInfo.OrientationInfo orientationInfo = getLandscapeOrientationInfo();
        if (orientationInfo == null) {
            Logger.log(LOG_TAG, "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
        } else {
            cropView.setLandscapeOrientationInfo(orientationInfo);
        }
    }

    @Override
    public void bindPhotoData(final PhotoData photoData) {
        if (photoData != null) {

            // Both slots are snapshotted through copy(), and an empty slot stays null, so
            // OrientationSnapshot can compare null against null.
            LandscapeInfo.OrientationInfo portraitInfo = photoData.landscapeInfo.getPortraitInfo() == null ? null : photoData.landscapeInfo.getPortraitInfo().copy();
            LandscapeInfo.OrientationInfo landscapeInfo = photoData.landscapeInfo.getLandscapeInfo() == null ? null : photoData.landscapeInfo.getLandscapeInfo().copy();

            initialState = new OrientationSnapshot(portraitInfo, landscapeInfo);
            nextButton.setVisibility(View.VISIBLE);

            // A photo with a source URI gets the forward menu, visible rotate buttons and a Next
            // label; otherwise it gets the accept menu and the finish label, and the rotate
            // buttons' visibility is left as it is.
            if(photoData.hasSourceUri()) {
                optionsMenuRes = R.menu.sky_eraser_forward;
                rotateRightButton.setVisibility(View.VISIBLE);
                rotateLeftButton.setVisibility(View.VISIBLE);
                nextButton.setText(LocaleManager.translate("Next"));

            } else {
                optionsMenuRes = R.menu.sky_eraser_accept;

                nextButton.setText(LocaleManager.getFinishLabel());
            }

            // Makes onCreateOptionsMenu run again so the menu chosen above is inflated.
            getActivity().invalidateOptionsMenu();

            if (cropView != null) {
                // Posted to the view's queue so setup runs after this method returns; the saved
                // framing and sample size are handed over before setup receives the bitmap.
                cropView.post(new Runnable() {
                    @Override
                    public void run() {
                        applyLandscapeOrientationInfo();
                        cropView.setRealPhotoSampleSize(photoData.sampleSize);
                        cropView.setup(photoData.photoBitmap, orientation);
                        showHintOnce();
                    }
                });
            }
            super.bindPhotoData(photoData);
        }


    }

    /**
     * Shows the guide text at most once until onStop clears the static flag.
     */
    private void showHintOnce() {
        if (!hintShown) {
            showHint((ViewGroup) guideSection, LocaleManager.translate("Arrange the landscape on the screen") + "\n" + LocaleManager.translate("Zoom with your fingers"));
            hintShown = true;
        }
    }

    @Override
    public void reset() {
        if(cropView != null) {
            cropView.reset();
        }
    }

    /**
     * Holds the portrait and landscape slots as they were when the photo was bound; matches
     * compares them slot by slot with the live LandscapeInfo.
     */
    private class OrientationSnapshot {
        public OrientationSnapshot(LandscapeInfo.OrientationInfo portraitOrientationInfo, LandscapeInfo.OrientationInfo landscapeOrientationInfo) {
            portraitInfo = portraitOrientationInfo;
            landscapeInfo = landscapeOrientationInfo;
        }

        private LandscapeInfo.OrientationInfo portraitInfo;
        private LandscapeInfo.OrientationInfo landscapeInfo;

        public boolean matches(LandscapeInfo info) {
            LandscapeInfo.OrientationInfo pi = info.getPortraitInfo();
            LandscapeInfo.OrientationInfo li = info.getLandscapeInfo();

            return sameInfo(pi, portraitInfo) && sameInfo(li, landscapeInfo);
        }

        private boolean sameInfo(LandscapeInfo.OrientationInfo current, LandscapeInfo.OrientationInfo initial) {
            // Two nulls match; a null and a non-null never match; otherwise the current info's
            // equals decides.
            return current == null ? initial == null : current.equals(initial);
        }
    }
}

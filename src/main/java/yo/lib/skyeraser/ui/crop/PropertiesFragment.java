/*
 * Lets the user edit a landscape's name, description, photo source and publish permission, then
 * save or move on. onViewCreated logs analytics, wires the views and fills the text fields from
 * the editor's landscape info. bindPhotoData later draws a thumbnail, picks the options menu
 * (forward when there is a source URI, accept otherwise), enables the fields only for unmodified
 * photo data and hooks up the activity's button. Saving goes through saveFields, which copies
 * field text into the landscape info. goBack and onBackPressed combine pendingSave, canSave and
 * isNewLandscape to choose where navigation goes.
 */
package yo.lib.skyeraser.ui.crop;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.Dispatcher;
import rs.lib.locale.LocaleManager;

import yo.lib.R;
import yo.lib.skyeraser.colorkill.PreviewRenderer;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.EditTextHelper;
import yo.lib.stage.landscape.LandscapeInfo;

public class PropertiesFragment extends BaseEditFragment implements View.OnClickListener {

    private TextView landscapeName;
    private TextView description;
    private ImageView thumbPreview;
    private Button submitButton;
    private View thumbPlaceholder;
    private TextView source;
    private SwitchCompat legalNoteSwitch;
    /**
     * Stays -1 until updateMenuResource runs from bindPhotoData, and onCreateOptionsMenu inflates
     * nothing while it is not positive.
     */
    @MenuRes
    private int menuResId = -1;
    /**
     * Only ever set to true in this class: by markIfChanged for an existing landscape whose field
     * differs, or on the back-press path for a new landscape.
     */
    private boolean pendingSave;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getSettings().analyticsEnabled) {
            Dispatcher.getInstance().firebaseAnalytics.logEvent("dse_properties", new Bundle());
        }

        Tracker tracker = Dispatcher.getInstance().tracker;
        tracker.setScreenName("SeProperties");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        thumbPreview = (ImageView) view.findViewById(R.id.thumb_preview);

        thumbPlaceholder = view.findViewById(R.id.thumb_preview_placeholder);

        landscapeName = (TextView) view.findViewById(R.id.landscape_name);
        landscapeName.setHint(LocaleManager.translate("Landscape name"));

        source = (TextView) view.findViewById(R.id.source);
        source.setHint(LocaleManager.translate("Photo source"));

        description = (TextView) view.findViewById(R.id.description);
        description.setHint(LocaleManager.translate("Description"));

        legalNoteSwitch = (SwitchCompat) view.findViewById(R.id.landscape_legal_note_switch);
        legalNoteSwitch.setText(LocaleManager.translate("I give my permission to include this landscape inside YoWindow collection"));
        legalNoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PhotoData photoData = getPhotoData();
                if (photoData != null) {
                    LandscapeInfo info = photoData.landscapeInfo;
                    // Writing only on a difference means the listener firing from setChecked in
                    // bindPhotoData never writes back the value it was just given.
                    if (b != info.isAllowPublish()) info.setAllowPublish(b);
                }
            }
        });

        // The submit button is in the activity's layout, not this fragment's view.
        submitButton = (Button) getActivity().findViewById(R.id.button);
        submitButton.setText(LocaleManager.getFinishLabel());

        // Only the text fields are filled here, while the thumbnail, menu and enabled state wait
        // for bindPhotoData.
        populateFields(getPhotoEditor().getPhotoData().landscapeInfo);
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    public void bindPhotoData(PhotoData photoData) {
        super.bindPhotoData(photoData);

        int size = getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
        thumbPreview.setImageBitmap(PreviewRenderer.createPreview(photoData, size));
        thumbPlaceholder.setVisibility(View.GONE);
        thumbPreview.setVisibility(View.VISIBLE);

        updateMenuResource();

        setFieldsEnabled(photoData);

        submitButton.setOnClickListener(this);

        legalNoteSwitch.setChecked(photoData.landscapeInfo.isAllowPublish());
    }

    private void updateMenuResource() {
        if (getPhotoData() == null) return;
        if (getPhotoData().hasSourceUri()) {
            menuResId = R.menu.sky_eraser_forward;
        } else {
            menuResId = R.menu.sky_eraser_accept;
        }
        // Makes the activity rebuild its menu so that onCreateOptionsMenu sees the new menuResId.
        getActivity().invalidateOptionsMenu();
    }

    private void setFieldsEnabled(PhotoData photoData) {
        // All four inputs are editable only while getModified is false.
        landscapeName.setEnabled(!photoData.getModified());
        source.setEnabled(!photoData.getModified());
        description.setEnabled(!photoData.getModified());
        legalNoteSwitch.setEnabled(!photoData.getModified());
    }

    private void populateFields(LandscapeInfo landscapeInfo) {
        // An empty name flags the field with an error at once, while an empty description or
        // source leaves the layout's existing text.
        if (!TextUtils.isEmpty(landscapeInfo.getName())) {
            landscapeName.setText(landscapeInfo.getName());
            EditTextHelper.clearError((EditText) landscapeName);
        } else {
            EditTextHelper.showError((EditText) landscapeName);
        }

        if (!TextUtils.isEmpty(landscapeInfo.getDescription())) {
            description.setText(landscapeInfo.getDescription());
        }
        if (!TextUtils.isEmpty(landscapeInfo.getPhotoSource())) {
            source.setText(landscapeInfo.getPhotoSource());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.landscape_properties_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both menu items run the same save, and the only difference comes later in saveLandscape,
        // where a source URI gives proceed(false).
        if (id == R.id.forward || id == R.id.accept) {
            saveLandscape();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveLandscape() {
        PhotoData photoData = getPhotoData();
        if (photoData == null) return;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(landscapeName.getWindowToken(), 0);
        if (getSettings().analyticsEnabled) {
            Dispatcher.getInstance().firebaseAnalytics.logEvent("dse_landscape_made", new Bundle());
        }

        LandscapeInfo landscapeInfo = getPhotoEditor().getPhotoData().landscapeInfo;
        Dispatcher.getInstance().tracker.send(new HitBuilders.EventBuilder()
                .setCategory("sky_eraser")
                .setAction("photo_landscape_made")
                .setLabel(landscapeInfo.wantSky() ? "sky" : "sky skipped").build());

        // Navigation happens only when saveFields succeeds; photo data without a source URI gives
        // proceed(true).
        if (saveFields(landscapeInfo)) {
            boolean finish = !photoData.hasSourceUri();
            proceed(finish);
        }
    }

    @Override
    protected void goBack() {
        // Goes to step 5 unless saving is possible and pendingSave is set, and in that case steps
        // back only on the last step. For example, canSave true, pendingSave true and isLastStep
        // false gives goTo(5). The superclass goBack runs afterwards on every branch.
        if (!canSave() || !pendingSave) {
            getNavigator().goTo(5);
        } else {
            if (isLastStep()) {
                getNavigator().back();
            } else {
                getNavigator().goTo(5);
            }
        }
        super.goBack();
    }

    private boolean saveFields(LandscapeInfo landscapeInfo) {
        boolean changed = false;
        // An empty id fails the save before any field is read, so nothing is copied.
        if (TextUtils.isEmpty(landscapeInfo.getId())) {
            return false;
        }

        String landscapeTitle = landscapeName.getText().toString();
        // The name is stored before the empty check and is not trimmed, so an empty name is
        // written while the method returns false, and a name of two spaces passes the check.
        markIfChanged(landscapeInfo.getName(), landscapeTitle);
        landscapeInfo.setName(landscapeTitle);

        if (TextUtils.isEmpty(landscapeTitle)) {
            landscapeName.setError(LocaleManager.translate("Landscape name"));
            landscapeName.requestFocusFromTouch();
            return false;
        }

        // Null text becomes an empty string, and other text is trimmed before it is compared and
        // stored.
        String desc = description.getText() != null ? description.getText().toString().trim() : "";
        markIfChanged(landscapeInfo.getDescription(), desc);
        landscapeInfo.setDescription(desc);

        String photoSource = source.getText() != null ? source.getText().toString().trim() : "";
        markIfChanged(landscapeInfo.getPhotoSource(), photoSource);
        landscapeInfo.setPhotoSource(photoSource);

        return true;
    }

    private void markIfChanged(String savedValue, String newValue) {
        // Only existing landscapes are tracked, and case is ignored: "Lake" to "lake" sets
        // nothing, while a null saved value with "" set marks a change.
        if (!isNewLandscape()) {
            pendingSave = pendingSave || !newValue.equalsIgnoreCase(savedValue);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed()) return true;
        PhotoData photoData = getPhotoData();
        // Missing photo data, a source URI or modified photo data returns false at once without
        // touching the fields.
        if (photoData == null || photoData.hasSourceUri()) return false;
        if (getPhotoData().getModified()) return false;
        LandscapeInfo landscapeInfo = getPhotoEditor().getPhotoData().landscapeInfo;
        boolean fieldsSaved = saveFields(landscapeInfo);

        // A failed save returns true and keeps the screen with its error. A successful save
        // returns false when canSave is false or the landscape is not new. Only a new landscape
        // that saved and can be saved sets pendingSave and finishes.
        if (!canSave() || !fieldsSaved || !isNewLandscape()) {
            return !fieldsSaved;
        }

        pendingSave = true;
        proceed(true);
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Properties");
    }

    @Override
    public void onClick(View view) {
        // This is the listener that bindPhotoData sets on the activity's button, so only that id
        // triggers the save.
        if (view.getId() == R.id.button) saveLandscape();
    }
}

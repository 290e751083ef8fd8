/*
 * Lets the user choose a landscape from a list built from intent extras, or bring in a new one
 * from the device photo picker, the camera or a landscape gallery, and returns the choice to its
 * caller in a RESULT_OK intent. Photos from each source are handed to SkyEraserActivity under the
 * EDIT request code, and an edit result becomes a selection only when it is flagged as updated.
 * Storage-permission checks wrap the picker and gallery launches through the inner
 * PermissionRequest, which parks itself in a field until the permission callback arrives. A
 * discovery flag drives analytics events and a hint popup over the gallery and camera buttons, and
 * is cleared once a camera or device photo has been handed on.
 */
package yo.host.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.locale.LocaleManager;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.storage.HostSettings;
import yo.host.config.storage.LandscapeParams;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.skyeraser.ui.hint.SplashHelper;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class LandscapeOrganizerActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String TAG = "LandscapeOrganizerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All launch options come from the starting intent; missing booleans default to open and
		// camera shown, edit and discovery off.
		ArrayList<String> landscapeIds = getIntent().getStringArrayListExtra(IntentExtras.IDS);
		String selectedLandscapeString = getIntent().getStringExtra(IntentExtras.SELECTED_LANDSCAPE_STRING);
		// When a location id is given, a "Default" row is added that names the landscape that
		// location uses.
		landscapeLocationId = getIntent().getStringExtra(IntentExtras.RESOLVED_LOCATION_ID);
		openEnabled = getIntent().getBooleanExtra(IntentExtras.OPEN_ENABLED, true);
		editEnabled = getIntent().getBooleanExtra(IntentExtras.EDIT_ENABLED, false);
		discoveryEnabled = getIntent().getBooleanExtra(IntentExtras.DISCOVERY_ENABLED, false);
		if (discoveryEnabled) {
			Dispatcher.getInstance().analytics.logEvent("lo_discovery_create", new Bundle());
		}
		cameraEnabled = getIntent().getBooleanExtra(IntentExtras.OPEN_CAMERA_ENABLED, true);

		// A value of -1 means no row matches the selected landscape, so the list keeps its initial
		// scroll position.
		int selectPosition = -1;
		setContentView(R.layout.landscape_organizer_layout);

		if (!Config.homeUpDisabled) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setTitle(LocaleManager.translate("Landscapes"));
		landscapeList = (ListView)findViewById(R.id.landscape_organizer_list);

		// The picker is created before the buttons are wired because the landscape gallery
		// button's visibility is read from it.
		sourcePicker = new LandscapePicker(this);

		ArrayList<LandscapeItem> items = new ArrayList<LandscapeItem>();

		galleryButton = findViewById(R.id.device_gallery);
		galleryButton.setOnClickListener(this);
		galleryButton.setVisibility(openEnabled ? View.VISIBLE : View.GONE);
		View cameraButton = findViewById(R.id.camera);
		cameraButton.setOnClickListener(this);
		cameraButton.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
		View landscapeGalleryButton = findViewById(R.id.landscape_gallery);
		landscapeGalleryButton.setOnClickListener(this);
		landscapeGalleryButton.setVisibility(sourcePicker.hasGallery() ? View.VISIBLE : View.GONE);

		String translation = null;
		// The edit row, when present, is always row 0 and carries the sentinel value "#edit",
		// which ItemClickListener turns into editCurrentLandscape instead of a selection.
		if (editEnabled) {
			translation = LocaleManager.translate("Edit Landscape");
			items.add(new LandscapeItem(translation, "#edit"));
		}

		if (landscapeLocationId != null) {
			LocationInfo info = LocationInfoCollection.geti().get(landscapeLocationId);
			String landscapeId;
			// A missing location, or one with no landscape string of its own, falls back to a
			// fixed built-in landscape id, used here only to label the row.
			if (info == null || info.getLandscapeString() == null) {
				landscapeId = "com.yowindow.village";
			}
			else {
				landscapeId = info.getLandscapeString();
			}

			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
			translation = landscapeInfo != null ? LocaleManager.translate("Default") + " (" + LocaleManager.translate(landscapeInfo.getName()) + ")" : LocaleManager.translate("Default");
			// The Default row carries a null value, so picking it finishes with a null selection,
			// the same result as pressing back with no hint showing.
			items.add(new LandscapeItem(translation, null));
		}

		if (landscapeIds != null) {
			// Starts after the items added above, so it matches the list row
			int position = items.size();
			for (String landscapeId : landscapeIds) {
				// Each id is expected to resolve in LandscapeInfoCollection, since its name is
				// read directly from the result.
				LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
				translation = LocaleManager.translate(landscapeInfo.getName());
				// Example: with edit enabled and a location id, rows 0 and 1 are taken, so a
				// selected id that is third in landscapeIds gets selectPosition 4.
				if (selectedLandscapeString != null && selectedLandscapeString.equals(landscapeId)) {
					selectPosition = position;
				}
				// Landscapes the settings mark as demo get a translated "(Demo)" suffix on their
				// row title only; the row value stays the plain id.
				if (Host.getInstance().getAppSettings().getLandscapeSettings().isDemo(landscapeId)) {
					translation += " (" + LocaleManager.translate("Demo") + ")";
				}
				items.add(new LandscapeItem(translation, landscapeId));
				position++;
			}
		}

		// The field and the adapter share this same list, so positions from the list view index it
		// directly.
		this.items = items;
		adapter = new LandscapeItemAdapter(this, items);
		landscapeList.setAdapter(adapter);
		landscapeList.setOnItemClickListener(new ItemClickListener());
		if (selectPosition != -1) {
			landscapeList.setSelection(selectPosition);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// On versions below Honeycomb this factory declines by returning null, leaving view
		// creation to the inflater.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return (super.onCreateView(parent, name, context, attrs));
		} else {
			return (null);
		}
	}

    @Override
    protected void onDestroy() {
        // The hint popup is dismissed so its window does not outlive the activity; the picker's
        // listener is cleared and the picker released before the reference is dropped.
        if (hintPopup != null) {
            hintPopup.dismiss();
            hintPopup = null;
        }
        if (sourcePicker != null) {
            sourcePicker.setListener(null);
            sourcePicker.release();
            sourcePicker = null;
        }
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// Up is routed through onBackPressed, so it also closes an open hint first instead of
			// leaving.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open hint popup; only a press with no hint leaves, and it finishes
		// with RESULT_OK and a null selection rather than RESULT_CANCELED.
		if(hintPopup != null) {
			hintPopup.dismiss();
			hintPopup = null;
		} else {
			finishWithSelection(null);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.device_gallery:
				browseDevicePhoto();
				break;
			case R.id.camera:
				openCamera();
				break;
			case R.id.landscape_gallery:
				browseLandscapes();
				break;
		}
	}

    private void openPhotoSourceChooser() {
        // The code must be set before launching, because the picker starts its activity with
        // whatever code it holds; PICKER routes the answer to handleGalleryPhotoResult.
        sourcePicker.requestCode = RequestCode.PICKER;
        sourcePicker.launchPhotoPicker();
    }

	private void openCamera() {
		if (discoveryEnabled) {
			Dispatcher.getInstance().analytics.logEvent("lo_discovery_open_camera", new Bundle());
		}
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// When no app resolves the capture intent, nothing happens and no message is shown.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null)
		{
			// The target file is created first because the capture intent is given a URI to write
			// into.
			File photoFile = createCameraFile();
			if (photoFile == null)
			{
				Toast.makeText(this, LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
				return;
			}
			// Continue only if the File was successfully created

			pictureUri = FileProvider.getUriForFile(this, "yo.app.fileprovider", photoFile);
			// The URI is kept in a field because handleCameraResult reads the photo from it, not
			// from the returned intent; it is also put in saved state so it survives recreation
			// while the camera app is in front.
			if (pictureUri == null)
			{
				Toast.makeText(this, LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
			}
			else
			{
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
				startActivityForResult(takePictureIntent, RequestCode.CAMERA);
			}
		}
	}

	private File createCameraFile() {
		// The second-resolution timestamp in the prefix keeps successive camera files apart.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return FileUtils.createFile(this, "camera_landscape_" + timeStamp + "_", ".jpg");
	}

    @SuppressLint("NewApi")
    private class PermissionRequest {
        private final Activity activity;
        public int requestCode;
        public Runnable onGranted;
        private final String permission;
        private final String rationale;

        public PermissionRequest(Activity activity, int requestCode, Runnable onGranted, String permission, String rationale) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.onGranted = onGranted;
            this.permission = permission;
            this.rationale = rationale;
        }

        public void request() {
            // Below Android M permissions are granted at install time, so the action runs at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                // Permission is already granted
                onGranted.run();
            } else {
                // Stored before asking so onRequestPermissionsResult can hand the answer back to
                // this object by matching requestCode.
                permissionRequest = this;
                requestPermissions(new String[]{permission}, requestCode);
            }
        }

        private void onPermissionResult(String[] permissions, int[] grantResults) {
            // Cleared first so the pending slot is free; only grantResults[0] is read because
            // exactly one permission was requested.
            permissionRequest = null;
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                showPermissionDeniedDialog();
            } else {
                // The landscape gallery button is re-evaluated on grant, since its visibility
                // comes from sourcePicker.hasGallery().
                updateLandscapeGalleryVisibility();
                onGranted.run();
            }
        }

        private void showPermissionDeniedDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = LocaleManager.translate(LocaleManager.translate("Landscapes"));
            builder.setMessage(LocaleManager.translate(rationale))
                    .setCancelable(true)
                    .setTitle(title)
                    .setNegativeButton(LocaleManager.translate("Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setPositiveButton(LocaleManager.translate("Retry"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry goes back through request(), which re-checks the permission
                            // and asks the system again.
                            request();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

	private void editCurrentLandscape() {
		// The id comes from the launching intent; when it is missing or empty, tapping the edit
		// row does nothing.
		String landscapeId = getIntent().getExtras().getString(IntentExtras.CURRENT_LANDSCAPE_ID, null);
		if (!TextUtils.isEmpty(landscapeId)) {
            // The editor's answer comes back under EDIT and is handled by handleEditResult, like
            // an edited photo.
            startActivityForResult(SkyEraserActivity.landscapeIntent(this, landscapeId), RequestCode.EDIT);
		}
	}

	@SuppressLint("NewApi")
	private void browseDevicePhoto() {
		if (discoveryEnabled) {
			Dispatcher.getInstance().analytics.logEvent("lo_discovery_browse_for_photo", new Bundle());
		}

		// Both the photo and landscape-gallery paths need READ_EXTERNAL_STORAGE; each builds a
		// fresh request whose Runnable launches the actual picker once access is granted.
		PermissionRequest permissionRequest = new PermissionRequest(this, RequestCode.PHOTO_ACCESS_PERMISSION, new Runnable() {
			@Override
			public void run() {
				openPhotoSourceChooser();
			}
		}, android.Manifest.permission.READ_EXTERNAL_STORAGE, LocaleManager.translate("A permission required to open files"));

		permissionRequest.request();
	}

	@SuppressLint("NewApi")
    public void browseLandscapes() {
		if (discoveryEnabled) {
			Dispatcher.getInstance().analytics.logEvent("lo_discovery_browse_for_land", new Bundle());
		}
		PermissionRequest permissionRequest = new PermissionRequest(this, RequestCode.LANDSCAPE_ACCESS_PERMISSION, new Runnable() {
			@Override
			public void run() {
				openLandscapeGallery();
			}
		}, android.Manifest.permission.READ_EXTERNAL_STORAGE, LocaleManager.translate("A permission required to open files"));

		permissionRequest.request();
	}

	private void openLandscapeGallery() {
		sourcePicker.requestCode = RequestCode.LANDSCAPE_CHOOSE;
		sourcePicker.launchLandscapeGallery();
	}

    private void updateLandscapeGalleryVisibility() {
        View button = findViewById(R.id.landscape_gallery);
        button.setVisibility(sourcePicker.hasGallery() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted permission dialog delivers empty arrays; those are ignored and the
        // pending request stays stored.
        if (permissions == null || permissions.length == 0) return;
        Log2.log("LandscapeOrganizerActivity", "onRequestPermissionsResult(), permissions[0]=" + permissions[0] + ", grantResults[0]=" + grantResults[0]);
        // Matching requestCode keeps a different pending request from receiving this answer; the
        // photo and landscape permission codes differ, so the two paths do not mix.
        if (permissionRequest != null && permissionRequest.requestCode == requestCode) {
            permissionRequest.onPermissionResult(permissions, grantResults);
        }
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity still holds the last picker result and the camera output
		// URI that onActivityResult will need.
		if (lastResultIntent != null) {
			outState.putParcelable(lastResultKey, lastResultIntent);
		}
		if (pictureUri != null) {
			outState.putParcelable("extra_last_picture_uri", pictureUri);
		}
		outState.putBoolean(IntentExtras.DISCOVERY_ENABLED, discoveryEnabled);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(lastResultKey)) {
			lastResultIntent = (Intent) savedInstanceState.getParcelable(lastResultKey);
		}
		if (savedInstanceState.containsKey("extra_last_picture_uri")) {
			pictureUri = (Uri) savedInstanceState.getParcelable("extra_last_picture_uri");
		}
		// onRestoreInstanceState runs after onCreate, so the saved discovery flag replaces the
		// value read from the intent, keeping it off once a photo was handed on.
		discoveryEnabled = savedInstanceState.getBoolean(IntentExtras.DISCOVERY_ENABLED, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log2.log(TAG, "onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
		// Unlisted codes are ignored; CAMERA shares its number with PHOTO_ACCESS_PERMISSION, but
		// permission answers arrive through onRequestPermissionsResult, never here.
		switch (requestCode) {
			case RequestCode.LANDSCAPE_CHOOSE:
				handlePickResult(resultCode, data);
				break;
			case RequestCode.PICKER:
				handleGalleryPhotoResult(resultCode, data);
				break;
			case RequestCode.CAMERA:
				handleCameraResult(resultCode, data);
				break;
			case RequestCode.EDIT:
				handleEditResult(resultCode, data);
				break;
		}
	}

	private void handlePickResult(int resultCode, Intent data) {
		lastResultIntent = null;
		if (resultCode == Activity.RESULT_OK) {
			lastResultIntent = data;
			// The landscape gallery marks image picks with EXTRA_IS_IMAGE; images go to the
			// editor, anything else is returned as the selection using the full string of the data
			// URI.
			boolean isImage = data.getBooleanExtra("EXTRA_IS_IMAGE", false);
			if (isImage) {
				openSkyEraser(lastResultIntent.getData(), false, false);
			} else {
				finishWithSelection(data.getData().toString());
			}
		}
	}

	private void handleCameraResult(int resultCode, Intent data) {
		if (discoveryEnabled) {
			Dispatcher.getInstance().analytics.logEvent("lo_discovery_camera_result", new Bundle());
		}
		// A cancelled capture, or a pictureUri lost before the result arrived, ends here with no
		// effect.
		if (resultCode != Activity.RESULT_OK || pictureUri == null) {
			return;
		}
		// removeSource and isCameraPhoto are true only on this path; device photos and gallery
		// images pass false for both.
		openSkyEraser(pictureUri, true, true);
		// Cleared after use, so a second result without a new capture returns early; discovery
		// ends, so the hint no longer reappears.
		pictureUri = null;
		discoveryEnabled = false;
	}

	private void openSkyEraser(Uri uri, boolean removeSource, boolean isCameraPhoto) {
		if (discoveryEnabled) {
			Dispatcher.getInstance().analytics.logEvent("lo_discovery_open_photo_in_se", new Bundle());
		}

		// A new LandscapeParams is serialised into the intent under extra_params, the same key
		// saveSkyEraserParams reads back from the editor's answer.
		Bundle paramBundle = new LandscapeParams().toBundle();
		Intent intent = new Intent(this, SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(uri);
		if (paramBundle != null) {
			intent.putExtra("extra_params", paramBundle);
		}
		intent.putExtra("param_remove_source", removeSource);
		// The discovery flag is copied before the result handlers clear it, so the editor sees the
		// value it had at launch.
		intent.putExtra("discovery", discoveryEnabled);
		intent.putExtra(IntentExtras.IS_CAMERA_PHOTO, isCameraPhoto);

		startActivityForResult(intent, RequestCode.EDIT);
	}

	private void handleEditResult(int resultCode, Intent data) {
		// Only an OK result with param_landscape_updated set goes on; cancelled or unchanged edits
		// leave the organizer open.
		if (resultCode != Activity.RESULT_OK || !data.getBooleanExtra("param_landscape_updated", false)) {
			return;
		}
		HostSettings.onPhotoLandscapeMade();
		Host.getInstance().analytics.setUserProperty("photo_landscape_made", "true");
		saveSkyEraserParams(data);
		// The selection is the path of the returned data URI, unlike handlePickResult, which uses
		// the URI's full string.
		String landscapeId = data.getData().getPath();
		// The flag travels out with the selection in finishWithSelection.
		landscapeModified = true;
		finishWithSelection(landscapeId);
	}

	private void saveSkyEraserParams(Intent data) {
		// Params are read back only when the editor's answer includes an extra_params bundle.
		if (data.getExtras() != null && data.hasExtra("extra_params")) {
			Bundle paramBundle = data.getBundleExtra("extra_params");
			LandscapeParams p = new LandscapeParams();
			p.fromBundle(paramBundle);
		}
	}

	private void handleGalleryPhotoResult(int resultCode, Intent data) {
		if (discoveryEnabled) {
			Dispatcher.getInstance().analytics.logEvent("lo_discovery_photo_selected", new Bundle());
		}
		// lastResultIntent holds only the most recent picker result, and a cancel clears it.
		if (resultCode != Activity.RESULT_OK) {
			lastResultIntent = null;
			return;
		} else {
			lastResultIntent = data;
			openSkyEraser(lastResultIntent.getData(), false, false);
			// Discovery ends once a device photo has been handed to the editor.
			discoveryEnabled = false;
		}
	}

    private class LandscapeItemAdapter extends ArrayAdapter<LandscapeItem> {
        public LandscapeItemAdapter(Context context, List<LandscapeItem> landscapes) {
            // Rows use landscape_organizer_item with their text in landscape_item; ArrayAdapter
            // fills that text from each item's toString(), which is the title.
            super(context, R.layout.landscape_organizer_item, R.id.landscape_item, landscapes);
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}

    private final class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The position indexes the same items list built in onCreate, including the edit and
        	// Default rows.
        	LandscapeItem item = adapter.getItem(position);
            String landscapeId = item.value;
            if (StringUtils.equals(landscapeId, "#edit")) {
            	editCurrentLandscape();
			} else {
				finishWithSelection(landscapeId);
			}
        }
    }

	private void finishWithSelection(String landscapeId) {
		Intent intent = new Intent();
		// The result is always RESULT_OK; the selection may be null (the Default row or back), and
		// the modified and discovery flags go with it.
		intent.setClass(this, LandscapeOrganizerActivity.class);
		intent.putExtra(IntentExtras.SELECTED_LANDSCAPE_STRING, landscapeId);
		intent.putExtra(IntentExtras.LANDSCAPE_MODIFIED, landscapeModified);
		intent.putExtra(IntentExtras.DISCOVERY_ENABLED, discoveryEnabled);
		setResult(RESULT_OK, intent);
		finish();
	}

    @Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The previous listener is removed first so repeated resumes do not stack listeners on
		// highlight_section.
		if (hintLayoutListener != null) {
			findViewById(R.id.highlight_section).removeOnLayoutChangeListener(hintLayoutListener);
		}
		findViewById(R.id.highlight_section).addOnLayoutChangeListener(hintLayoutListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				showHintIfNeeded();
			}
		});

		// The posted check also covers the case where no layout change follows the resume.
		landscapeList.post(new Runnable() {
			@Override
			public void run() {
				showHintIfNeeded();
			}
		});
	}

	private void showHintIfNeeded() {
		// The hint appears only in discovery mode and never twice at once, since hintPopup is
		// non-null while one is up.
		if (discoveryEnabled && hintPopup == null) {
			showHint();
		}
	}

	private void showHint() {
		// Each splash effect is created and started once and stays running until the popup is
		// dismissed.
		if (deviceGalleryHint == null) {
			deviceGalleryHint = new SplashHelper(findViewById(R.id.device_gallery));
			deviceGalleryHint.start();
		}
		if (cameraHint == null) {
			cameraHint = new SplashHelper(findViewById(R.id.camera), true);
			cameraHint.start();
		}
		String hint = LocaleManager.translate("Open a photo or take a picture");
		View view = LayoutInflater.from(this).inflate(R.layout.popup_hint, null);
		TextView textView = (TextView) view.findViewById(R.id.message);
		textView.setText(hint);
		PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.PopupHintAnimation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(10);
        }
		popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
		popupWindow.setOutsideTouchable(true);

		// The width is twice the device gallery button's width, for example a 120-pixel button
		// gives a 240-pixel popup.
		popupWindow.setWidth(findViewById(R.id.device_gallery).getWidth() * 2);
		// Dismissal by an outside touch, back or onDestroy stops both splashes and clears
		// hintPopup, so the next layout change can show the hint again while discovery is on.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (deviceGalleryHint != null) {
					deviceGalleryHint.stop();
					deviceGalleryHint = null;
				}
				if (cameraHint != null) {
					cameraHint.stop();
					cameraHint = null;
				}
				hintPopup = null;
			}
		});

		// showAsDropDown places the popup one base margin to the right of and below the
		// bottom-left corner of the buttons section.
		int xoff = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		int yoff = xoff;
		popupWindow.showAsDropDown(findViewById(R.id.buttons_section), xoff, yoff);
		hintPopup = popupWindow;
	}

	/**
	 * Activity result codes (LANDSCAPE_CHOOSE, PICKER, CAMERA, EDIT) and permission codes share
	 * the numbers 1 and 2, but each group is delivered through its own callback, so values only
	 * need to be unique within a group.
	 */
	private static interface RequestCode {
		int LANDSCAPE_CHOOSE = 1;
		int PICKER = 3;
		int CAMERA = 2;
		int EDIT = 8;
		int PHOTO_ACCESS_PERMISSION = 2;
		int LANDSCAPE_ACCESS_PERMISSION = 1;
	}

    /**
     * Keys for both the incoming launch options and the outgoing result intent; DISCOVERY_ENABLED
     * also names the saved-state entry.
     */
    private final class IntentExtras {
		public static final String EDIT_ENABLED = "extra_edit_enabled";
		public static final String IDS = "ids";
		public static final String SELECTED_LANDSCAPE_STRING = "selectedLandscapeString";
		public static final String RESOLVED_LOCATION_ID = "resolvedLocationId";
		public static final String OPEN_ENABLED = "openEnabled";
		public static final String CURRENT_LANDSCAPE_ID = "extra_current_landscape";
		public static final String LANDSCAPE_MODIFIED = "extra_landscape_modified";
		public static final String DISCOVERY_ENABLED = "extra_gallery_and_camera_buttons_discovery";
		public static final String OPEN_CAMERA_ENABLED = "extra_open_camera_enabled";
		public static final String IS_CAMERA_PHOTO = "extra_is_camera_photo";
	}

    /**
     * One list row: title is the shown text, and value is a landscape id, null for the Default
     * row, or the "#edit" sentinel.
     */
    private static class LandscapeItem {
		public String title;
		public String value;

		public LandscapeItem(String title, String value) {
			this.title = title;
			this.value = value;
		}

		@Override
		public String toString() {
			return title;
		}
	}

    private LandscapePicker sourcePicker;
    private ArrayList<LandscapeItem> items;
    /**
     * Bundle key under which lastResultIntent is saved and restored.
     */
    private String lastResultKey = "extra_last_result";
	private Intent lastResultIntent;
	private ListView landscapeList;
    private String landscapeLocationId;
    /**
     * Overwritten in onCreate, where the intent extra defaults to true.
     */
    private boolean openEnabled = false;
    private boolean editEnabled;
    private boolean landscapeModified;
    private boolean discoveryEnabled;
    private LandscapeItemAdapter adapter;
    private Handler handler = new Handler();
	private View galleryButton;
	/**
	 * Also overwritten in onCreate from OPEN_CAMERA_ENABLED.
	 */
	private boolean cameraEnabled = true;
	private Uri pictureUri;
	private SplashHelper deviceGalleryHint;
	private SplashHelper cameraHint;
	/**
	 * Non-null while a hint popup is up; back and Up use it to decide between closing the hint and
	 * leaving.
	 */
	private PopupWindow hintPopup;
    /**
     * The request waiting for a permission answer, or null when none is pending.
     */
    private PermissionRequest permissionRequest;
    private View.OnLayoutChangeListener hintLayoutListener;
}

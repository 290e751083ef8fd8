/*
 * Drives the sky-eraser editing flow. onCreate picks a start path from the intent action, and each
 * path builds a PhotoData from a PhotoIO pick result. The first screen is then shown by
 * handleIntent once the activity has resumed. Fragments reach the shared photo, the mask loader,
 * the save task and the result flags through the callback interfaces this activity implements. The
 * activity finishes with the landscape URL as its result, or finishes outright when a pick fails
 * or the back stack empties. onDestroy decides whether photoData's bitmaps are recycled or its
 * mask is kept in PhotoMaskStore.
 */
package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Dispatcher;
import rs.lib.locale.LocaleManager;

import yo.lib.R;
import yo.lib.skyeraser.callbacks.PhotoEditor;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.core.PhotoMaskStore;
import yo.lib.skyeraser.core.SaveLandscapeTask;
import yo.lib.skyeraser.util.ExternalAppHelper;
import yo.lib.skyeraser.util.Logger;
import yo.lib.skyeraser.util.MainThreadPoster;
import yo.lib.skyeraser.util.WindowInsetsHelper;
import yo.lib.skyeraser.loaders.PhotoAndMaskLoader;
import yo.lib.skyeraser.ui.crop.BackPressHandler;
import yo.lib.skyeraser.ui.crop.BaseEditFragment;
import yo.lib.skyeraser.ui.crop.FlagStore;
import yo.lib.skyeraser.ui.crop.PhotoDataProvider;
import yo.lib.skyeraser.ui.screens.EraserScreens;
import yo.lib.skyeraser.ui.view.ProgressView;

public class SkyEraserActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, PhotoEditor,
        BackPressHandler, PhotoDataProvider, FlagStore {

    static {
        // Runs once at class load, before any layout of this activity is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * Static hand-off that callers set before launching: with skipSelection true and the
     * "action_open_any" action, onCreate opens pendingUri directly instead of starting the picker.
     */
    public static Uri pendingUri;
	public static boolean skipSelection = false;
	private static final String TAG = "SkyEraserActivity";

	private PhotoIO photoIO;
	/**
	 * Callbacks waiting for the mask load; requestMask adds each one at most once, and
	 * onPhotoLoaded notifies them all together and then clears the list.
	 */
	private List<PhotoEditor.MaskCallback> listeners = new ArrayList<>(2);
	private PhotoData photoData;
	/**
	 * True from restartLoader until onPhotoLoaded, so overlapping requests only queue their
	 * callback.
	 */
	private boolean loading;
	/**
	 * Set by markUnsaved when the picked photo has no source URI; handleIntent then opens it in
	 * the external app if one is available.
	 */
	private boolean newPhoto;
	/**
	 * Flags stored by setFlag; finishWithResult copies them into the result intent.
	 */
	private Bundle resultExtras;
	/**
	 * Non-null from a successful pick until handleIntent consumes it; onPostResume uses it as the
	 * signal to show the first screen.
	 */
	private PhotoIO.PickResult pendingResult;
	public boolean discoveryMode;
    private ProgressView progressView;
    private SaveLandscapeTask saveTask;
    private PhotoIO.Callback saveListener;
    private Toolbar toolbar;
	private PhotoMaskStore maskStore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features have to be requested before super.onCreate and setContentView.
		supportRequestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		discoveryMode = getIntent().getBooleanExtra("discovery", false);
		
		if (discoveryMode) {
			Dispatcher.getInstance().analytics.logEvent("dse_on_create", new Bundle());
		}
        setContentView(R.layout.sky_eraser_main);
        progressView = (ProgressView) findViewById(R.id.progress_container);
		resultExtras = new Bundle();
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);

		// photoIO has to exist before the action dispatch below, since every open path goes
		// through it.
		initPhotoIO(savedInstanceState);
		getSupportFragmentManager().addOnBackStackChangedListener(this);

        // On a fresh start the intent action chooses the path, and a missing or unknown action
        // finishes at once.
        if (savedInstanceState == null) {
            if ("action_open_any".equals(getIntent().getAction())) {
                try {
                    if (skipSelection) {
                        openFromUri();
                        return;
                    }
                    // The pick returns in onActivityResult; 100 is the same request code that
                    // openNewPhoto and openFromUri pass to handleActivityResult.
                    startActivityForResult(photoIO.createCaptureIntent(), 100);
                } catch (Exception e) {
                    Toast.makeText(this, "Install gallery app", Toast.LENGTH_SHORT).show();
                }
            } else if ("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity".equalsIgnoreCase(getIntent().getAction())) {
                openLandscape();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_PHOTO_DATA".equalsIgnoreCase(getIntent().getAction())) {
                loadPhotoDataFromIntent();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO".equalsIgnoreCase(getIntent().getAction())) {
                openNewPhoto();
            } else if ("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES".equalsIgnoreCase(getIntent().getAction())) {
                openProperties();
            } else {
                finish();
            }
        } else {
            // On recreation the photo comes back from onSaveInstanceState, and the screens come
            // back through the fragment manager's own saved state.
            photoData = savedInstanceState.getParcelable("extra_photo_data");
            // If a save task was running when the state was saved, the recreated activity finishes
            // instead of restoring the editor.
            if (savedInstanceState.getBoolean("extra_is_saving", false)) {
                finish();
                return;
            }
        }

        WindowInsetsHelper.apply(this, (ViewGroup) getWindow().getDecorView(), true, false);
		maskStore = PhotoMaskStore.getInstance(getApplicationContext());
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.log(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // keepOriginal makes onDestroy keep the mask in PhotoMaskStore instead of recycling all
        // bitmaps.
        photoData.keepOriginal = true;
        outState.putParcelable("extra_photo_data", photoData);
        outState.putBoolean("extra_is_saving", saveTask != null);
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
        // There are three cases. During a running save, the bitmaps are recycled only when the
        // task completes, since the task was given photoData. With a kept original, the mask is
        // stored and only the photo bitmap is recycled. Otherwise all bitmaps are recycled.
        if (photoData != null) {
            if (saveTask != null) {
                saveTask.setCallback(new PhotoIO.Callback() {
                    @Override
                    public void onComplete() {
                        photoData.recycleBitmaps();
                        photoData = null;
                    }
                });
                saveTask = null;
            } else if (photoData.maskBitmap != null && photoData.keepOriginal) {
                maskStore.put("mask", photoData.maskBitmap);
                photoData.recyclePhotoBitmap();
                photoData.maskBitmap = null;
            } else {
                photoData.recycleBitmaps();
                photoData = null;
            }
        }
    }

    private void loadPhotoDataFromIntent() {
        // The intent already carries a parcelled PhotoData, so handleIntent runs at once instead
        // of waiting for onPostResume. newPhoto is false, so the external app is not opened.
        photoData = getIntent().getParcelableExtra("extra_photo_data");
        newPhoto = false;
        handleIntent();
    }

	/**
	 * Launches the editor on the properties path; path is sent as the intent data, and the result
	 * returns to the caller under requestCode.
	 */
	public static void startProperties(Activity activity, String path, int requestCode) {
		Intent intent = new Intent(activity, SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES");
		intent.setData(Uri.parse(path));
		activity.startActivityForResult(intent, requestCode);
	}

    /**
     * Loads the photo exactly like openLandscape. The difference comes in handleIntent, which
     * matches this action and shows the properties screen when the photo has no source URI.
     */
    private void openProperties() {
        openLandscape();
    }

    private void openLandscape() {
        // A failed pick finishes the activity; on success the result is kept in pendingResult so
        // that onPostResume shows the screens.
        PhotoIO.PickResult r = photoIO.handleIntent(getIntent());
        if (!r.isSuccess()) {
            finish();
            return;
        }
        photoData = new PhotoData(r.getLandscapeInfo(), r.uri);
        markUnsaved();
        pendingResult = r;
    }

    private void openNewPhoto() {
        if (discoveryMode) {
            Dispatcher.getInstance().analytics.logEvent("dse_open_new_photo", new Bundle());
        }
        // Treats the launch intent as a successful result for request code 100, so a photo passed
        // by the caller goes through the same pick handling as one returned by the picker.
        PhotoIO.PickResult r = photoIO.handleActivityResult(100, Activity.RESULT_OK, getIntent());
        if (!r.isSuccess()) {
            finish();
            return;
        }
        photoData = new PhotoData(r.getLandscapeInfo(), r.uri);
        markUnsaved();
        pendingResult = r;
    }

    private void markUnsaved() {
        // Only ever sets newPhoto to true; a photo that has a source URI leaves the previous value
        // in place.
        if (photoData != null && !photoData.hasSourceUri()) {
            newPhoto = true;
        }
    }

	private void initPhotoIO(Bundle savedInstanceState) {
		photoIO = new PhotoIO(this);
    }

    @Override
	public void onBackPressed() {
        // The top edit fragment gets the first chance to consume back. Otherwise the default
        // handling runs, which may empty the stack and so finish the activity through
        // onBackStackChanged.
        BaseEditFragment f = getTopFragment();
        if (f != null && f.handleBackPress()) {
            return;
        }
        super.onBackPressed();
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the top edit fragment is told about focus changes.
        BaseEditFragment f = getTopFragment();
        if (f != null) {
            f.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                BaseEditFragment f = getTopFragment();
                // Up behaves like back, except that it pops the back stack directly instead of
                // calling the default back handling.
                if (f == null || !f.handleBackPress()) {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}

    private BaseEditFragment getTopFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // With an empty back stack no edit screen counts as on top, even if fragments are
        // attached. Otherwise the list is scanned from its end, so the most recently added
        // BaseEditFragment wins.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) return null;
        for (int i = fragments.size()-1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof BaseEditFragment) {
                return (BaseEditFragment) f;
            }
        }
        return null;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onAccept(int src) {
        // The code passed by a screen selects the next step. Codes 1, 2 and 8 show another screen.
        // Code 3 shows the save screen for photos with a source URI and otherwise finishes with
        // the URL. Code 5 finishes with the URL, and 7 finishes without setting a result here.
        // Codes 4 and 6 are ignored, and any other code throws.
        switch (src) {
            case 1:
                EraserScreens.showSkyReplacement(getSupportFragmentManager(), true);
                break;
            case 2:
                EraserScreens.showObjectEraser(getSupportFragmentManager(), false);
                break;
            case 3:
                if (photoData.hasSourceUri()) {
                    EraserScreens.showSaveScreen(getSupportFragmentManager(), false);
                } else {
                    finishWithUrl();
                }
                break;
            case 4:
            case 6:
                break;
            case 5:
                finishWithUrl();
                break;
            case 7:
                finish();
                break;
            case 8:
                EraserScreens.showNewPhotoEditor(getSupportFragmentManager(), true, false);
                break;
            default:
                throw new UnsupportedOperationException("Unknown source has called onAccept method. Src code: " + src);
        }
	}

	@Override
	public void onCancel(int src) {
		// Cancel from any source only pops the back stack; if that empties it, onBackStackChanged
		// finishes the activity.
		getSupportFragmentManager().popBackStack();
	}

    @Override
    public void onEditingFinished() {
        finishWithUrl();
    }

    @Override
	public void setFlag(String paramName, boolean value) {
		resultExtras.putBoolean(paramName, value);
	}

	@Override
	public boolean getFlag(String paramName, boolean defValue) {
        // Intent extras take precedence over setFlag: if the launch intent has paramName=false,
        // getFlag returns false even after setFlag(paramName, true).
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(paramName)) {
            return getIntent().getExtras().getBoolean(paramName);
        }
        return resultExtras.getBoolean(paramName, defValue);
	}
	
	private void finishWithUrl() {
		Intent result = new Intent();
		// An empty or null URL ends with RESULT_CANCELED. Otherwise the URL becomes the result
		// data, and extra_has_changes is added only when an edit fragment is on top.
		String uri = photoData.landscapeInfo.getUrl();
		if (TextUtils.isEmpty(uri)) {
			finishWithResult(result, RESULT_CANCELED);
		} else {
			result.setData(Uri.parse(uri));
            BaseEditFragment f = getTopFragment();
            if (f != null) {
                result.putExtra("extra_has_changes", f.hasChanges());
            }
			finishWithResult(result, RESULT_OK);
		}
	}

	private void finishWithResult(Intent result, int resultCode) {
		Logger.log(TAG, "finishWithResult");
		// The resultExtras flags are copied on both the canceled path and the OK path.
		copyResultExtras(result);
		setResult(resultCode, result);
		finish();
	}

	private void copyResultExtras(Intent result) {
		result.putExtras(resultExtras);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever PhotoIO reports as unsuccessful finishes the activity.
		PhotoIO.PickResult r = photoIO.handleActivityResult(requestCode, resultCode, data);
		if (!r.isSuccess()) {
			finish();
			return;
		}
		// Replaces photoData outright, unlike setPhotoData, which merges into an existing object.
		photoData = new PhotoData(r.getLandscapeInfo(), r.uri);
		
		markUnsaved();
		
		pendingResult = r;
	}
	
	@Override
	public PhotoIO getEditorCore() {
		return photoIO;
	}

	@Override
	public void requestMask(final int rotation, final boolean requireMask, final MaskCallback listener) {
		Logger.log(TAG, "requestPhotoData: loading=%b, rotation=%b, requiresMask=%b", loading, rotation, requireMask);
		// A listener that is already waiting is not added twice. A new listener joins the list
		// even while a load is running and is served by that load's result; its own rotation and
		// requireMask are then ignored.
		if (listeners.indexOf(listener) != -1) {
			Logger.log(TAG, "requestPhotoData: already listening");
			return;
		}
		listeners.add(listener);
		
		if (loading) {
			Logger.log(TAG, "requestPhotoData: already loading");
			return;
		}
		Logger.log(TAG, "requestPhotoData: loading ...");
		
		loading = true;
		
		android.support.v4.app.LoaderManager loaderManager = getSupportLoaderManager();
		// Restarting loader 1 builds a new loader from the current photoData, rotation and
		// requireMask.
		loaderManager.restartLoader(1, null, new LoaderManager.LoaderCallbacks<PhotoData>() {
			
			@Override
			public void onLoadFinished(Loader<PhotoData> loader, PhotoData loadedPhotoData) {
				onPhotoLoaded(loader, loadedPhotoData);
			}

			@Override
			public void onLoaderReset(Loader<PhotoData> loader) {
			}

			@Override
			public Loader<PhotoData> onCreateLoader(int id, Bundle args) {
				PhotoAndMaskLoader l = new PhotoAndMaskLoader(getApplicationContext());
				l.setPhotoData(photoData);
				// Rotation and requireMask come from the request that started this load.
				l.setRotation(rotation);
				l.setRequireMask(requireMask);
				return l;
			}
			
			public void onPhotoLoaded(Loader<PhotoData> loader, PhotoData loadedPhotoData) {
				Logger.log(TAG, "onLoadFinished: %s", loadedPhotoData);
				
				// The loader is torn down as soon as its result arrives; the loaded data lives on
				// only through setPhotoData.
				getSupportLoaderManager().destroyLoader(1);
				
				loading = false;
				
				// A failed load shows a translated error toast and finishes; the queued listeners
				// are not notified.
				if (loadedPhotoData == null) {
					Toast.makeText(SkyEraserActivity.this, LocaleManager.translate("Error"), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				
				// Callbacks receive loadedPhotoData itself, while the activity keeps its own
				// object, into which that data may be merged.
				setPhotoData(loadedPhotoData);
				
				for (MaskCallback l : listeners) {
					l.onMaskReady(loadedPhotoData);
				}
				
				listeners.clear();
				
			}
		});
	}

    @Override
    public void saveLandscape(PhotoIO.Callback saveLandscapeListener) {
        Logger.log(TAG, "saveLandscape");
        // The newest listener replaces the old one even while a save is running, so only the last
        // caller is notified when that save completes.
        this.saveListener = saveLandscapeListener;
        if (saveTask != null) {
            Logger.log(TAG, "saveLandscape: already running");
            return;
        }
        saveTask = new SaveLandscapeTask(this, photoData, new PhotoIO.Callback() {
            @Override
            public void onComplete() {
                // Clearing saveTask first lets a new save start from inside the listener and makes
                // onSaveInstanceState report that no save is in progress.
                saveTask = null;
                if (saveListener != null) {
                    saveListener.onComplete();
                }
            }
        });
        // param_remove_source is read through getFlag, so a value in the launch intent overrides
        // setFlag.
        saveTask.setDeleteSource(getFlag("param_remove_source", false));
        saveTask.execute();
    }

    @Override
    public PhotoData getPhotoData() {
        return photoData;
    }

	public void setPhotoData(PhotoData pd) {
		// The first load adopts pd as is. Later loads merge into the existing object, so
		// references obtained earlier from getPhotoData keep pointing at the current data.
		if (photoData == null) {
			this.photoData = pd;
		} else {
			this.photoData.merge(pd);
		}
	}

    private void openFromUri() {
        Intent intent = new Intent();
        // Feeds pendingUri through the same pick handling as a picker result for request code 100.
        intent.setData(pendingUri);
        final PhotoIO.PickResult r = photoIO.handleActivityResult(100, Activity.RESULT_OK, intent);
        if (!r.isSuccess()) {
            finish();
            return;
        }
        photoData = new PhotoData(r.getLandscapeInfo(), r.uri);
        // Screens are shown from a posted runnable after onCreate returns, and skipped if the
        // activity is already finishing. pendingResult is not set on this path, so handleIntent
        // does not also run from onPostResume.
        MainThreadPoster.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                if (skipSelection) {
                    EraserScreens.showNewPhotoEditor(getSupportFragmentManager(), true, true);
                } else if (r.isNewLandscape()) {
                    throw new Error("NOT implemented");
                } else {
                    EraserScreens.showSavedLandscape(getSupportFragmentManager(), true, true, false);
                }
            }
        });
    }

	@Override
	public void onBackStackChanged() {
		// When the last screen leaves the back stack the activity closes, with whatever result was
		// set earlier.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			finish();
		}
	}
	
	/**
	 * Builds an intent for the landscape path with sceneId as its data; the action string matches
	 * the case-insensitive check in onCreate.
	 */
	public static Intent landscapeIntent(Context context, String sceneId) {
		Intent intent = new Intent(context, SkyEraserActivity.class);
		intent.setAction("ACTION_OPEN_LANDSCAPE.yo.skyeraser.activity");
		intent.setData(Uri.parse(sceneId));
		return intent;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Screens are shown only after a pick has produced pendingResult, and only once the
		// activity is resumed, which is after onActivityResult has run.
		if (pendingResult == null) return;

		handleIntent();
	}

	private void handleIntent() {
		// A photo with a source URI always opens the saved-landscape screen. Otherwise the
		// properties action shows the properties screen. Any other non-null action may first open
		// the external app for a new photo. It then shows the action selection or the sky eraser
		// when the landscape wants a sky, and the landscape setup when it does not. A null action
		// shows nothing.
		if (photoData.hasSourceUri()) {
            EraserScreens.showSavedLandscape(getSupportFragmentManager(), true, true, false);
        } else {
            boolean handled = false;
            String action = getIntent().getAction();
            if (action != null) {
                switch (action) {
                    case "yo.skyeraser.activity.ACTION_OPEN_PROPERTIES":
                        showProperties();
                        handled = true;
                        break;
                }
                if (!handled) {
                    if (ExternalAppHelper.isAvailable(this)) {
                        if (newPhoto) {
                            ExternalAppHelper.open(this, photoData.landscapeInfo.getUrl());
                        }
                    }
                    if (photoData.landscapeInfo.wantSky()) {
                        // extra_select_action defaults to true, so the selection screen is skipped
                        // only when the caller passes false.
                        if (getIntent().getBooleanExtra("extra_select_action", true)) {
                            EraserScreens.showSelectAction(getSupportFragmentManager(), true, true);
                        } else {
                            EraserScreens.showSkyEraser(getSupportFragmentManager(), true, true, true);
                        }
                    } else {
                        EraserScreens.showLandscapeSetup(getSupportFragmentManager(), true, true, true, true);
                    }
                }
            }
        }
		// Cleared on every path, so onPostResume does not rebuild the screens on the next resume.
		pendingResult = null;
	}

    public ProgressView getProgressView() {
        return progressView;
    }

    private void showProperties() {
        EraserScreens.showProperties(getSupportFragmentManager(), true, true);
    }
}

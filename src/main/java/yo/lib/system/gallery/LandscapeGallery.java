/*
 * Shows stored landscapes in a three-column grid. The user can pick one, select several to delete
 * or share, open one's properties, or browse for an outside file on KitKat and later. Items load
 * through an anonymous loader callback on LOADER_LOAD_ITEMS. Deletion runs DeleteLandscapesLoader
 * through this activity's own loader callbacks on LOADER_DELETE and then reloads. A pick ends the
 * activity with RESULT_OK and the chosen URI as the Intent's data, and results of started
 * activities are routed by request code in onActivityResult.
 */
package yo.lib.system.gallery;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import rs.lib.locale.LocaleManager;
import rs.lib.util.DisplayUtils;

import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class LandscapeGallery extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {
	
	public static final String EXTRA_IS_IMAGE = "EXTRA_IS_IMAGE";

	private static final int RC_SHARE_FILES = 10;
	
	private static final int RC_LANDSCAPE_PROPERTIES = 12;
	private static final int RC_BROWSE_FILE = 13; 
	
	private static final int LOADER_DELETE = 1;
	
	public static final String YOWINDOW_SCHEMA = "yowindow";
	
	private LandscapeGalleryAdapter myAdapter;
	
	private View myProgressView;

	private View myContentSection;

	private GridView myGridview;
	
	private ActionMode myActionMode;
	private boolean myIsSelecting;

	private ProgressDialog myProgressDialog;

	private static final int LOADER_LOAD_ITEMS = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(LocaleManager.translate("Landscapes"));
		actionBar.setElevation(0f);
		
		setContentView(R.layout.image_gallery);
		
		myProgressView = findViewById(R.id.progress_bar);
		myContentSection = findViewById(R.id.content_section);
		myGridview = (GridView)findViewById(R.id.image_gridview);
		
		// A third of the screen width, for example 360 px on a 1080 px wide screen, so three
		// columns fit.
		int columnWidth = DisplayUtils.getScreenSize(this)[0] / 3;
		myGridview.setColumnWidth(columnWidth);

		loadItems();

		myGridview.setEmptyView(findViewById(R.id.emptyResults));
		
		// Starts empty; onItemsLoaded fills it once the loader finishes.
		myAdapter = new LandscapeGalleryAdapter(this, new LandscapeGalleryItem[0], columnWidth);
		
		myGridview.setAdapter(myAdapter);
		myGridview.setOnItemClickListener(this);
		myGridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		myGridview.setMultiChoiceModeListener(this);
		
		// The Browse section stays hidden below KitKat because onBrowseLandscapeFile uses
		// ACTION_OPEN_DOCUMENT, which arrived in that release.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Button button = (Button)findViewById(R.id.browse);
			button.setOnClickListener(this);
			button.setText(LocaleManager.translate("Browse"));
			findViewById(R.id.top_section).setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	private void loadItems() {
		// restartLoader rather than initLoader, so reloadItems runs a fresh load instead of
		// getting a previous result.
		getSupportLoaderManager().restartLoader(LOADER_LOAD_ITEMS, null, new LoaderManager.LoaderCallbacks<List<LandscapeGalleryItem>>() {

			@Override
			public Loader<List<LandscapeGalleryItem>> onCreateLoader(int id, Bundle args) {
				return new LandscapeGalleryItemLoader(getApplicationContext());
			}

			@Override
			public void onLoadFinished(Loader<List<LandscapeGalleryItem>> loader, List<LandscapeGalleryItem> items) {
				// The loader is destroyed once its result is taken so it does not deliver again; a
				// null list becomes an empty array.
				getSupportLoaderManager().destroyLoader(loader.getId());
				LinkedList<LandscapeGalleryItem> items2 = new LinkedList<>();
				if(items != null)
					items2.addAll(items);
				LandscapeGalleryItem[] result = new LandscapeGalleryItem[items2.size()];
				items2.toArray(result);
				onItemsLoaded(result);
			}

			@Override
			public void onLoaderReset(Loader<List<LandscapeGalleryItem>> loader) {
			}
			
		});
	}

	private void onItemsLoaded(LandscapeGalleryItem[] result) {
		myAdapter.setItems(result);
		// Reverses the loading state set by reloadItems.
		myProgressView.setVisibility(View.GONE);
		myContentSection.setVisibility(View.VISIBLE);

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While the action mode is active a tap toggles selection instead of picking.
		if(myIsSelecting) {
			myAdapter.setSelectedPosition(position, !myAdapter.isSelected(position));
		} else {
			Intent intent = new Intent();
			LandscapeGalleryItem item = myAdapter.getItem(position);
			// The result is a file URI built from the landscape path, and the info is also put
			// into the shared LandscapeInfoCollection before finishing.
			intent.setData(Uri.parse("file://" + item.getLandscapeInfo().getUrl()));
			LandscapeInfoCollection.geti().put(item.getLandscapeInfo());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		myAdapter.setSelectedPosition(position, checked);
		myAdapter.notifyDataSetChanged();
		// Invalidating the action mode reruns onPrepareActionMode, so the third menu item follows
		// the new selection count.
		if(myAdapter.getSelectedCount() > 0 && myActionMode != null) 
			myActionMode.invalidate();
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		myIsSelecting = true;
		MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.gallery_action_menu, menu);
        myActionMode = mode;
        return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The third menu item is shown only when exactly one item is selected;
		// openLandscapeProperties reads just the first selected item.
		if(myAdapter.getSelectedCount() == 1) {
			menu.getItem(2).setVisible(true);
		} else {
			menu.getItem(2).setVisible(false);
		}
		
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Each action reads the selection before mode.finish(), because finishing calls
		// onDestroyActionMode, which clears it; restartLoader calls onCreateLoader at once, so
		// delete also sees the selection.
		if(item.getItemId() == R.id.action_delete) {
			deleteSelectedItems();
			mode.finish();
		} else if(item.getItemId() == R.id.action_share) {
			shareSelectedItems();
			mode.finish();
		} else if(item.getItemId() == R.id.action_props) {
			openLandscapeProperties();
			mode.finish();
		}
		return true;
	}


	private void openLandscapeProperties() {
		LandscapeGalleryItem item = myAdapter.getSelectedItems().get(0);
		SkyEraserActivity.startProperties(this, item.getLandscapeInfo().getUrl(), RC_LANDSCAPE_PROPERTIES);
	}



	private void shareSelectedItems() {
		// The dialog stays up until the chooser returns with RC_SHARE_FILES.
		showProgress();

		List<LandscapeGalleryItem> selectedItems = myAdapter.getSelectedItems();

		ArrayList<File> files = new ArrayList<>();
		
		for(LandscapeGalleryItem item: selectedItems) {
			files.add(new File(item.getLandscapeInfo().getUrl()));
		}


		String chooserTitle = LocaleManager.translate("Share");
		String subject = LocaleManager.translate("YoWindow Weather") + " | " + LocaleManager.translate("Landscape");
		String appDownloadLabel = LocaleManager.translate("YoWindow Weather app required to open the landscape.");
		String downloadMessage = appDownloadLabel + "\n" + LocaleManager.translate("Download YoWindow Weather") + " https://app.example/download" + "\n";
		String html = appDownloadLabel + "\n<br/><a href=\"https://app.example/download\">Download YoWindow Weather</a>\n<br/>";


		Intent shareIntent = new Intent();
		// Sends every selected file as a file URI with a custom MIME type, plus plain and HTML
		// text saying the app is needed to open the landscape.
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files) {
			uris.add(Uri.fromFile(file));
		}
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		shareIntent.setType("application/yowindow");
		shareIntent.putExtra(Intent.EXTRA_TEXT, downloadMessage);
		shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
		
		shareIntent.setFlags(shareIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		
	    startActivityForResult(Intent.createChooser(shareIntent, chooserTitle), RC_SHARE_FILES);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Share hides the dialog whatever the result; properties reload only when the returned
		// Intent flags changes; browse results are used only on RESULT_OK.
		if(requestCode == RC_SHARE_FILES) {
			hideProgress();
		} else if(requestCode == RC_LANDSCAPE_PROPERTIES) {
			boolean hasPropertiesChanged = data != null && data.getBooleanExtra("extra_has_changes", false);
			if(hasPropertiesChanged) reloadItems();
		} else if(requestCode == RC_BROWSE_FILE && resultCode == RESULT_OK) {
			onFileSelected(data);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void onFileSelected(Intent data) {
		if(data != null) {
			Uri uri = data.getData();
			ContentResolver contentResolver = this.getContentResolver();
			// The display name decides the type; if the cursor is null or empty, or the name is
			// blank, isOk stays true and isImage false, so the file is passed on as a landscape.
			Cursor cursor = contentResolver.query(uri, null, null, null, null);
			boolean isImage = false;
			boolean isOk = true;
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					if(!TextUtils.isEmpty(name)) {
						// Locale.US keeps lowercasing independent of the device locale, so the
						// extension checks behave the same on every device.
						name = name.toLowerCase(Locale.US);
						if(name.endsWith(".yla")) {
							isImage = false;
						} else if(name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".png")) {
							isImage = true;
						} else {
							isOk = false;
						}
					}
				}
				cursor.close();
			}
			
			// Anything other than .yla, .jpeg, .jpg or .png is refused with a toast and the
			// gallery stays open.
			if(!isOk) {
				Toast.makeText(this, LocaleManager.translate("Landscape file must have an .yla extension?"), Toast.LENGTH_SHORT).show();
			} else {
				Intent result = new Intent();
				result.setData(uri);
				// EXTRA_IS_IMAGE tells the caller whether the URI is a photo or a landscape file.
				result.putExtra(EXTRA_IS_IMAGE, isImage);
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}
	
	private void deleteSelectedItems() {
		showProgress();
		// Deletion runs in the background via onCreateLoader below; onLoadFinished hides this
		// dialog and reloads the grid.
		getSupportLoaderManager().restartLoader(LOADER_DELETE, null, this);
	}

	private void showProgress() {
		// Not cancelable, so the grid cannot be used while deleting or sharing; each call creates
		// a new dialog.
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setCancelable(false);
		myProgressDialog.setMessage(LocaleManager.translate("Please wait..."));
		myProgressDialog.show();
	}

	private void reloadItems() {
		myProgressView.setVisibility(View.VISIBLE);
		myContentSection.setVisibility(View.GONE);
		loadItems();
	}


	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Also runs after each action's mode.finish(), so the selection is empty after delete,
		// share or properties.
		myAdapter.clearSelection();
		myIsSelecting = false;
		myAdapter.notifyDataSetChanged();
		myActionMode = null;
	}
	
	
	@Override
	protected void onDestroy() {
		// The adapter's resources are recycled before the activity is torn down.
		myAdapter.recycle();
		super.onDestroy();
	}


	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		// Only LOADER_DELETE uses these callbacks; the item loader has its own, so the id is not
		// checked.
		DeleteLandscapesLoader loader = new  DeleteLandscapesLoader(this);
		loader.setItems(myAdapter.getSelectedItems());
		return loader;
	}


	@Override
	public void onLoadFinished(Loader<Object> loader, Object items) {
		hideProgress();
		// Destroying the loader stops it delivering again; the reload then drops the deleted items
		// from the grid.
		getSupportLoaderManager().destroyLoader(loader.getId());
		reloadItems();
	}


	private void hideProgress() {
		// Does nothing when no dialog is showing, and clears the field so a later call does not
		// dismiss twice.
		if(myProgressDialog != null) {
			myProgressDialog.dismiss();
			myProgressDialog = null;
		}
	}
	

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.browse) {
			onBrowseLandscapeFile();
		}
	}


	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void onBrowseLandscapeFile() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// The wildcard type with EXTRA_MIME_TYPES limits the picker to application and image
		// types, covering landscape files and photos.
		intent.setType("*/*");
		Bundle bundle = new Bundle();
		bundle.putStringArray(Intent.EXTRA_MIME_TYPES, new String[]{"application/*", "image/*"});
		intent.putExtras(bundle);
		startActivityForResult(intent, RC_BROWSE_FILE);
	}
	
}

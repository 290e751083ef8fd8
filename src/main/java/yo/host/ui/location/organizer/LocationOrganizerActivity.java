/*
 * Lets the user manage an ordered list of saved locations, choose a home or a location that
 * follows the device, and return the result to the caller. onCreate reads the starting state from
 * intent extras and builds a drag-and-sort list with a header for the home or geolocation entry.
 * Searches open LocationSearchActivity for a result. Each chosen id goes through loadLocation,
 * which uses a cached LocationInfo or fetches JSON from the location server. applyLocationInfo
 * then uses pendingRequestCode to either change home or add a list item. finishWithResult packs
 * the ids, homeId, selection and geolocation state into the result intent.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.task.TaskEvent;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.ToolbarActivity;
import yo.host.ui.location.LocationContext;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;

public class LocationOrganizerActivity extends ToolbarActivity {

    /**
     * These static fields pass a search or view request from a short-lived instance, which
     * finishes at once in onCreate, to the onResume of an organizer instance. onPause clears
     * lastAction only.
     */
    public static String lastAction = null;
    public static String lastQuery = null;
    public static String lastDataString = null;
    private SwitchCompat geoSwitch;
    private ImageButton infoButton;
    private View geoLocationView;
	private DragSortListView listView;
	private LocationAdapter adapter;
	private ArrayList<LocationItem> items;
	private DragSortController dragController;
	private PopupMenu popupMenu;
	/**
	 * Holds the GeoLocationInfo tag of the header or the LocationItem of a row, depending on which
	 * view opened the popup. showItemMenu sets it, the menu listeners read it, and dismissal
	 * clears it.
	 */
	private Object popupTarget;
	private LinearLayout searchProgressContainer;
	private View errorView;
	private Button retryButton;
	/**
	 * Holds the id and display name of a location while its server request is running. If the name
	 * is set, the response listener writes it into the server JSON in place of the server's name.
	 */
	private String pendingLocationId;
	private String pendingLocationName;
	private JsonLoadTask locationRequest;
	/**
	 * Set in onActivityResult. applyLocationInfo reads it to decide whether a result becomes the
	 * home or a new list item. loadLocationFromJson does not set it, so that path reuses the last
	 * stored value, which starts at 0 (add).
	 */
	private int pendingRequestCode;
	private LocationContext globalLocationContext;
	private GeoLocationInfo geoLocationInfo;
	private SearchView searchView;
	private ImageView closeButton;
	private Drawable closeButtonDrawable;
	private String serverScriptUrl;
	private ArrayList<String> ids;
	private String selectedId;
	private String homeId;
	private String geoLocationId;
	private TextView currentLocationView;
	private TextView homeNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
        // A search or view intent does not build any UI. The request is stored in the static
        // fields and the original intent is returned as the result. onResume can then replay it.
        if (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			if (Intent.ACTION_SEARCH.equals(action)) {
				String query = intent.getStringExtra(SearchManager.QUERY);
                lastQuery = query;
			}
			if (Intent.ACTION_VIEW.equals(action)) {
                lastDataString = intent.getDataString();
			}

            lastAction = action;

			setResult(RESULT_OK, intent);
			finish();
			return;
        }

		serverScriptUrl = intent.getStringExtra("serverScriptUrl");
		
		ids = intent.getStringArrayListExtra("yo.app.ids");
		globalLocationContext = (LocationContext) intent.getSerializableExtra("globalLocationContext");
		geoLocationInfo = (GeoLocationInfo)intent.getSerializableExtra("geoLocationInfo");

		// Every geolocation id must already have a LocationInfo. The same check runs again in
		// finishWithResult and handlePropertiesResult.
		if (geoLocationInfo != null && geoLocationInfo.getLocationId() != null) {
			if (LocationInfoCollection.geti().get(geoLocationInfo.getLocationId()) == null) {
				throw new RuntimeException("no info for geo locationId=" + geoLocationInfo.getLocationId());
			}
		}

		readOnly = intent.getBooleanExtra("readOnly", false);
		selectOnChoice = intent.getBooleanExtra("selectOnChoice", false);
		selectedId = intent.getStringExtra("selectedId");
		geoLocationId = intent.getStringExtra("geoLocationId");
		geoLocationEnabled = intent.getBooleanExtra("geoLocationEnabled", false);
		homeId = intent.getStringExtra("homeId");

		if (serverScriptUrl == null) {
			throw new RuntimeException("myServerScriptUrl is null");
		}

		setContentView(R.layout.location_organizer_layout);

        getToolbar().setNavigationIcon(
                DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_up)));

        searchView = (SearchView) findViewById(R.id.search_view);
        initSearchView();

		listView = (DragSortListView)findViewById(R.id.orginaizerList);

		// Single-choice mode lets showItemMenu highlight the row whose popup is open, and lets the
		// dismiss listener clear that highlight.
		setListChoiceMode(listView, ListView.CHOICE_MODE_SINGLE);

		listView.setOnItemClickListener(this.itemClickListener);
        geoLocationView = getLayoutInflater().inflate(R.layout.geo_locaiton_layout, null);
		// Because of this header, ListView positions are one higher than adapter positions.
		// itemClickListener subtracts 1 and the dismiss listener adds 1.
		listView.addHeaderView(geoLocationView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This must run after the header is inflated. It also runs before the adapter exists,
        // which geoCheckedListener relies on to ignore the initial setChecked.
        initGeoLocationView();
		
		items = new ArrayList<LocationItem>();
		if (ids != null) {
			for (String id : ids) {
				LocationItem item = new LocationItem(id);
				items.add(item);
			}
		}

		adapter = new LocationAdapter(this, items);
		adapter.setInfoClickListener(this.rowClickListener);
		listView.setAdapter(adapter);

		listView.setDropListener(dropListener);
		listView.setRemoveListener(removeListener);
		listView.setDragScrollProfile(dragScrollProfile);

		// The numeric arguments are the drag handle id, the drag start mode and the remove mode of
		// the library's DragSortController constructor. Removals made through the controller
		// arrive in removeListener.
		dragController = new DragSortController(listView, 0, 2, 1);
		dragController.setRemoveEnabled(true);
		dragController.setBackgroundColor(0x00000000);

		// The same controller builds the floating view during a drag and reads touch events, so
		// both calls are needed for dragging to work.
		listView.setFloatViewManager(dragController);
		listView.setOnTouchListener(dragController);
		listView.setDragEnabled(true);

		if (ids != null && ids.indexOf(selectedId) != -1) {
		}

		searchProgressContainer = (LinearLayout)findViewById(R.id.search_progress_container);
		errorView = findViewById(R.id.errorView);
		errorView.setVisibility(View.GONE);
		((TextView)errorView.findViewById(R.id.label)).setText(LocaleManager.translate("Error"));
		retryButton = (Button)findViewById(R.id.retryButton);
        retryButton.setText(LocaleManager.translate("Retry"));
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(fabClickListener);

        // initSearchView expands the search field. Focus is moved to the list afterwards so the
        // field does not start focused.
        searchView.clearFocus();
        listView.requestFocus();
    }

    /**
     * Binds the searchable config of this activity to the SearchView. Through reflection it also
     * gets the private close button, which stays hidden and disabled while the query is empty. If
     * the field lookup fails, closeButton stays null and the text listener skips the toggling.
     */
    private void initSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(false);
        try {
            Field closeButtonField = SearchView.class.getDeclaredField("mCloseButton");
            closeButtonField.setAccessible(true);
            closeButton = (ImageView) closeButtonField.get(searchView);
            // The original icon is saved so onQueryTextChange can put it back once text is typed.
            closeButtonDrawable = closeButton.getDrawable();
            closeButton.setEnabled(false);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.transparent));
        } catch (Exception e) {
            Log2.log("Error finding close button", e);
        }

        searchView.setQueryHint(LocaleManager.translate("Location Search"));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // A query typed here always starts a search in add mode, never in current-location
                // mode.
                startLocationSearch(query, REQUEST_CODE_ADD_LOCATION);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Example: a query of "" leaves the close button disabled and transparent, while
                // "a" enables it and restores the saved icon.
                boolean enabled = newText.length() != 0;
                if (closeButton != null) {
                    closeButton.setEnabled(enabled);
                    Drawable drawable = enabled ? closeButtonDrawable :
                            getResources().getDrawable(R.drawable.transparent);
                    closeButton.setImageDrawable(drawable);
                }
                return true;
            }
        });
    }

	@Override
	protected void onDestroy() {
		// Cancelling the request keeps locationResponseListener from touching views after the
		// activity is destroyed.
		if (locationRequest != null) {
			locationRequest.cancel();
			locationRequest = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// An intent delivered to this existing instance is handled directly, without the
		// finish-and-replay path used in onCreate.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			startLocationSearch(intent.getStringExtra(SearchManager.QUERY), REQUEST_CODE_ADD_LOCATION);
		} else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			loadLocationFromJson(intent.getDataString());
		}
	}

	/**
	 * The literal "error" is ignored. On a parse failure jsonObject stays null and is still passed
	 * to JsonUtil. The geoname_id is normalized before it is looked up.
	 */
	private void loadLocationFromJson(String dataString) {
		if ("error".equals(dataString)) {
			return;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(dataString);
		} catch (JSONException e) {
			Log2.log(e);
		}
		String id = LocationUtil.normalizeId(JsonUtil.getString(jsonObject, "geoname_id"));
		String name = JsonUtil.getString(jsonObject, "name");
		loadLocation(id, name);
	}

    @Override
	protected void onPause() {
		super.onPause();
        // Only the action is cleared, so the request is replayed once. lastQuery and
        // lastDataString are kept.
        lastAction = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
        Log2.log("LocationOrganizerActivity.onResume(), ourHackBadDeviceSearchAction="+lastAction);
        if (lastAction != null ) {
			if (Intent.ACTION_SEARCH.equals(lastAction)) {
                startLocationSearch(lastQuery, REQUEST_CODE_ADD_LOCATION);
			}
			if (Intent.ACTION_VIEW.equals(lastAction)) {
                loadLocationFromJson(lastDataString);
			}
		}

		LocationManager manager = Host.getInstance().getAppSettings().getLocationManager();
		// The listener is detached while the switch is synced, so this programmatic change does
		// not request permissions or open settings. The switch is on only when both the stored
		// flag and system location are on.
		geoSwitch.setOnCheckedChangeListener(null);
		geoSwitch.setChecked(this.geoLocationEnabled && manager.isAndroidGeoLocationEnabled());
		geoSwitch.setOnCheckedChangeListener(geoCheckedListener);
    }

	/**
	 * The result returns to onActivityResult under requestCode. If the server URL is null, nothing
	 * starts and only a log entry is written. CLEAR_TOP is added to the launch flags.
	 */
	private void startLocationSearch(String query, int requestCode) {
		Intent intent = new Intent(this, LocationSearchActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);

		String locationServerUrl = YoServer.geti().locationServerUrl;
		if (locationServerUrl == null) {
			Log2.info("locationServerUrl is null, skipped");
			return;
		}

		intent.putExtra("extraServerUrl", locationServerUrl);
		String lang = LocaleManager.getLanguage(LocaleManager.getLocale());
		intent.putExtra("extraLanguage", lang);
		startActivityForResult(intent, requestCode);
	}

	private boolean readOnly = false;
	private boolean selectOnChoice = false;
	private boolean showGeoView = true;
	/**
	 * Mirrors the geolocation switch. updateHomeName and the properties menu use it to choose
	 * between geoLocationId and homeId.
	 */
	private boolean geoLocationEnabled = false;

	/**
	 * Hides the header and the list while a server request is running. showContent shows them
	 * again, with the header following showGeoView.
	 */
	private void hideContent() {
		if (geoLocationView == null) {
			throw new RuntimeException("myGeoLocationView is null, myServerUrl=" + serverScriptUrl);
		}
		this.geoLocationView.setVisibility(View.GONE);
		this.listView.setVisibility(View.GONE);
	}

	private void showContent() {
		this.geoLocationView.setVisibility(this.showGeoView ? View.VISIBLE : View.GONE);
		this.listView.setVisibility(View.VISIBLE);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @SuppressLint("NewApi")
	private void initGeoLocationView() {
		View homeViewBottom = geoLocationView.findViewById(R.id.home_bottom);
		homeViewBottom.setOnClickListener(homeClickListener);

		String label = LocaleManager.translate("Current Location");
		this.currentLocationView = (TextView)geoLocationView.findViewById(R.id.title_current_location);
		this.currentLocationView.setText(label);
		this.currentLocationView.setEnabled(geoLocationEnabled);

		this.currentLocationView.setOnClickListener(homeClickListener);

		this.homeNameView = (TextView)geoLocationView.findViewById(R.id.name_home);
		updateHomeName();

		View homeViewTop = geoLocationView.findViewById(R.id.home_top);
		homeViewTop.setOnClickListener(homeClickListener);

		this.infoButton = (ImageButton) geoLocationView.findViewById(R.id.info_button);
		infoButton.setOnClickListener(infoClickListener);
		infoButton.setTag(geoLocationInfo);


		this.geoSwitch = (SwitchCompat) geoLocationView.findViewById(R.id.switch_geo_location);
		// The listener is attached before setChecked, so the call below may fire it. It then
		// returns early because the adapter is not yet created.
		geoSwitch.setOnCheckedChangeListener(geoCheckedListener);
        LocationManager locationManager = Host.getInstance().getAppSettings().getLocationManager();
		geoSwitch.setChecked(this.geoLocationEnabled && locationManager.isAndroidGeoLocationEnabled());
	}

	/**
	 * Any open popup is dismissed first, so only one menu and one popupTarget exist at a time.
	 * Items are shown or hidden by target kind. The header gets "change" and possibly
	 * "properties". Rows get remove, properties and set-as-home.
	 */
	private void showItemMenu(View view) {
		Object target = view.getTag();
		boolean isGeo = target instanceof GeoLocationInfo;
		if (this.popupMenu != null) {
			this.popupMenu.dismiss();
			this.popupMenu = null;
			this.popupTarget = null;
		}
		// The popup is anchored to the info button. When the click came from the button itself,
		// findViewById returns that same view.
		View buttonView = view.findViewById(R.id.info_button);
		if (buttonView == null) {
			throw new RuntimeException("buttonView is null");
		}
		PopupMenu menu = new PopupMenu(this, buttonView);
		MenuInflater inflater = menu.getMenuInflater();
		inflater.inflate(R.menu.location_organizer_item_menu, menu.getMenu());
		Menu x = menu.getMenu();
		MenuItem removeItem = x.findItem(R.id.remove);
		removeItem.setTitle(LocaleManager.translate("Remove"));
		if (target instanceof GeoLocationInfo) {
			removeItem.setVisible(false);
		}

		MenuItem changeItem = x.findItem(R.id.change);
		changeItem.setTitle(LocaleManager.translate("Select a location"));
		if (!(target instanceof GeoLocationInfo)) {
			changeItem.setVisible(false);
		}

		MenuItem propItem = x.findItem(R.id.properties);
		propItem.setTitle(LocaleManager.translate("Location Properties"));

		// Because && binds tighter than ||, this hides properties on the header when geolocation
		// is on with no geoLocationId, or when homeId is null. Example: geolocation off and homeId
		// "123" keeps it visible. Geolocation on with a geoLocationId but no homeId hides it.
		if (isGeo && (geoLocationEnabled && geoLocationId == null || homeId == null)) {
			propItem.setVisible(false);
		}

		MenuItem setHomeItem = x.findItem(R.id.set_as_home);
		setHomeItem.setTitle(LocaleManager.translate("Set as Home"));

		if (isGeo) {
			setHomeItem.setVisible(false);
		}

		menu.setOnMenuItemClickListener(this.menuItemClickListener);
		menu.setOnDismissListener(this.menuDismissListener);

		if (!isGeo) {
			// getPositionForView counts the header, so the position already matches the ListView.
			int pos = listView.getPositionForView(view);
			setListItemChecked(listView, pos, true);
		}

		this.popupMenu = menu;
		this.popupTarget = target;

		menu.show();
	}

	/**
	 * Carries the global context and geolocation info. Callers add id, canDelete and the other
	 * per-target extras before starting it.
	 */
	private Intent createPropertiesIntent(LocationItem locationItem) {
		Intent intent = new Intent(this, LocationPropertiesActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("globalLocationContext", this.globalLocationContext);
		intent.putExtra("geoLocationInfo", this.geoLocationInfo);
		return intent;
	}

	private void setGeoLocationEnabled(boolean value) {
		// An unchanged value returns early, so repeated switch events cause no extra refresh.
		if (this.geoLocationEnabled == value) {
			return;
		}
		this.geoLocationEnabled = value;
		this.currentLocationView.setEnabled(value);
		adapter.notifyDataSetChanged();
		updateHomeName();
	}

	/**
	 * Linear scan of the adapter using StringUtils.equal. Returns null when the id is not listed.
	 */
	private LocationItem findItemById(String id) {
		LocationItem item;
		for (int i = 0; i < adapter.getCount(); i++) {
			item = adapter.getItem(i);
			if (StringUtils.equal(item.locationId, id)) {
                return item;
			}
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		finishWithResult(null);
	}

	/**
	 * Shows geoLocationId while geolocation is on, otherwise homeId. If there is no id or no
	 * cached info, the translated "Home" is shown followed by " ?". Example: geolocation on with
	 * geoLocationId null gives "Home ?".
	 */
	private void updateHomeName() {
		String id = this.homeId;
		if (this.geoLocationEnabled) {
			id = this.geoLocationId;
		}
		LocationInfo info = id != null ? LocationInfoCollection.geti().get(id) : null;
		String name = null;
		if (info != null) {
			name = info.getName();
		}
		if (name == null) {
			name = LocaleManager.translate("Home") + " ?";
		}
		this.homeNameView.setText(name);
	}

	/**
	 * Geolocation is turned off first. setChecked(false) fires geoCheckedListener, which may copy
	 * geoLocationId into a null homeId. The new id is then assigned, and only a real change
	 * triggers a refresh.
	 */
	private void setAsHome(String id) {
		setGeoLocationEnabled(false);
		this.geoSwitch.setChecked(false);
        if (!StringUtils.equal(this.homeId, id)) {
			this.homeId = id;
			updateHomeName();
			adapter.notifyDataSetChanged();
		}
	}

	private void removeItem(LocationItem item) {
		this.items.remove(item);
		adapter.notifyDataSetChanged();
	}

	/**
	 * A null adapter means onCreate stopped early on the forwarding path, so no result is built.
	 * Each listed id must have a LocationInfo, and so must a non-home selectedId. A missing one
	 * throws with the ids in the message.
	 */
	private void finishWithResult(String selectedId) {
		if (adapter == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, LocationOrganizerActivity.class);
		ArrayList<String> ids = new ArrayList<String>();

		int count = adapter.getCount();

		for (int i = 0; i < count; i++) {
			String locationId = adapter.getItem(i).locationId;
			if (LocationInfoCollection.geti().get(locationId) == null) {
				throw new RuntimeException("LocationInfo not found, locationId=" + locationId + ", selectedId=" + selectedId);
			}
			ids.add(locationId);
		}

		intent.putStringArrayListExtra("ids", ids);
		intent.putExtra("homeId", this.homeId);

		if (selectedId != null && !Location.ID_HOME.equals(selectedId)) {
			if (LocationInfoCollection.geti().get(selectedId) == null) {
				throw new RuntimeException("LocationInfo not found, selectedId=" + selectedId);
			}
		}

		if (geoLocationInfo != null && geoLocationInfo.getLocationId() != null) {
			if (LocationInfoCollection.geti().get(geoLocationInfo.getLocationId()) == null) {
				throw new RuntimeException("no info for geo locationId=" + geoLocationInfo.getLocationId());
			}
		}

		intent.putExtra("selectedId", selectedId);
		intent.putExtra("geoLocationEnabled", geoLocationEnabled);
		intent.putExtra("geoLocationInfo", geoLocationInfo);
		setResult(RESULT_OK, intent);
		finish();
	}

    /**
     * REQUEST_CODE_CURRENT_LOCATION is also the request code for the location permission, so
     * onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_CODE_ADD_LOCATION = 0;
    private static final int REQUEST_CODE_CURRENT_LOCATION = 1;

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data, such as a search left without choosing, changes nothing.
		if (data == null) {
			return;
		}
        switch (requestCode) {
            case REQUEST_CODE_CURRENT_LOCATION:
            case REQUEST_CODE_ADD_LOCATION:
			    // Stored before loadLocation because the server path applies the result later,
			    // from the response listener.
			    pendingRequestCode = requestCode;
                loadLocation(data.getStringExtra("extraLocationId"),
                        data.getStringExtra("extraName"));
                break;
            case REQUEST_CODE_PROPERTIES:
                handlePropertiesResult(data);
                break;
            // Any other request code must carry serverLocationInfoJsonText. A parse failure leaves
            // jsonObject null, and applyLocationInfo then skips the server-record step.
            default:
                String dataString = data.getStringExtra("serverLocationInfoJsonText");
                if (dataString == null) {
                    throw new RuntimeException("jsonText is null");
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(dataString);
                } catch (JSONException e) {
                    Log2.log(e);
                }
                applyLocationInfo(null, jsonObject);
                break;
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CURRENT_LOCATION:
                // An empty grantResults array counts as denied. Denial turns geolocation off and
                // unchecks the switch, which also runs geoCheckedListener.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    setGeoLocationEnabled(false);
                    geoSwitch.setChecked(false);
                }
                break;
        }
    }

	/**
	 * There are three outcomes. A geolocation result replaces geoLocationInfo. A deleted row is
	 * removed. Any other result refreshes the row name and home name from LocationInfoCollection,
	 * which must hold the id or the method throws.
	 */
	private void handlePropertiesResult(Intent data) {
		String id = data.getStringExtra("id");
		LocationItem item = findItemById(id);
		if (data.getBooleanExtra("isGeoLocation", false)) {
			this.geoLocationInfo = (GeoLocationInfo)data.getSerializableExtra("geoLocationInfo");
			if (this.geoLocationInfo != null && geoLocationInfo.getLocationId() != null) {
				if (LocationInfoCollection.geti().get(this.geoLocationInfo.getLocationId()) == null) {
					throw new RuntimeException("no info for geo locationId=" + this.geoLocationInfo.getLocationId());
				}
			}
		} else if (item != null && data.getBooleanExtra("isDeleted", false)) {
			Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("removeLocation").setLabel("LocationProperties").build());

			removeItem(item);
			adapter.notifyDataSetChanged();
		} else {
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info == null) {
				String text = "info not found, locationId=" + id;
				if (item == null) {
					text += ", item=null";
				} else {
					text += ", name=" + item.name;
				}
				throw new RuntimeException(text);
			}
			if (item != null) {
				item.name = info.getName();
			}
			updateHomeName();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * With JSON, the server record is stored in the collection and its id and server name replace
	 * the arguments. A JSONException leaves info null and the method returns. Without JSON, the
	 * given id is used because its info is already cached.
	 */
	private void applyLocationInfo(String id, JSONObject jsonObject) {
		if (jsonObject != null) {
			LocationInfo info = null;
			try {
				info = LocationInfoCollection.geti().readServerInfoFromJson(jsonObject);
				id = info.getId();
				info.setName(info.getServerInfo().getName());
			} catch (JSONException ignored) {
			}

			if (info == null) {
				Log2.warn("LocationOrganizerActivity.onActivityResult(), info is null, skipped");
				return;
			}
		}
		id = LocationUtil.normalizeId(id);
		// Example: after "change" in the header menu, pendingRequestCode is 1 and the id becomes
		// home. After the add button it is 0 and the id joins the list.
		if (pendingRequestCode == REQUEST_CODE_CURRENT_LOCATION) {
			Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("setAsHome").setLabel("search").build());
			setCurrentLocation(id);
		} else {
			addLocation(id);
		}
	}

	/**
	 * With geolocation on, setAsHome also turns it off. Otherwise only homeId and its label
	 * change.
	 */
	private void setCurrentLocation(String id) {
		if (this.geoLocationEnabled) {
			setAsHome(id);
		} else {
			this.homeId = id;
			updateHomeName();
		}
	}

	/**
	 * An id already in the list is not added twice. Example: with a home set and the list [A,
	 * B(demo), C], the new item goes to index 1. With no demo item it goes to the end. With no
	 * home it goes to index 0. Rows without info are logged and skipped over.
	 */
	private void addLocation(String id) {
		LocationItem item = findItemById(id);
		if (item == null) {
			item = new LocationItem(id);
			int addIndex = 0;
			if (this.homeId != null) {
				// new locations go before the first demo location, or to the end
				for (; addIndex < adapter.getCount(); addIndex++) {
					LocationItem item2 = adapter.getItem(addIndex);
					LocationInfo info = LocationInfoCollection.geti().get(item2.locationId);
					if (info == null) {
						Log2.info("info missing for " + item2.locationId);
					} else if (info.isDemo()) {
						break;
					}
				}
			}
			adapter.insertItem(addIndex, item);

		}


		// The first location added while no home exists also becomes the home.
		if (this.homeId == null) {
			this.homeId = id;
			updateHomeName();
		}

		// In selectOnChoice mode the new id is returned at once. This is skipped when exactly two
		// items exist and the list has no first child view yet.
		if (adapter.getCount() == 2 && listView.getChildAt(0) == null) {
			Log2.warn("LocationOrganizerActivity.onActivityResult(), firstView is null, skipped");
		} else if (selectOnChoice) {
			finishWithResult(id);
		}
	}
	
	/**
	 * A cached id is applied at once. Otherwise the id and name are kept in the pending fields and
	 * fetched from the server.
	 */
	private void loadLocation(String locationId, String name) {
		if (LocationInfoCollection.geti().get(locationId) != null) {
			applyLocationInfo(locationId, null);
		}
		else {
			this.pendingLocationId = locationId;
			this.pendingLocationName = name;
			requestLocationFromServer(locationId);
		}
	}

    /**
     * Handles actions for the header (change, properties) and for rows (remove, properties, set as
     * home). Returning true marks the click as consumed. Header properties use the geolocation id
     * while geolocation is on, otherwise homeId, and throw when that id is null.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int id = item.getItemId();
			Object target = popupTarget;
			boolean geoView = target instanceof GeoLocationInfo;
			boolean flag = false;
			LocationItem locationItem = null;
			Intent intent = null;
			if (geoView) {
				if (id == R.id.change) {
					startLocationSearch("", REQUEST_CODE_CURRENT_LOCATION);
					flag = true;
				}
				else if (id == R.id.properties) {
					intent = createPropertiesIntent(null);
					String locationId = homeId;
					if (geoLocationEnabled) {
						locationId = geoLocationInfo.getLocationId();
					}
					if (locationId == null) {
						throw new RuntimeException("locationId is null, myGeoLocationInfo..." + geoLocationInfo) ;
					}
					intent.putExtra("id", locationId);
					intent.putExtra("isGeoLocation", geoLocationEnabled);
					intent.putExtra("canDelete", false);
					startActivityForResult(intent, REQUEST_CODE_PROPERTIES);
					flag = true;
				}
				return flag;
			}
			locationItem = (LocationItem)target;
			if (id == R.id.remove) {
				Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("removeLocation").setLabel("popup").build());
				removeItem(locationItem);
				adapter.notifyDataSetChanged();
				return true;
			}

			if (id == R.id.properties) {
				Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("locationProperties").setLabel("popup").build());
				intent = createPropertiesIntent(locationItem);
				intent.putExtra("id", locationItem.locationId);
				intent.putExtra("name", locationItem.name);
				intent.putExtra("canDelete", true);
				startActivityForResult(intent, REQUEST_CODE_PROPERTIES);
				return true;
			}
			if (id == R.id.set_as_home) {
                Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("setAsHome").setLabel("popup").build());
				setAsHome(locationItem.locationId);
				updateHomeName();
				return true;
			}
			return flag;
		}
    	
    };
    
    private PopupMenu.OnDismissListener menuDismissListener = new PopupMenu.OnDismissListener() {

		@Override
		public void onDismiss(PopupMenu arg0) {
			// Only rows were checked when the menu opened. The adapter position is shifted by one
			// for the header. Example: adapter position 0 unchecks list position 1.
			if (popupTarget instanceof LocationItem) {
				LocationItem locationItem = (LocationItem)popupTarget;
				int pos = adapter.getPosition(locationItem);
				pos++;
				setListItemChecked(listView, pos, false);
			}

			popupMenu = null;
			popupTarget = null;
		}
    	
    };

    /**
     * A running request is cancelled first, so only one response reaches locationResponseListener.
     * The URL carries the id, version 2 and the current UI language. Content is hidden and the
     * progress view shown until the response arrives.
     */
    private void requestLocationFromServer(String id) {
		if (locationRequest != null) {
			locationRequest.cancel();
			locationRequest = null;
		}

		String locationScriptUrl = YoServer.geti().locationServerUrl + "/cgi-bin/wimo/server/index.pl";
		String url = locationScriptUrl + "?request=world&id=" + id + "&version=2";
		String lang = LocaleManager.getLanguage(LocaleManager.getLocale());
		url += "&lang=" + lang;
		locationRequest = new JsonLoadTask(url);

		locationRequest.onFinishSignal.add(this.locationResponseListener);
		locationRequest.start();

		hideContent();
		searchProgressContainer.setVisibility(View.VISIBLE);
	}

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position includes the header row, so 1 is subtracted to get the adapter index.
			LocationItem item = adapter.getItem(position - 1);
			String locationId = item.locationId;
			finishWithResult(locationId);
		}
    	
    };
    
    private View.OnClickListener infoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View convertView) {
			showItemMenu(convertView);
		}
    	
	};
	
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View convertView) {
			showItemMenu(convertView);
		}
    };
    
	private static final int REQUEST_CODE_PROPERTIES = 3;
	
	/**
	 * The progress view is always hidden first. A cancelled task is detached. A transport error,
	 * or a server error found in the JSON, shows the error view and a retry button that passes the
	 * error to the task's errorCallback. On that path the listener and locationRequest stay in
	 * place. On success the "l" sub-object, with any pending name written in, goes to
	 * applyLocationInfo.
	 */
	private EventListener locationResponseListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			final TaskEvent taskEvent = (TaskEvent)event;
			JSONObject jsonObject = null;
			
			searchProgressContainer.setVisibility(View.GONE);
			
			if (locationRequest.isCancelled()) {
				locationRequest.onFinishSignal.remove(this);
				locationRequest = null;
				return;
			}

			Exception e = locationRequest.getError();
			if (e == null) {
				jsonObject = locationRequest.getJsonObject();
				e = YoServer.findServerSideError(jsonObject);
			}

			if (e != null) {
				taskEvent.markHandled();
				errorView.setVisibility(View.VISIBLE);
				final Exception errorForClick = e;
				retryButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						errorView.setVisibility(View.GONE);
						searchProgressContainer.setVisibility(View.VISIBLE);
						taskEvent.errorCallback.handle(errorForClick, true);
					}});
				return;
			}
			showContent();
			
			locationRequest.onFinishSignal.remove(this);
			locationRequest = null;

			jsonObject = JsonUtil.getJsonObject(jsonObject, "l");

			if (pendingLocationName != null) {
				JsonUtil.putString(jsonObject, "name", pendingLocationName);
			}

			applyLocationInfo(pendingLocationId, jsonObject);
		}};

		private android.view.View.OnClickListener fabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLocationSearch("", REQUEST_CODE_ADD_LOCATION);
			}
		};

		/**
		 * With geolocation off and no home, the tap opens search in current-location mode.
		 * Otherwise it returns Location.ID_HOME as the selection.
		 */
		private android.view.View.OnClickListener homeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!LocationOrganizerActivity.this.geoLocationEnabled && homeId == null) {
					startLocationSearch("", REQUEST_CODE_CURRENT_LOCATION);
					return;
				}
				finishWithResult(Location.ID_HOME);
			}
		};

		/**
		 * Moves the item from one index to another. Its LocationInfo is then marked non-demo, so
		 * addLocation's demo boundary no longer stops at it.
		 */
		private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

			@Override
			public void drop(int from, int to) {
				LocationItem item = adapter.getItem(from);

				adapter.notifyDataSetChanged();
				adapter.remove(item);
				adapter.insert(item, to);

				// a moved location is no longer a demo one
				LocationInfo info = null;

				if (item.locationId != null) {
					info = LocationInfoCollection.geti().get(item.locationId);
				}

				if (info != null) {
					info.setDemo(false);
				} 
			}
		};

		/**
		 * Called when a row is removed through the drag controller. The analytics label records
		 * this as a swipe removal.
		 */
		private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {

			@Override
			public void remove(int pos) {
				Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction("removeLocation").setLabel("swipe").build());
				LocationItem item = adapter.getItem(pos);
				adapter.remove(item);
			}
		};

		/**
		 * Reads the switch itself rather than the argument. The null-adapter guard ignores the
		 * event fired during initGeoLocationView. Turning on asks for fine location on API 23+ and
		 * opens system location settings if location is off, ignoring devices that lack that
		 * screen. Turning off falls back to geoLocationId when no home is set.
		 */
		private CompoundButton.OnCheckedChangeListener geoCheckedListener = new CompoundButton.OnCheckedChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean value) {
				if (adapter == null) {
					return;
				}
				boolean isChecked = geoSwitch.isChecked();
				setGeoLocationEnabled(isChecked);
				if (isChecked) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_CURRENT_LOCATION);
                    }
					boolean enabled = Host.getInstance().getAppSettings().getLocationManager().isAndroidGeoLocationEnabled();
					if (!enabled) {
						try {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
						catch (ActivityNotFoundException e) {
							// no location settings screen on this device
						}
					}
				}
				else {
					if (homeId == null && geoLocationId != null) {
						homeId = geoLocationId;
					}
				}
				updateHomeName();
			}};

	/**
	 * w is the drag position inside the scroll region. Above 0.8 the speed is the item count
	 * divided by 0.001, for example 5 items give 5000. Below that it is linear, for example w =
	 * 0.5 gives 5.
	 */
	private DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return ((float) adapter.getCount()) / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};

	/**
	 * These wrappers keep the choice and check calls for the list in one place for showItemMenu
	 * and the dismiss listener.
	 */
	private static void setListChoiceMode(ListView listView, int value) {
		listView.setChoiceMode(value);
	}

	private static void setListItemChecked(ListView listView, int position, boolean value) {
		listView.setItemChecked(position, value);
	}
}

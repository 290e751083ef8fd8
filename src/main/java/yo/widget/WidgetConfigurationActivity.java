/*
 * Lets the user configure a home-screen widget: pick its location from a radio list of home, known
 * locations or a searched place, toggle its controls and set background transparency. onCreate
 * reads the widget id and fills the form. A new widget gets defaults, and an existing one gets
 * stored values from WidgetRegistry. buildResultIntent gathers the choices, saves the background
 * alpha and hands the intent to the widget manager. A new widget calls it from the Create button
 * and an existing one from onStop. Location search runs as a separate activity, and its chosen id
 * comes back through onActivityResult.
 */
package yo.widget;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.locale.LocaleManager;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;

public class WidgetConfigurationActivity extends AppCompatActivity {

	/**
	 * Read from EXTRA_APPWIDGET_ID; it is 0 when that extra is absent.
	 */
	private int widgetId;
	/**
	 * The location id written into the result. It is Location.ID_HOME by default, the stored id
	 * for an existing widget, or a searched location's id.
	 */
	private String selectedId;
	/**
	 * Decides only whether the switch is visible, not whether it is checked.
	 */
	private boolean showControls;
	private Switch showControlsSwitch;
	private int widgetType;
	private boolean newWidget;
	/**
	 * Maps the checked radio id back to a location id through locationIds. The id
	 * "select_location" opens search instead of changing the selection.
	 */
	private RadioGroup.OnCheckedChangeListener locationCheckListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			String id = locationIds.get(checkedId);
            Log2.log(id + " tapped");
			if ("select_location".equalsIgnoreCase(id)) {
				openLocationSearch();
			}
			else {
				selectedId = id;
			}
		}
	};
	/**
	 * Maps radio id to location id. populateLocations maps row 0 to home and numbers the listed
	 * locations from 1.
	 */
	private SparseArray<String> locationIds = new SparseArray<String>();
	
	/**
	 * widgetType is passed to the widget manager with the result, and type 3 starts new widgets
	 * with controls off.
	 */
	public WidgetConfigurationActivity(int widgetType) {
		super();
		this.widgetType = widgetType;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (Log2.debug) Log2.log("WidgetConfigurationActivity.onCreate()");

        // After a host init error the form is never filled. showControlsSwitch then stays null,
        // which makes onStop skip building a result.
        if (Host.getInstance().initError != null) return;
		
		Bundle extras = getIntent().getExtras();
		widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		
		setContentView(R.layout.widget_configuration_layout);
		
		TextView locationsLabel = (TextView)findViewById(R.id.locations_title);
		locationsLabel.setText(LocaleManager.translate("Locations"));
		
		applyIntent(getIntent());

		showControlsSwitch = (Switch)findViewById(R.id.show_controls_switch);
		showControlsSwitch.setText(LocaleManager.translate("Show controls"));
		showControlsSwitch.setVisibility(showControls ? View.VISIBLE : View.GONE);
		// The extra defaults to true, so an intent without it is treated as a new widget.
		newWidget = getIntent().getBooleanExtra("extra_new_widget", true);
		if (newWidget) {
			boolean checked = widgetType != 3;
			showControlsSwitch.setChecked(checked);
		}
		else {
			WidgetRegistry registry = Host.getInstance().getAppSettings().getWidgetRegistry();
			// An existing widget takes its switch state from its registry entry.
			WidgetState widget = registry.getWidget(widgetId);
			boolean checked = widget.getShowControls();
			showControlsSwitch.setChecked(checked);
		}
		
		TextView backgroundAlphaLabel = (TextView) findViewById(R.id.background_alpha_label);
		backgroundAlphaLabel.setText(LocaleManager.translate("Background"));

        // Only a new widget gets the Create button. An existing widget saves its choices when the
        // activity stops.
        findViewById(R.id.create_widget_button).setVisibility(newWidget ? View.VISIBLE : View.GONE);

		populateLocations();
	}
	
	@Override
	@SuppressLint("NewApi")
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		View view = null;
		// Returning null below Honeycomb leaves view creation to the default inflater.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) view = super.onCreateView(parent, name, context, attrs);
		return view;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (Log2.debug) Log2.log("WidgetConfigurationActivity.onDestroy()");
	}
	
	@Override
	protected void onStop() {
		// Existing widgets re-send their configuration on every stop. The null check covers an
		// onCreate that returned early.
		if (!newWidget && showControlsSwitch != null) buildResultIntent();
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	saveSettings();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	setIntent(intent);
    	applyIntent( intent);
    }

	private void applyIntent(Intent intent) {
		setIntent(intent);
    	Log2.log("WidgetConfigurationActivity.onNewIntent()");
	}
	
	private void populateLocations() {
		RadioGroup group = (RadioGroup)findViewById(R.id.widget_locations_radio_group);
		group.removeAllViews();
		// Adding a checked row fires the listener, so it is attached only after the rows exist.
		group.setOnCheckedChangeListener(null);
		LocationManager m = Host.getInstance().getAppSettings().getLocationManager();
		ArrayList<String> ids = m.getIds();
		locationIds.clear();

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RadioButton rb = new RadioButton(this);
		String homeId = m.getSafeHomeId();
		rb = new RadioButton(this);
		String name = LocaleManager.translate("Home");
		String homeName = null;
		// When the home location's name is known, the home row reads like "Home (Paris)".
		if (homeId != null) {
	    	LocationInfo info =  LocationInfoCollection.geti().get(homeId);
	    	if (info != null) homeName = info.getName();
		}

		String text = homeName == null ? name : name + " (" + homeName + ")";
		rb.setText(text);
		rb.setId(0);
		rb.setChecked(true);
        selectedId = Location.ID_HOME;
		// An existing widget starts from its stored location id. Row 0 maps to the home id, and a
		// matching later row is checked too, which unchecks row 0.
		if (!newWidget) selectedId = Host.getInstance().getAppSettings().getWidgetRegistry().getWidget(widgetId).locationId;

		locationIds.put(0, Location.ID_HOME);
		group.addView(rb, params);
		int id = 1;

		for(String locationId: ids) {
			LocationInfo info = LocationInfoCollection.geti().get(locationId);
			rb = new RadioButton(this);
			// Ids without a LocationInfo are skipped before taking a radio id, so radio ids stay
			// consecutive.
			if (info == null) continue;
			rb.setText(info.getName());
			rb.setId(id);
			if (StringUtils.equal(selectedId, locationId)) rb.setChecked(true);
			locationIds.put(id, locationId);
			group.addView(rb, params);
			id++;
		}
		group.setOnCheckedChangeListener(locationCheckListener);
		
		WidgetRegistry registry = Host.getInstance().getAppSettings().getWidgetRegistry();
		SeekBar backgroundAlphaSeekBar = (SeekBar)findViewById(R.id.background_alpha_seekBar);
		backgroundAlphaSeekBar.setVisibility(View.VISIBLE);
		// The registry keeps alpha as a fraction, and the bar shows it times 100: 0.4 shows as 40.
		backgroundAlphaSeekBar.setProgress((int)(registry.getBackgroundAlpha() * 100));

        Button createWidgetButton = (Button)findViewById(R.id.create_widget_button);
        createWidgetButton.setText(LocaleManager.translate("Create Widget"));
        createWidgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createWidgetAndFinish();
            }
        });

	}
	
	private void saveSettings() {
	}
	
	private void createWidgetAndFinish() {
        if (Log2.debug) Log2.log("createWidgetAndFinish(), widgetId=" + widgetId);
		// The result intent carries the widget id, location, controls flag and alpha back to the
		// caller before the activity closes.
		setResult(RESULT_OK, buildResultIntent());
        finish();
	}
	
	/**
	 * Building the result has side effects: it stores the background alpha in the registry and
	 * calls onWidgetConfigured. Each call therefore reapplies the configuration.
	 */
	private Intent buildResultIntent() {
		Intent intent = new Intent();
		intent.setClass(this, WidgetConfigurationActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra("selectedId", selectedId);
		boolean show = showControlsSwitch.isChecked();
		intent.putExtra("showControls", show);
        SeekBar backgroundAlphaSeekBar = (SeekBar)findViewById(R.id.background_alpha_seekBar);
		// Progress 40 is saved as 0.4, both in the registry and in the intent.
		Host.getInstance().getAppSettings().getWidgetRegistry().setBackgroundAlpha(((float)backgroundAlphaSeekBar.getProgress())/100);
		intent.putExtra("backgroundAlpha", ((float)backgroundAlphaSeekBar.getProgress())/100);
		
		Host.getInstance().getWidgetManager().onWidgetConfigured(this, widgetType, widgetId, intent);
		
		return intent;
	}
	
	private void openLocationSearch() {
		Intent intent = new Intent();
		intent.setClass(this, LocationSearchActivity.class);
		// SINGLE_TOP reuses a search activity already at the top rather than stacking a second
		// one.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, "");

		String serverUrl = YoServer.geti().locationServerUrl;
		// Search cannot start without a location server URL, so this throws instead of opening it.
		if (serverUrl == null) throw new RuntimeException("locationServerUrl is null, skipped");
		intent.putExtra("extraServerUrl", serverUrl);
		String language = LocaleManager.getLanguage(LocaleManager.getLocale());
		intent.putExtra("extraLanguage", language);
		// Request code 1 is the one onActivityResult handles.
		startActivityForResult(intent, 1);
	}
	
	private void onSuggestionSelected(String locationId, String label) {
		LocationInfo info =  LocationInfoCollection.geti().get(locationId);
        // An id unknown to LocationInfoCollection is logged and ignored, leaving the current
        // selection as it was.
        if (info == null) {
            Log2.error("onSuggestionSelected(), info is null, skipped");
            return;
        }
		selectLocation(info);
	}

	private void selectLocation(LocationInfo info) {
		RadioGroup group = (RadioGroup)findViewById(R.id.widget_locations_radio_group);
		
		// The searched place is written into row 0 rather than added as a row; locationIds still
		// maps row 0 to home.
		RadioButton rb = (RadioButton)group.getChildAt(0);
		String text = info.getName() + " (" + LocaleManager.translate("Tap to search for a location") + ")";
		rb.setText(text);
		rb.setChecked(true);
        // This must come after setChecked, because checking row 0 can fire the listener, which
        // would set the home id.
        selectedId = info.getId();
		group.setOnCheckedChangeListener(null);
		group.setOnCheckedChangeListener(locationCheckListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log2.log("onActivityResult, requestCode=" + requestCode);
		switch (requestCode) {
            case 1: {
					// The search activity returns the chosen id in extraLocationId; the selection
					// uses only the id, not the name.
					String locationId = data.getStringExtra("extraLocationId");
					String name = data.getStringExtra("extraName");
					onSuggestionSelected(locationId, name);
					break;
				}
		}
	}

	/**
	 * The value is read only in onCreate, so it affects the switch only if set before then.
	 */
	public void setShowControls(boolean b) {
		this.showControls = b;
		
	}
	
}

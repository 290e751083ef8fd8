/*
 * Shows the weather stations near a location and returns the user's pick to the calling screen.
 * onCreate reads the location id, coordinates and server script URL from the intent, adds a fixed
 * "Auto" row and, if both coordinates are present, starts a JSON load. When the load finishes, the
 * listener either shows an error view with a retry button or appends one row per station and
 * checks the row matching the location's current station. A tap passes the row to returnResult,
 * which turns its key into a provider and station id, sets them as the result and finishes.
 */
package yo.host.ui.location.properties;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.StationInfo;

public class StationListActivity extends AppCompatActivity {
    private ListView stationList;
    private Button retryButton;
    private StationAdapter adapter;
    private LinearLayout progressContainer;
    private View errorView;
    /**
     * Called when loadTask finishes. It handles three cases in this order: an error, a cancelled
     * task, and a successful load.
     */
    private EventListener loadListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            // On error the listener stays on the task and loadTask is not cleared. Retry hands the
            // error to the same task's error callback, so this listener fires again when it finishes.
            final TaskEvent taskEvent = (TaskEvent)e;
            // Kept in a local variable because the field is cleared further down while the task is
            // still needed for isCancelled and getJsonObject.
            JsonLoadTask loadTask = StationListActivity.this.loadTask;
            // The spinner is hidden in every outcome. The retry click shows it again.
            progressContainer.setVisibility(View.GONE);
            final Exception error = loadTask.getError();
            if (error != null) {
                Log2.log("onLoadFinish(), error...\n" + error.getMessage());
                taskEvent.markHandled();
                errorView.setVisibility(View.VISIBLE);
                // A new click listener replaces the previous one on each error, so Retry always
                // reuses the latest event's error and callback.
                retryButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        progressContainer.setVisibility(View.VISIBLE);
                        taskEvent.errorCallback.handle(error, true);
                    }
                });
                return;
            }
            // After this point the task is finished, so the listener is detached and the field is
            // cleared, which also keeps onDestroy from cancelling a task that has already
            // completed.
            StationListActivity.this.loadTask.onFinishSignal.remove(this);
            StationListActivity.this.loadTask = null;
            // A cancelled task adds no rows and leaves the list hidden.
            if (loadTask.isCancelled()) {
                return;
            }
            JSONObject jo = loadTask.getJsonObject();

            //highlight selected station
            StationInfo stationInfo = locationInfo.getStationInfo();
            String stationId = null;
            // With no station selected, stationId stays null, nothing can match, and the Auto row
            // ends up checked.
            if (stationInfo != null) stationId = stationInfo.getId();
            int selectedIndex = -1;

            JSONArray ar = JsonUtil.getJsonArray(jo, "station");
            // When the response has no "station" array, only the Auto row is shown.
            if (ar != null) {
                int count = ar.length();
                for (int i = 0; i < count; i++) {
                    try {
                        JSONObject item = (JSONObject)ar.get(i);
                        String id = item.getString("id");
                        String name = item.getString("name");
                        String type = item.getString("type");
                        // Keys are built so they can be matched against the stored station id. For
                        // example, a pws station with id "ABC1" gets the key "pws:ABC1", while any
                        // other type keeps its bare id and gets the translated "Airport" in front
                        // of its name.
                        String key = id;
                        if (StringUtils.equal(type, "pws")) {
                            key = "pws:" + id;
                        } else {
                            name = LocaleManager.translate("Airport") + " " + name;
                        }
                        // Matching uses the key, so a selected pws station must be stored with its
                        // "pws:" prefix to be highlighted. If several entries match, the last one
                        // wins.
                        if (stationId != null && StringUtils.equal(stationId, key)) selectedIndex = i;
                        StationItem station = new StationItem(key, name);
                        // The row summary shows the raw id, without the "pws:" prefix.
                        station.summary = id;
                        station.json = item;
                        adapter.add(station);
                    }
                    catch (JSONException exception) {
                        Log2.logException(exception);
                        break;
                    }
                }
            }
            showStationList();
            // + 1 is because of "Auto" station
            final int position = selectedIndex + 1;
            // The check is posted to the list's message queue, so it runs after this callback has
            // returned.
            stationList.post(new Runnable() {
                @Override
                public void run() {
                    if (position != -1) {
                        stationList.setItemChecked(position, true);
                    }
                }
            });

        }
    };
    private JsonLoadTask loadTask;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions map directly onto adapter indexes, so tapping row 0 returns the Auto item.
            StationItem station = adapter.getItem(position);
            returnResult(station);
        }
    };
    private String myLocationId;
    private LocationInfo locationInfo;
    /**
     * NaN means the coordinate was not supplied. If either coordinate is NaN, no load starts and
     * only Auto can be chosen.
     */
    private double myLatitude = Double.NaN;
    private double myLongitude = Double.NaN;
    private String serverScriptUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.station_list);

        myLatitude = getIntent().getDoubleExtra("extraLatitudeId", Double.NaN);
        myLongitude = getIntent().getDoubleExtra("extraLongitudeId", Double.NaN);
        myLocationId = getIntent().getStringExtra("extraLocationId");
        // Both the location id and the server URL are required. A missing one makes onCreate
        // throw.
        if (myLocationId == null) throw new RuntimeException("locationId missing");
        // The looked-up location supplies the screen title and the currently selected station.
        locationInfo = LocationInfoCollection.geti().get(myLocationId);

        serverScriptUrl = getIntent().getStringExtra("extraServerScriptUrl");
        if (serverScriptUrl == null) throw new RuntimeException("myServerScriptUrl is null");

        this.setTitle(locationInfo.getName() + " / " + LocaleManager.translate("Weather station"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new StationAdapter(this, R.layout.station_item_layout, new ArrayList<StationItem>());

        stationList = (ListView)findViewById(R.id.station_list);
        stationList.setAdapter(adapter);
        stationList.setOnItemClickListener(itemClickListener);


        progressContainer = (LinearLayout)findViewById(R.id.progress_container);
        errorView = findViewById(R.id.errorView);
        errorView.setVisibility(View.GONE);
        TextView label = (TextView)errorView.findViewById(R.id.label);
        label.setText(LocaleManager.translate("Error"));
        retryButton = (Button) findViewById(R.id.retryButton);
        retryButton.setText(LocaleManager.translate("Retry"));

        // The empty key marks Auto. returnResult treats it as "no station" and returns a null id
        // and provider.
        StationItem auto = new StationItem("", LocaleManager.translate("Auto"));
        auto.summary = LocaleManager.translate("We recommend");
        adapter.add(auto);

        // Loading needs both coordinates. Otherwise the list shows just the Auto row.
        if (!Double.isNaN(myLatitude) && !Double.isNaN(myLongitude)) {
            startLoad();
        }

    }

    @Override
    protected void onDestroy() {
        // The listener is detached before cancelling so that it is not called for a destroyed
        // activity.
        if (loadTask != null) {
            loadTask.onFinishSignal.remove(loadListener);
            loadTask.cancel();
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView (View parent, String name, Context context, AttributeSet attrs) {
        // On API levels below Honeycomb this returns null instead of calling the superclass
        // method.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? super.onCreateView(parent, name, context, attrs) : null;
    }

    private void startLoad() {
        // Any earlier task is cancelled before a new one replaces the field.
        if (loadTask != null) {
            Log2.warn("myLoadTask is not null");
            loadTask.cancel();
        }

        // For example, lat 55.75 and lon 37.61 give serverScriptUrl +
        // "?request=station_list&lat=55.75&lon=37.61". The values use Java's default
        // double-to-string form.
        String url = serverScriptUrl + "?request=station_list" + "&lat=" + myLatitude + "&lon=" + myLongitude;
        // The list stays hidden while loading and is shown only after a successful parse.
        hideStationList();
        progressContainer.setVisibility(View.VISIBLE);

        loadTask = new JsonLoadTask(url);
        loadTask.onFinishSignal.add(loadListener);
        loadTask.start();

    }



    /**
     * Auto yields a null id and a null provider. The key "pws:ABC1" yields id "pws:ABC1" with
     * provider "wunderground". Any other key yields that key with provider "metar". The station's
     * JSON is attached as text.
     */
    private void returnResult(StationItem station) {
        Intent intent = new Intent();
        intent.setClass(this, StationListActivity.class);
        String id = null;
        String provider = null;
        if (!StringUtils.equal(station.key, "")) {
            id = station.key;
            provider = "metar";
            if (id.indexOf("pws:") != -1) {
                provider = "wunderground";
            }
        }
        intent.putExtra("extraProviderId", provider);
        intent.putExtra("extraStationId", id);
        intent.putExtra("extraStationJson", JsonUtil.toText(station.json));
        this.setResult(RESULT_OK, intent);
        this.finish();
    }


    private void hideStationList() {
        stationList.setVisibility(View.GONE);
    }

    private void showStationList() {
        stationList.setVisibility(View.VISIBLE);
    }

    /**
     * key holds the matched and returned form (the prefixed id for pws, otherwise the bare id).
     * summary and json stay null until they are set.
     */
    private static class StationItem {
        public String summary;
        public String key;
        public String title;
        public JSONObject json;
        public StationItem(String key, String title) {
            this.key = key;
            this.title = title;
        }
    }



    /**
     * Like ItemSummaryAdapter, but the summary is plain text and its view is hidden when the item
     * has no summary.
     */
    private static class StationAdapter extends ArrayAdapter<StationItem> {

        private LayoutInflater inflater;
        private int layoutResource;

        public StationAdapter(Context context, int layoutResource, List<StationItem> items) {
            super(context, layoutResource, items);
            this.layoutResource = layoutResource;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) convertView = inflater.inflate(this.layoutResource, parent, false);
            StationItem item = getItem(position);
            TextView title = (TextView)convertView.findViewById(R.id.title);
            title.setText(item.title);

            boolean hasSummary = item.summary != null;

            TextView summaryView = (TextView)convertView.findViewById(R.id.summary);
            summaryView.setVisibility(hasSummary ? View.VISIBLE : View.GONE);
            // Text is set only when the summary is shown. A recycled row's old text stays, but
            // hidden.
            if (hasSummary) summaryView.setText(item.summary);

            convertView.setTag(item);
            return convertView;
        }
    }
}

/*
 * Runs a Leanback search screen that queries a location suggestion server as the user types or
 * speaks, shows each match as a row, and finishes the hosting activity with the chosen location's
 * id and name. Query changes and submits go through one reused SearchRunnable, which is debounced
 * by 300 ms on the handler and calls startSearch. startSearch builds the URL and starts a
 * JsonLoadTask, and searchFinishListener turns its response into rows in resultsAdapter. A click
 * reaches selectLocation, which either returns a cached LocationInfo at once or pushes a
 * LocationInfoLoadFragment whose completion flows through locationLoadListener, applyLocationJson
 * and returnLocation.
 */
package yo.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v17.leanback.app.SearchFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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
import rs.lib.util.CharUtil;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;

public class TvLocationSearchFragment extends SearchFragment implements SearchFragment.SearchResultProvider {
    private ArrayObjectAdapter resultsAdapter;
    /**
     * The running search load; startSearch sets it, and it is cleared only in the finish listener
     * after a load without error.
     */
    private JsonLoadTask myLoadTask;
    private String lastQuery;
    private String language;
    private String serverUrl;
    private LocationInfoLoadFragment loadFragment;
    private String pendingLocationId;
    /**
     * Kept together with lastError from the latest failed load so that clicking the error row can
     * hand that error back to its callback.
     */
    private TaskEvent.ErrorCallback errorSource;
    private Exception lastError;
    /**
     * Name from the clicked result row; applyLocationJson writes it into the server JSON and
     * returnLocation puts it into the result intent.
     */
    private String pendingName;
    private EventListener searchFinishListener;
    private EventListener locationLoadListener;
    private final Handler handler = new Handler();
    /**
     * One runnable is reused, so overwriting its query and reposting it means only the latest
     * query is ever searched.
     */
    private TvLocationSearchFragment.SearchRunnable searchRunnable;

    public TvLocationSearchFragment() {
        // On error, all rows are replaced by one clickable error row. On success, the listener
        // detaches itself, drops myLoadTask and, unless the task was cancelled, adds one row per
        // result item.
        this.searchFinishListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                TaskEvent taskEvent = (TaskEvent)event;
                JsonLoadTask task = TvLocationSearchFragment.this.myLoadTask;
                Exception error = task.getError();
                // Also removes the "Loading..." row that startSearch added.
                TvLocationSearchFragment.this.resultsAdapter.clear();
                if(error != null) {
                    Log2.log("onLoadFinish(), error...\n" + error.getMessage());
                    taskEvent.markHandled();
                    Row errorRow = new Row(new TvLocationSearchFragment.SearchHeaderItem("error", LocaleManager.translate("Network error") + ". " + LocaleManager.translate("Click to try again."), (String)null));
                    TvLocationSearchFragment.this.resultsAdapter.add(errorRow);
                    TvLocationSearchFragment.this.errorSource = taskEvent.errorCallback;
                    TvLocationSearchFragment.this.lastError = error;
                } else {
                    TvLocationSearchFragment.this.myLoadTask.onFinishSignal.remove(this);
                    TvLocationSearchFragment.this.myLoadTask = null;
                    if(!task.isCancelled()) {
                        boolean ideographic = CharUtil.isIdeographic(TvLocationSearchFragment.this.lastQuery);
                        JSONArray results = task.getJsonArray();
                        // The "nothing found" row uses the same threshold as onQueryTextChange, 3+
                        // characters or ideographic; a submitted 2-letter query like "Pa" with
                        // zero results leaves the list empty.
                        if(results.length() == 0 && (ideographic || TvLocationSearchFragment.this.lastQuery.length() > 2)) {
                            Row infoRow = new Row(new TvLocationSearchFragment.SearchHeaderItem("info", LocaleManager.format("Nothing was found for \"{0}\"", new String[]{TvLocationSearchFragment.this.lastQuery}), (String)null));
                            TvLocationSearchFragment.this.resultsAdapter.add(infoRow);
                        }

                        int count = results.length();

                        for(int index = 0; index < count; index++) {
                            try {
                                JSONObject item = (JSONObject)results.get(index);
                                String geonameId = item.getString("geoname_id");
                                String value = item.getString("value");
                                // The whole item JSON rides along as the row payload and is parsed
                                // back in onRowClicked to read geoname_id and name.
                                String payload = JsonUtil.toText(item);
                                Row row = new Row(new TvLocationSearchFragment.SearchHeaderItem(geonameId, value, payload));
                                TvLocationSearchFragment.this.resultsAdapter.add(row);
                            } catch (JSONException e) {
                                Log2.logException(e);
                                // A malformed item ends the loop, keeping the rows already added.
                                return;
                            }
                        }

                    }
                }
            }
        };
        // Detaches itself and clears loadFragment so a later selectLocation may start a new load.
        // A null locationJson returns nothing and leaves the search screen open.
        this.locationLoadListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                TvLocationSearchFragment.this.loadFragment.finishSignal.remove(this);
                String locationId = TvLocationSearchFragment.this.loadFragment.locationId;
                JSONObject locationJson = TvLocationSearchFragment.this.loadFragment.locationJson;
                TvLocationSearchFragment.this.loadFragment = null;
                if(locationJson != null) {
                    TvLocationSearchFragment.this.applyLocationJson(locationId, locationJson);
                }
            }
        };
        this.searchRunnable = new TvLocationSearchFragment.SearchRunnable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(" - " + LocaleManager.translate("Location Search"));
        // Server base URL and language come from the launching intent's extras; buildSearchUrl
        // appends to them.
        this.serverUrl = this.getActivity().getIntent().getStringExtra("extraLocationServerUrl");
        this.language = this.getActivity().getIntent().getStringExtra("extraLanguage");
        this.resultsAdapter = new ArrayObjectAdapter(new SearchResultPresenter());
        this.setSearchResultProvider(this);
        this.setOnItemViewClickedListener(new TvLocationSearchFragment.ItemClickListener());
        if(!this.hasPermission("android.permission.RECORD_AUDIO")) {
            // Without the permission speech goes through the external recognizer
            this.setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        // Request code 16 is the one onActivityResult reacts to.
                        TvLocationSearchFragment.this.startActivityForResult(TvLocationSearchFragment.this.getRecognizerIntent(), 16);
                    } catch (ActivityNotFoundException e) {
                        Log2.logError("Cannot find activity for speech recognizer", e);
                    }

                }
            });
        }

    }

    @Override
    public void onPause() {
        // Drops any pending debounced search and cancels the running load so no results arrive
        // while paused.
        this.handler.removeCallbacksAndMessages((Object)null);
        if(this.myLoadTask != null) {
            this.myLoadTask.cancel();
        }

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        // A non-OK result code falls through to the empty default case, so nothing happens.
        case 16:
            switch(resultCode) {
            // Only RESULT_OK sets and submits the recognized text; any other code
            // or result is ignored.
            case Activity.RESULT_OK:
                // Hands the recognizer's result intent to the search bar with submit set to true.
                this.setSearchQuery(data, true);
                return;
            default:
            }
        default:
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return this.resultsAdapter;
    }

    /**
     * Queries under 3 characters that aren't ideographic cancel any pending or running search and
     * return false. Longer ones restart the 300 ms delay, so typing "Paris" quickly starts one
     * search for "Paris" instead of one per letter.
     */
    @Override
    public boolean onQueryTextChange(String newQuery) {
        this.resultsAdapter.clear();
        boolean handled;
        if(!CharUtil.isIdeographic(newQuery) && newQuery.length() < 3) {
            this.handler.removeCallbacks(this.searchRunnable);
            if(this.myLoadTask != null) this.myLoadTask.cancel();
            handled = false;
        } else {
            handled = true;
            if(!TextUtils.isEmpty(newQuery)) {
                this.searchRunnable.query = newQuery;
                this.handler.removeCallbacks(this.searchRunnable);
                this.handler.postDelayed(this.searchRunnable, 300L);
            }
        }

        return handled;
    }

    /**
     * Unlike onQueryTextChange, a submit has no length threshold but is still debounced.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        this.resultsAdapter.clear();
        if(!TextUtils.isEmpty(query)) {
            this.searchRunnable.query = query;
            this.handler.removeCallbacks(this.searchRunnable);
            this.handler.postDelayed(this.searchRunnable, 300L);
        }

        return true;
    }

    private boolean hasPermission(String permission) {
        Context context = this.getActivity();
        int result = context.getPackageManager().checkPermission(permission, context.getPackageName());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * lastQuery must be set before the load starts because the finish listener reads it to decide
     * on the "nothing found" row. A null URL adds no row and starts no load.
     */
    private void startSearch(String query) {
        this.lastQuery = query;
        if(this.myLoadTask != null) {
            Log2.warn("myLoadTask is not null");
            this.myLoadTask.cancel();
        }

        String url = this.buildSearchUrl(query);
        if(url != null) {
            Row loadingRow = new Row(new TvLocationSearchFragment.SearchHeaderItem("info", LocaleManager.translate("Loading") + "...", (String)null));
            this.resultsAdapter.add(loadingRow);
            this.myLoadTask = new JsonLoadTask(url);
            this.myLoadTask.onFinishSignal.add(this.searchFinishListener);
            this.myLoadTask.start();
        }
    }

    @Nullable
    private String buildSearchUrl(String query) {
        String encodedQuery;
        try {
            encodedQuery = URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log2.logException(e);
            return null;
        }

        boolean ideographic = CharUtil.isIdeographic(query);
        boolean latin = CharUtil.isLatin(query);
        int minTermLength;
        if(ideographic) {
            minTermLength = 1;
        } else {
            minTermLength = -1;
        }

        StringBuilder builder = (new StringBuilder()).append(this.serverUrl).append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=").append(encodedQuery);
        String url = builder.toString();
        url = url + "&max_response_count=100";
        if(minTermLength != -1) {
            url = url + "&min_term_length=" + minTermLength;
        }

        if(latin) {
            url = url + "&respond_english_names";
        }

        if(this.language != null) {
            url = url + "&lang=" + this.language;
        }

        return url;
    }

    /**
     * A location already in LocationInfoCollection returns immediately. Otherwise a
     * LocationInfoLoadFragment replaces main_dock on the back stack, and only one such load may
     * run at a time, since a second one throws.
     */
    private void selectLocation(String locationId, String name) {
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if(info != null) {
            this.pendingName = name;
            this.returnLocation(locationId, info);
        } else {
            this.pendingLocationId = locationId;
            this.pendingName = name;
            if(this.loadFragment != null) {
                throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
            }

            this.loadFragment = new LocationInfoLoadFragment();
            this.loadFragment.locationId = locationId;
            this.loadFragment.locationName = name;
            this.loadFragment.finishSignal.add(this.locationLoadListener);
            this.getFragmentManager().beginTransaction().replace(R.id.main_dock, this.loadFragment).addToBackStack((String)null).commit();
        }

    }

    /**
     * The clicked row's name replaces the server's "name" before parsing. Unparseable JSON gives
     * null info, so returnLocation only logs.
     */
    private void applyLocationJson(String locationId, JSONObject locationJson) {
        if(this.pendingName != null) {
            JsonUtil.putString(locationJson, "name", this.pendingName);
        }

        LocationInfo info = null;

        try {
            info = LocationInfoCollection.geti().readServerInfoFromJson(locationJson);
        } catch (JSONException e) {
            // Unreadable server data leaves the info null
        }

        this.returnLocation(locationId, info);
    }

    /**
     * Finishes the activity with RESULT_OK, the normalized id and pendingName; null info leaves
     * the screen as it is.
     */
    private void returnLocation(String locationId, LocationInfo info) {
        if(info == null) {
            Log2.trace("info is null, skipped");
        } else {
            String normalizedId = LocationUtil.normalizeId(locationId);
            Intent result = new Intent();
            result.putExtra("extraLocationId", normalizedId);
            // pendingName holds the name of the clicked row.
            result.putExtra("extraName", this.pendingName);
            this.getActivity().setResult(Activity.RESULT_OK, result);
            this.getActivity().finish();
        }
    }

    private final class ItemClickListener implements OnItemViewClickedListener {
        private ItemClickListener() {
        }

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) {
            this.onRowClicked(itemViewHolder, item, rowViewHolder, (Row)row);
        }

        public void onRowClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            TvLocationSearchFragment.SearchHeaderItem headerItem = (TvLocationSearchFragment.SearchHeaderItem)item;
            if(StringUtils.isEqual(headerItem.type, "error")) {
                TvLocationSearchFragment.this.errorSource.handle(TvLocationSearchFragment.this.lastError, true);
                TvLocationSearchFragment.this.resultsAdapter.clear();
            } else {
                if(StringUtils.isEqual(headerItem.type, "info")) {
                    return;
                }

                JSONObject json = null;

                try {
                    json = new JSONObject(headerItem.payload);
                } catch (JSONException e) {
                    Log2.logException(e);
                }

                String locationId = LocationUtil.normalizeId(JsonUtil.getString(json, "geoname_id"));
                String name = JsonUtil.getString(json, "name");
                TvLocationSearchFragment.this.selectLocation(locationId, name);
            }

        }
    }

    /**
     * type is "error", "info" or, for a result row, its geoname_id; payload is null for every
     * non-result row.
     */
    private static class SearchHeaderItem extends HeaderItem {
        public String type;
        public String title;
        public String payload;

        public SearchHeaderItem(String type, String title, String payload) {
            super(title);
            this.title = title;
            this.type = type;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return this.title;
        }
    }

    /**
     * query is written by the fragment just before each post; run reads it when the delay expires.
     */
    private class SearchRunnable implements Runnable {
        public String query;

        private SearchRunnable() {
        }

        @Override
        public void run() {
            TvLocationSearchFragment.this.startSearch(this.query);
        }
    }
}

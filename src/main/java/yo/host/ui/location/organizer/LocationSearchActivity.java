/*
 * Runs lookups on a worker thread that queries the suggestion content provider under
 * SUGGEST_AUTHORITY with SearchManager.SUGGEST_URI_PATH_QUERY and the encoded text, then hands the
 * resulting cursor to the list's SimpleCursorAdapter on the UI thread. The fields searching,
 * pendingQuery and cleared are touched only on the UI thread and keep at most one lookup running.
 * Newer text waits in pendingQuery and is looked up when the running lookup ends, and cleared
 * discards a result that arrives after the text was emptied. Each row's SUGGEST_COLUMN_INTENT_DATA
 * holds the place JSON, which onPlacePicked turns into the result extras.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;

import yo.app.R;
import yo.lib.model.location.LocationUtil;

/**
 * Location search. Typed text is looked up through LocationSuggestionProvider and the places found
 * are listed; a picked place (from the list, or a suggestion of the search view, which arrives as
 * a VIEW intent with the place's JSON) closes the screen with extraLocationId and extraName.
 * "initialHomeSearch" is handed back as it came.
 */
public class LocationSearchActivity extends AppCompatActivity {
    /**
     * Authority of LocationSuggestionProvider, as in the manifest and the searchable xml.
     */
    public static final String SUGGEST_AUTHORITY = "yo.app.locationsuggestion";

    private SearchView searchView;
    private SimpleCursorAdapter adapter;
    /**
     * The latest text not yet looked up; each newer text replaces it, so only the last one waiting
     * is run.
     */
    private String pendingQuery;
    /**
     * True from the start of a worker thread until its result is handled on the UI thread.
     */
    private boolean searching = false;
    /**
     * Set when the text is emptied, so a result arriving later is closed instead of shown.
     */
    private boolean cleared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("extraServerUrl") == null) {
            throw new RuntimeException("extraServerUrl is null");
        }
        setContentView(R.layout.location_search_layout);
        setTitle(LocaleManager.translate("Location Search"));

        adapter = new SimpleCursorAdapter(this, R.layout.station_item_layout, null,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2},
                new int[]{R.id.title, R.id.summary}, 0);
        ListView list = (ListView) findViewById(R.id.search_results);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                // The place JSON is read from the row's intent-data column; rows whose data is
                // "error" are filtered out in onPlacePicked.
                onPlacePicked(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
            }
        });

        searchView = (SearchView) findViewById(R.id.search_view);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(false);
        searchView.setQueryHint(LocaleManager.translate("Location Search"));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // Returning true marks the submit as handled here, so the search view does not
                // fire its own search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke starts a lookup, or queues it if one is already running.
                search(newText);
                return true;
            }
        });
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        if (query != null) {
            // An incoming query is put into the field without submitting it; the text listener
            // starts the lookup.
            searchView.setQuery(query, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Suggestion taps in the search view arrive as VIEW intents whose data string is the
            // place JSON.
            onPlacePicked(intent.getDataString());
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            search(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    protected void onDestroy() {
        // Changing to a null cursor closes the one the list held.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * One lookup runs at a time, off the main thread; text typed meanwhile is looked up when it
     * ends. Empty text clears the list.
     */
    private void search(String query) {
        if (query == null || query.trim().length() == 0) {
            pendingQuery = null;
            cleared = true;
            adapter.changeCursor(null);
            return;
        }
        cleared = false;
        // Trimmed first: "  Paris " is looked up as "Paris".
        pendingQuery = query.trim();
        // While a lookup runs only pendingQuery changes: typing "P", "Pa", "Par" quickly runs "P"
        // and then "Par", skipping "Pa".
        if (searching) {
            return;
        }
        searching = true;
        // The term is taken and pendingQuery cleared before the thread starts, so when it finishes
        // pendingQuery holds only text typed since.
        final String term = pendingQuery;
        pendingQuery = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Uri.encode escapes the term for the path: "New York" becomes "New%20York".
                Uri uri = Uri.parse("content://" + SUGGEST_AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(term));
                // The cursor may be null; changeCursor(null) then leaves the list empty.
                final Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset before the checks so the next search can start even when this
                        // result is dropped.
                        searching = false;
                        if (isDestroyed() || cleared) {
                            // A cursor that is not handed to the adapter has to be closed here.
                            if (cursor != null) cursor.close();
                            return;
                        }
                        adapter.changeCursor(cursor);
                        if (pendingQuery != null) {
                            // The queued text is looked up next; with searching now false it
                            // starts at once.
                            search(pendingQuery);
                        }
                    }
                });
            }
        }, "LocationSearch").start();
    }

    /**
     * A row without a place ("nothing found", errors) carries "error" instead of JSON and is
     * ignored.
     */
    private void onPlacePicked(String dataString) {
        if (dataString == null || "error".equals(dataString)) {
            return;
        }
        JSONObject json;
        try {
            // Data that is not valid JSON is logged and the screen stays open.
            json = new JSONObject(dataString);
        } catch (JSONException e) {
            Log2.log(e);
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("extraLocationId", LocationUtil.normalizeId(JsonUtil.getString(json, "geoname_id")));
        intent.putExtra("extraName", JsonUtil.getString(json, "name"));
        // The caller gets back the value it passed in, or false when none was given.
        intent.putExtra("initialHomeSearch", getIntent().getBooleanExtra("initialHomeSearch", false));
        setResult(RESULT_OK, intent);
        finish();
    }
}

package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ServerStandIn;

import yo.host.Host;
import yo.lib.model.server.YoServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class LocationSuggestionProviderTest {

    @Test
    public void suggestsPlacesFoundByTheServer() throws Exception {
        ServerStandIn server = ServerStandIn.start(0);
        try {
            YoServer.geti().locationServerUrl = server.getUrl();
            Robolectric.setupContentProvider(LocationSuggestionProvider.class, LocationSearchActivity.SUGGEST_AUTHORITY);
            Uri uri = Uri.parse("content://" + LocationSearchActivity.SUGGEST_AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/prag");
            Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);

            assertTrue(cursor.moveToFirst());
            assertEquals("Prague", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            JSONObject place = new JSONObject(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
            assertEquals("3067696", place.getString("geoname_id"));
        } finally {
            server.stop();
        }
    }
}

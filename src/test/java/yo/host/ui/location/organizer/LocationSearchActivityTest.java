/*
 * Checks that LocationSearchActivity, started as a search with an empty query, returns a picked
 * suggestion as its result and finishes. The activity is first built and resumed. A VIEW intent
 * whose data URI carries the suggestion as JSON is then delivered through newIntent, which is how
 * an activity that is already running receives a new intent.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import yo.host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class LocationSearchActivityTest {

    @Test
    public void pickedSuggestionIsReturned() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationSearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "");
        // The test never waits for search results, so the server address only has to let the
        // activity start.
        intent.putExtra("extraServerUrl", "http://127.0.0.1:1");
        intent.putExtra("initialHomeSearch", true);
        ActivityController<LocationSearchActivity> controller = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup();

        Intent picked = new Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":2643743,\"name\":\"London\",\"value\":\"London, United Kingdom\"}"));
        controller.newIntent(picked);

        LocationSearchActivity activity = controller.get();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        // The JSON's numeric geoname_id comes back as the location id with a "gn:" prefix.
        assertEquals("gn:2643743", result.getStringExtra("extraLocationId"));
        assertEquals("London", result.getStringExtra("extraName"));
        // The initialHomeSearch flag from the starting intent is carried into the result intent.
        assertTrue(result.getBooleanExtra("initialHomeSearch", false));
    }
}

/*
 * Checks that removing a place from the location organizer list drops it from the ids the activity
 * returns on back. setUp adds three places to the shared LocationInfoCollection before each test,
 * so the organizer has their info when it starts. start opens the organizer with those ids, Prague
 * as home and an empty geo location info.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.geo.GeoLocationInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class LocationOrganizerActivityTest {
    private static final String PRAGUE = "gn:3067696";
    private static final String NEW_YORK = "gn:5128581";
    private static final String INNSBRUCK = "gn:2775220";

    @Before
    public void setUp() throws Exception {
        put(PRAGUE, "Prague", 50.088, 14.421);
        put(NEW_YORK, "New York City", 40.714, -74.006);
        put(INNSBRUCK, "Innsbruck", 47.263, 11.395);
    }

    /**
     * Drag, search, add and set as home are taken from the main app in MainActivityTest.
     */
    @Test
    public void flingRemovesAPlace() {
        LocationOrganizerActivity activity = start();
        DragSortListView list = (DragSortListView) activity.findViewById(R.id.orginaizerList);
        // List position 0 is the geo location header; New York City is flung away.
        list.removeItem(2);

        // Back returns the remaining places in list order under "ids": Prague and Innsbruck, with
        // New York City removed.
        activity.onBackPressed();
        assertEquals(Arrays.asList(PRAGUE, INNSBRUCK), shadowOf(activity).getResultIntent().getStringArrayListExtra("ids"));
    }

    private static LocationOrganizerActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationOrganizerActivity.class);
        // The script URL points at loopback port 1, so the test uses only the info added in setUp.
        intent.putExtra("serverScriptUrl", "http://127.0.0.1:1/cgi-bin/wimo/server/index.pl");
        // The ids go in under "yo.app.ids", while the result is read from "ids".
        intent.putStringArrayListExtra("yo.app.ids", new ArrayList<String>(Arrays.asList(PRAGUE, NEW_YORK, INNSBRUCK)));
        intent.putExtra("homeId", PRAGUE);
        intent.putExtra("geoLocationInfo", new GeoLocationInfo());
        LocationOrganizerActivity activity = Robolectric.buildActivity(LocationOrganizerActivity.class, intent).setup().get();
        // Idling runs work posted while the activity set up its list, before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void put(String id, String name, double latitude, double longitude) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("name", name)
                .put("latitude", String.valueOf(latitude)).put("longitude", String.valueOf(longitude));
        // geti returns one collection for the process, so the organizer started later finds each
        // place by id.
        LocationInfoCollection.geti().readServerInfoFromJson(json);
    }
}

/*
 * Checks StationListActivity's list of weather stations for a location. Each test first registers
 * its location in LocationInfoCollection. Without coordinates, the list holds only an "auto" row,
 * and picking it returns neither a station nor a provider. With coordinates and a ServerStandIn
 * answering the search, rows arrive asynchronously. The test therefore pumps the main looper until
 * they appear, then picks the first real station and expects a METAR result.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ServerStandIn;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfoCollection;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class StationListActivityTest {

    @Test
    public void autoIsOfferedAndReturnsNoStation() throws Exception {
        LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject().put("id", "gn:2775220").put("name", "Innsbruck"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationListActivity.class);
        intent.putExtra("extraLocationId", "gn:2775220");
        // No latitude or longitude extras are given, and the test expects no rows beyond auto.
        intent.putExtra("extraServerScriptUrl", "http://127.0.0.1:1/cgi-bin/wimo/server/index.pl");
        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class, intent).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.station_list);
        assertEquals(1, list.getAdapter().getCount());
        // Picking row 0, the auto row, must leave both the station and provider extras unset.
        list.performItemClick(null, 0, 0);

        Intent result = shadowOf(activity).getResultIntent();
        assertNull(result.getStringExtra("extraStationId"));
        assertNull(result.getStringExtra("extraProviderId"));
    }

    @Test
    public void stationsNearTheCoordinatesAreListedAndPickedAsMetar() throws Exception {
        // The server is stopped in finally, so it shuts down even when an assertion fails.
        ServerStandIn server = ServerStandIn.start(0);
        try {
            LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject().put("id", "gn:2640729").put("name", "Oxford"));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationListActivity.class);
            intent.putExtra("extraLocationId", "gn:2640729");
            intent.putExtra("extraLatitudeId", 51.75);
            intent.putExtra("extraLongitudeId", -1.26);
            intent.putExtra("extraServerScriptUrl", server.getUrl() + ServerStandIn.SCRIPT_PATH);
            StationListActivity activity = Robolectric.buildActivity(StationListActivity.class, intent).setup().get();

            ListView list = (ListView) activity.findViewById(R.id.station_list);
            // Rows are posted to the main looper, so idling it lets them land. The loop ends once
            // two rows exist or after 10 s; the count assertion then decides the outcome.
            long end = System.currentTimeMillis() + 10000;
            while (list.getAdapter().getCount() < 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Auto, then Oxford and London, the gazetteer places within reach, nearest first.
            assertEquals(3, list.getAdapter().getCount());
            // Row 1 is the first station after auto, expected to be the nearest one.
            list.performItemClick(null, 1, 1);

            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("metar", result.getStringExtra("extraProviderId"));
            // The regex accepts any four capital letters, the form of a METAR station id, without
            // tying the test to one code.
            assertTrue(result.getStringExtra("extraStationId").matches("[A-Z]{4}"));
            assertTrue(result.getStringExtra("extraStationJson").contains("Oxford"));
        } finally {
            server.stop();
        }
    }
}

/*
 * Checks that LocationPropertiesActivity writes a new name and a picked weather station into the
 * shared LocationInfo, and sets its result when the user leaves. The LocationInfo is first
 * registered in the LocationInfoCollection singleton from server-style JSON. The activity, opened
 * with that id, therefore edits the same object the assertions read afterwards. Tapping the
 * station section starts a station picker for a result, and the test feeds that result back
 * through Robolectric.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class LocationPropertiesActivityTest {

    @Test
    public void renameAndStationAreStored() throws Exception {
        // Latitude and longitude go in as strings, yet the picker intent below must carry the
        // latitude as a double.
        LocationInfo info = LocationInfoCollection.geti().readServerInfoFromJson(new JSONObject()
                .put("id", "gn:3067696").put("name", "Prague").put("latitude", "50.088").put("longitude", "14.42"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class);
        intent.putExtra("id", "gn:3067696");
        intent.putExtra("canDelete", true);
        LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.location_name)).setText("Old Town");
        activity.findViewById(R.id.station_section).performClick();
        // The picker is expected to receive the location id and its latitude, compared within
        // 0.001.
        ShadowActivity.IntentForResult stations = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("gn:3067696", stations.intent.getStringExtra("extraLocationId"));
        assertEquals(50.088, stations.intent.getDoubleExtra("extraLatitudeId", Double.NaN), 0.001);
        // These extras copy the shape of a station pick: provider id, station id with its type
        // prefix, and the station's JSON.
        Intent picked = new Intent().putExtra("extraProviderId", "wunderground").putExtra("extraStationId", "pws:IPRAGUE1")
                .putExtra("extraStationJson", "{\"id\":\"IPRAGUE1\",\"type\":\"pws\",\"name\":\"Old Town station\"}");
        shadowOf(activity).callOnActivityResult(stations.requestCode, Activity.RESULT_OK, picked);
        // All assertions come after the back press, so the test expects the name, station and
        // result to be stored by then.
        activity.onBackPressed();

        assertEquals("Old Town", info.getName());
        assertEquals("pws:IPRAGUE1", info.getStationInfo().getId());
        assertEquals("wunderground", info.getCurrentProviderId());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("gn:3067696", result.getStringExtra("id"));
        // The default passed here is true, so only an explicit false extra satisfies the
        // assertion.
        assertFalse(result.getBooleanExtra("isDeleted", true));
    }
}

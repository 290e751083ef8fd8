package yo.host.ui.location.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
        intent.putExtra("extraServerScriptUrl", "http://127.0.0.1:1/cgi-bin/wimo/server/index.pl");
        StationListActivity activity = Robolectric.buildActivity(StationListActivity.class, intent).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.station_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);

        Intent result = shadowOf(activity).getResultIntent();
        assertNull(result.getStringExtra("extraStationId"));
        assertNull(result.getStringExtra("extraProviderId"));
    }
}

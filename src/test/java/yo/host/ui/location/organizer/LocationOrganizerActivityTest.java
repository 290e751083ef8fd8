package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowActivity;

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
    private static final String LONDON = "gn:2643743";

    @Before
    public void setUp() throws Exception {
        put(PRAGUE, "Prague", 50.088, 14.421);
        put(NEW_YORK, "New York City", 40.714, -74.006);
        put(INNSBRUCK, "Innsbruck", 47.263, 11.395);
        put(LONDON, "London", 51.509, -0.126);
    }

    @Test
    public void dragReordersAndFlingRemoves() {
        LocationOrganizerActivity activity = start();
        DragSortListView list = (DragSortListView) activity.findViewById(R.id.orginaizerList);
        // List position 0 is the geo location header; Prague is dragged onto the last row.
        View first = list.getChildAt(1);
        View last = list.getChildAt(3);
        assertTrue(list.startDrag(1, first.getTop() + 1));
        list.dragTo(last.getTop() + 1);
        list.stopDrag(true);
        // New York City, now first, is flung away.
        list.removeItem(1);

        activity.onBackPressed();
        assertEquals(Arrays.asList(INNSBRUCK, PRAGUE), shadowOf(activity).getResultIntent().getStringArrayListExtra("ids"));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void addsFoundPlaceAndSetsItAsHome() throws Exception {
        LocationOrganizerActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationSearchActivity.class.getName(), search.intent.getComponent().getClassName());

        Intent found = new Intent().putExtra("extraLocationId", LONDON).putExtra("extraName", "London");
        shadowOf(activity).callOnActivityResult(search.requestCode, Activity.RESULT_OK, found);
        shadowOf(Looper.getMainLooper()).idle();
        DragSortListView list = (DragSortListView) activity.findViewById(R.id.orginaizerList);
        list.getChildAt(4).findViewById(R.id.info_button).performClick();
        Field field = LocationOrganizerActivity.class.getDeclaredField("popupMenu");
        field.setAccessible(true);
        ((PopupMenu) field.get(activity)).getMenu().performIdentifierAction(R.id.set_as_home, 0);

        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList(PRAGUE, NEW_YORK, INNSBRUCK, LONDON), result.getStringArrayListExtra("ids"));
        assertEquals(LONDON, result.getStringExtra("homeId"));
        assertFalse(result.getBooleanExtra("geoLocationEnabled", true));
    }

    private static LocationOrganizerActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationOrganizerActivity.class);
        intent.putExtra("serverScriptUrl", "http://127.0.0.1:1/cgi-bin/wimo/server/index.pl");
        intent.putStringArrayListExtra("yo.app.ids", new ArrayList<String>(Arrays.asList(PRAGUE, NEW_YORK, INNSBRUCK)));
        intent.putExtra("homeId", PRAGUE);
        intent.putExtra("geoLocationInfo", new GeoLocationInfo());
        LocationOrganizerActivity activity = Robolectric.buildActivity(LocationOrganizerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void put(String id, String name, double latitude, double longitude) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("name", name)
                .put("latitude", String.valueOf(latitude)).put("longitude", String.valueOf(longitude));
        // Not a demo location, so a found place is added after it.
        LocationInfoCollection.geti().readServerInfoFromJson(json).setDemo(false);
    }
}

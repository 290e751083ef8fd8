/*
 * Checks the small home-screen widgets against a local weather server, which each test starts with
 * a home location and stops afterwards. The tests cover the mini widget's name, temperature and
 * icon, and the nano widget's choice of layout by height. They also cover what the nano provider
 * does with a background-tap intent. Each test adds widgets through WidgetTestEnv with a width and
 * height in dp, then reads the rendered view back by widget id.
 */
package yo.widget.small;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ServerStandIn;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.widget.WidgetTestEnv;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class SmallWidgetControllerTest {
    private ServerStandIn myServer;

    @Before
    public void setUp() throws Exception {
        myServer = WidgetTestEnv.startServerWithHome();
    }

    @After
    public void tearDown() throws Exception {
        WidgetTestEnv.stopServer(myServer);
    }

    @Test
    public void miniWidgetShowsNameTemperatureAndIconOfTheHomeWeather() throws Exception {
        int id = WidgetTestEnv.addWidget(MiniWidgetProvider.class, 40, 40);
        // Waits until the view exists and its temperature starts with an optional minus and a
        // digit, e.g. "-3°" or "12", so the loaded weather is on screen.
        WidgetTestEnv.waitFor(() -> WidgetTestEnv.viewOf(id) != null && WidgetTestEnv.text(WidgetTestEnv.viewOf(id), R.id.temperature).matches("-?\\d+.*"));
        View view = WidgetTestEnv.viewOf(id);
        assertEquals("Oxford", WidgetTestEnv.text(view, R.id.location_name));
        ImageView icon = (ImageView) view.findViewById(R.id.weather_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(icon.getDrawable() != null);
    }

    /**
     * A nano widget 58 dp or taller takes its _58 layout.
     */
    @Test
    public void nanoWidgetTakesTheTallLayoutFrom58dp() {
        // The inflated layout's resource id is read from the view's tag, keyed by the system
        // "widget_frame" id.
        int frameTag = Resources.getSystem().getIdentifier("widget_frame", "id", "android");
        // 57 and 58 dp straddle the boundary: 57 keeps the plain layout and exactly 58 takes the
        // _58 one, so the bound is inclusive.
        int low = WidgetTestEnv.addWidget(NanoWidgetProvider.class, 110, 57);
        int tall = WidgetTestEnv.addWidget(NanoWidgetProvider.class, 110, 58);
        assertEquals(R.layout.nano_widget_layout, WidgetTestEnv.viewOf(low).getTag(frameTag));
        assertEquals(R.layout.nano_widget_layout_58, WidgetTestEnv.viewOf(tall).getTag(frameTag));
    }

    /**
     * The background tap goes to NanoWidgetProvider; with the app in the background it opens the app
     * at the widget's location.
     */
    @Test
    public void backgroundTapOpensTheAppAtTheWidgetLocation() {
        int id = WidgetTestEnv.addWidget(MiniWidgetProvider.class, 40, 40);
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NanoWidgetProvider.class);
        tap.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        tap.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        tap.putExtra("locationId", "#home");
        // The tap is delivered by calling onReceive directly with an update action that carries
        // the widget id and a "#home" locationId.
        new NanoWidgetProvider().onReceive(RuntimeEnvironment.getApplication(), tap);
        // The started activity has to be MainActivity, with action "open" and the same locationId
        // passed through.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("open", started.getAction());
        assertEquals("#home", started.getStringExtra("locationId"));
    }
}

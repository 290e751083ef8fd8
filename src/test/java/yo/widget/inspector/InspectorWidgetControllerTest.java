package yo.widget.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import stubs.ServerStandIn;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.weather.WeatherManager;
import yo.widget.WidgetTestEnv;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class InspectorWidgetControllerTest {
    private ServerStandIn myServer;

    @Before
    public void setUp() throws Exception {
        myServer = WidgetTestEnv.startServerWithHome();
    }

    @After
    public void tearDown() throws Exception {
        WidgetTestEnv.stopServer(myServer);
    }

    private static boolean hasWeather(int id) {
        View view = WidgetTestEnv.viewOf(id);
        return view != null && WidgetTestEnv.text(view, R.id.temperature).matches("-?\\d+.*");
    }

    @Test
    public void showsTheWeatherValues() throws Exception {
        int id = WidgetTestEnv.addWidget(InspectorWidgetProvider.class, 250, 150);
        WidgetTestEnv.waitFor(() -> hasWeather(id));
        View view = WidgetTestEnv.viewOf(id);
        assertEquals("Oxford", WidgetTestEnv.text(view, R.id.location_name));
        assertEquals(View.VISIBLE, view.findViewById(R.id.line4).getVisibility());
        int[] values = {R.id.wind, R.id.description, R.id.pressure, R.id.feels_like, R.id.humidity, R.id.dew_point,
            R.id.sunrise, R.id.sunset, R.id.update_time};
        for (int value : values) {
            String text = WidgetTestEnv.text(view, value);
            assertFalse(view.getResources().getResourceEntryName(value) + "=" + text, text.trim().isEmpty() || text.contains("?"));
        }
    }

    /**
     * The refresh button's broadcast shows the progress bar until the reload has finished.
     */
    @Test
    public void refreshShowsProgressUntilTheWeatherIsReloaded() throws Exception {
        int id = WidgetTestEnv.addWidget(InspectorWidgetProvider.class, 250, 110);
        WidgetTestEnv.waitFor(() -> hasWeather(id));
        // the receiver of the button's broadcast is this app's alone
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction("yo.widget.ACTION_REFRESH")) assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
        }
        Intent refresh = new Intent("yo.widget.ACTION_REFRESH").putExtra("extra_widget_id", id);
        RuntimeEnvironment.getApplication().sendBroadcast(refresh);
        // The stand-in answers within a few ms, and a reload ending within 20 ms of a whole second
        // hides the bar at once, so it is looked for after each single task of the main looper.
        stepUntil(() -> WidgetTestEnv.viewOf(id).findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, WidgetTestEnv.viewOf(id).findViewById(R.id.btn_refresh).getVisibility());
        WidgetTestEnv.waitFor(() -> !WeatherManager.geti().isLoading(WidgetTestEnv.OXFORD, "current"));
        // the finish waits for the refresh animation's whole second
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, WidgetTestEnv.viewOf(id).findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, WidgetTestEnv.viewOf(id).findViewById(R.id.btn_refresh).getVisibility());
    }

    /**
     * Runs the main looper one due task at a time until the condition holds, without moving its clock.
     */
    private static void stepUntil(WidgetTestEnv.Condition condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            if (looper.isIdle()) Thread.sleep(20);
            else looper.runOneTask();
        }
    }
}

package yo.widget.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ServerStandIn;

import yo.app.R;
import yo.host.Host;
import yo.widget.WidgetTestEnv;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class ClockWidgetControllerTest {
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
    public void showsTimeAndDateAndTheTimeOpensTheAlarms() throws Exception {
        int id = WidgetTestEnv.addWidget(ClockWidgetProvider.class, 250, 110);
        // The view appears only after an update, so the test polls until the clock text matches a
        // form such as 9:05 or 12:30.
        WidgetTestEnv.waitFor(() -> WidgetTestEnv.viewOf(id) != null && WidgetTestEnv.text(WidgetTestEnv.viewOf(id), R.id.clock).matches("\\d{1,2}:\\d\\d"));
        View view = WidgetTestEnv.viewOf(id);
        assertFalse(WidgetTestEnv.text(view, R.id.date).isEmpty());
        assertEquals("Oxford", WidgetTestEnv.text(view, R.id.location_name));
        // A click listener must be attached to the time view.
        assertTrue(view.findViewById(R.id.time).hasOnClickListeners());
    }

    /**
     * The small clock takes its _58 layout only when it is both 58 dp tall and 300 dp wide.
     */
    @Test
    public void smallClockTakesThe58LayoutWhenTallAndWide() {
        // The layout each view was built from is read from its tag under the system id
        // widget_frame.
        int frameTag = Resources.getSystem().getIdentifier("widget_frame", "id", "android");
        // The two widgets are both 58 dp tall and differ by one dp of width, so they sit on either
        // side of the 300 dp limit.
        int narrow = WidgetTestEnv.addWidget(ClockSmallWidgetProvider.class, 299, 58);
        int wide = WidgetTestEnv.addWidget(ClockSmallWidgetProvider.class, 300, 58);
        assertEquals(R.layout.clock_small_widget_layout, WidgetTestEnv.viewOf(narrow).getTag(frameTag));
        assertEquals(R.layout.clock_small_widget_layout_58, WidgetTestEnv.viewOf(wide).getTag(frameTag));
    }
}

package yo.widget.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ServerStandIn;

import rs.lib.time.DateUtils;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.widget.WidgetTestEnv;

// A portrait screen wide enough for the widths below.
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class, qualifiers = "w800dp-h1280dp")
public class ForecastWidgetControllerTest {
    private ServerStandIn myServer;

    @Before
    public void setUp() throws Exception {
        myServer = WidgetTestEnv.startServerWithHome();
    }

    @After
    public void tearDown() throws Exception {
        WidgetTestEnv.stopServer(myServer);
    }

    /**
     * Reads the row from the widget's current view on every call, so it reflects the latest
     * update.
     */
    private static ViewGroup row(int widgetId, int rowId) {
        return (ViewGroup) WidgetTestEnv.viewOf(widgetId).findViewById(rowId);
    }

    @Test
    public void tallWidgetShowsTodayTheDayCellsTheButtonsAndTheTimeBar() throws Exception {
        int id = WidgetTestEnv.addWidget(ForecastWidgetProvider.class, 320, 200);
        // Polls until the first day cell after today shows a temperature starting with a number,
        // meaning the weather has arrived.
        WidgetTestEnv.waitFor(() -> WidgetTestEnv.text(row(id, R.id.forecast_row1).getChildAt(1), R.id.day_temperature).matches("-?\\d+.*"));
        ViewGroup days = row(id, R.id.forecast_row1);
        assertEquals("Today", WidgetTestEnv.text(days.getChildAt(0), R.id.today_name));
        // (320 - 96 live cell - 40 buttons) / 48 + 1 = 4 day cells, then the buttons cell
        assertEquals(5, days.getChildCount());
        // The buttons cell comes last, at index 4, after today and the three day cells that follow
        // it.
        assertEquals(View.VISIBLE, days.getChildAt(4).findViewById(R.id.btn_configuration).getVisibility());
        ViewGroup timeBar = row(id, R.id.timeBar_row);
        assertEquals(View.VISIBLE, timeBar.getVisibility());
        // The visible time bar must hold exactly 9 children.
        assertEquals(9, timeBar.getChildCount());
    }

    /**
     * The day cells take what the width allows, at most 10; the time bar needs 124 dp of height.
     */
    @Test
    public void dayCellsFollowTheWidthAndTheTimeBarTheHeight() {
        int narrow = WidgetTestEnv.addWidget(ForecastWidgetProvider.class, 200, 100);
        // The wide widget is 123 dp tall, one dp short of what the time bar needs.
        int wide = WidgetTestEnv.addWidget(ForecastWidgetProvider.class, 700, 123);
        // (200 - 48 - 40) / 48 + 1 = 3 outside live mode, plus the buttons cell
        assertEquals(4, row(narrow, R.id.forecast_row1).getChildCount());
        // 700 dp allows more than 10 day cells with or without the live cell, so the cap applies:
        // 10 cells plus the buttons cell.
        assertEquals(11, row(wide, R.id.forecast_row1).getChildCount());
        assertEquals(View.GONE, row(wide, R.id.timeBar_row).getVisibility());
        // (40 - 96 live cell - 40 buttons) / 48 + 1 is below 0: no day cell, the buttons cell alone
        int tiny = WidgetTestEnv.addWidget(ForecastWidgetProvider.class, 40, 200);
        // Only the buttons cell remains.
        assertEquals(1, row(tiny, R.id.forecast_row1).getChildCount());
    }

    /**
     * A tap on a day selects it; a second tap on the selected day opens the app at that date.
     */
    @Test
    public void dayTapSelectsTheDayThenOpensTheApp() {
        int id = WidgetTestEnv.addWidget(ForecastWidgetProvider.class, 320, 200);
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), ForecastWidgetProvider.class);
        tap.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Item 2, the widget id, the home location marker and a date two days ahead (2 × 86400000
        // ms) together describe a tap on that day.
        tap.putExtra("extra_item_id", 2);
        tap.putExtra("appWidgetId", id);
        tap.putExtra("locationId", "#home");
        String date = DateUtils.formatDate(new java.util.Date(System.currentTimeMillis() + 2 * 86400000L));
        tap.putExtra("date", date);

        // The first tap only records index 2 as selected and starts no activity.
        new ForecastWidgetProvider().onReceive(RuntimeEnvironment.getApplication(), tap);
        assertEquals(2, Host.getInstance().getSecondaryHelper().getSelectedIndex(id));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The same tap again, now on the selected day, starts MainActivity with that date.
        new ForecastWidgetProvider().onReceive(RuntimeEnvironment.getApplication(), tap);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(date, started.getStringExtra("date"));
    }
}

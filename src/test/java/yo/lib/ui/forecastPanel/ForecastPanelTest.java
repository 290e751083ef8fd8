/*
 * Fills a location's forecast with twelve 6-hour points covering three days and lays out a
 * ForecastPanel on a DisplayList stage. It checks that tiles exist for days 0 to 2 and not for day
 * 3, and that tapping day 1 takes the moment off live onto the next day. It also checks that
 * tapping day 0 makes the moment live again. tap sends real touch events through the stage, and
 * tile finds a day tile by its name.
 */
package yo.lib.ui.forecastPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.display.DisplayList;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.geom.Point;
import rs.lib.time.DateUtils;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.WeatherPoint;

@RunWith(RobolectricTestRunner.class)
public class ForecastPanelTest {

	/**
	 * Sends a down and an up event 50 ms apart at the target's centre, converted to global
	 * coordinates, through the stage's touch handling; both events are recycled afterwards.
	 */
	private static void tap(DisplayList stage, DisplayObject target) {
		Point p = target.localToGlobal(new Point(target.getWidth() / 2, target.getHeight() / 2));
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0);
		stage.handleTouchEvent(down, t);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0);
		stage.handleTouchEvent(up, t + 50);
		down.recycle();
		up.recycle();
	}

	/**
	 * Looks only one level below the panel, in child containers, for a child named "day_" plus the
	 * index; it returns null when none has one, which is how the missing day 3 is detected.
	 */
	private static DayTile tile(ForecastPanel panel, int index) {
		for (DisplayObject child : panel.children) {
			if (child instanceof DisplayObjectContainer && ((DisplayObjectContainer) child).getChildByName("day_" + index) != null) {
				return (DayTile) ((DisplayObjectContainer) child).getChildByName("day_" + index);
			}
		}
		return null;
	}

	@Test
	public void tappingADaySelectsItAndTodayGoesBackToLive() {
		if (Dispatcher.get() == null) Dispatcher.init(RuntimeEnvironment.getApplication());
		Config.init(RuntimeEnvironment.getApplication());
		Location location = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
		MomentModel momentModel = new MomentModel(location, "test");
		shadowOf(Looper.getMainLooper()).idle();
		// three days of forecast, one point every 6 hours from today's start (GMT = local here)
		long dayStart = DateUtils.startOfDayMillis(momentModel.moment.getLocalDate());
		for (int i = 0; i < 12; i++) {
			WeatherPoint p = new WeatherPoint();
			// Point i covers 6i to 6(i + 1) hours after dayStart, so the twelve points end 72
			// hours later; for example, i = 4 spans hours 24 to 30, the first point of day 1.
			p.setStart(new Date(dayStart + i * 6 * 3600000L));
			p.setEnd(new Date(dayStart + (i + 1) * 6 * 3600000L));
			p.getWeather().have = true;
			// Temperatures rise from 10 to 21, one degree per point.
			p.getWeather().temperature.setValue(10 + i);
			location.weather.forecast.forecastPoints.add(p);
		}

		DisplayList stage = new DisplayList(null);
		ForecastPanel panel = new ForecastPanel(momentModel);
		stage.addChild(panel);
		// The size is set before validate, so the first layout uses 600x200.
		panel.setSize(600, 200);
		stage.validate();

		// Before any tap, the first day's tile is selected.
		assertSame(tile(panel, 0), panel.getSelectedTile());
		assertTrue(tile(panel, 3) == null && tile(panel, 2) != null);

		tap(stage, tile(panel, 1));
		assertFalse(momentModel.moment.isLive());
		// After the tap, the moment's local time and local date are one day apart.
		assertEquals(1, DateUtils.daysBetween(momentModel.moment.getLocalTime(), momentModel.moment.getLocalDate()));
		assertSame(tile(panel, 1), panel.getSelectedTile());

		tap(stage, tile(panel, 0));
		// Tapping today's tile makes the moment live again instead of fixing a time on day 0.
		assertTrue(momentModel.moment.isLive());
		assertSame(tile(panel, 0), panel.getSelectedTile());
	}
}

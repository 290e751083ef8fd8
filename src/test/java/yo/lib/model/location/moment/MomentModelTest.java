/*
 * Checks that the moment model hides weather for forecast days past the free edition's day limit
 * and shows it again once the limit is lifted. A synthetic six-day forecast is put into the
 * WeatherManager singleton before the location and model are built. The main looper is then run
 * idle, and the moment is moved day by day.
 */
package yo.lib.model.location.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Dispatcher;
import rs.lib.time.DateUtils;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

// Robolectric: locations, weather and moments live on the main looper.
@RunWith(RobolectricTestRunner.class)
public class MomentModelTest {

	/**
	 * Forecast of 6 h intervals from 6 h ago for 6 days, 15 degrees, partly cloudy.
	 */
	private static JSONObject forecast() throws Exception {
		// 6 h in milliseconds: 6 * 3,600,000 = 21,600,000.
		long step = 6 * 3600000L;
		// Starting one step in the past puts the current time inside the first interval.
		long start = DateUtils.getNow().getTime() - step;
		JSONArray items = new JSONArray();
		// 24 intervals of 6 h cover 144 h, the six days of the javadoc.
		for (int i = 0; i < 24; i++) {
			JSONObject item = new JSONObject();
			item.put("start", DateUtils.formatIsoDateTime(new Date(start + i * step)));
			item.put("finish", DateUtils.formatIsoDateTime(new Date(start + (i + 1) * step)));
			item.put("temperature", new JSONObject().put("value", "15"));
			item.put("sky", new JSONObject().put("clouds", new JSONObject().put("value", "partlyCloudy")));
			items.put(item);
		}
		JSONObject intervals = new JSONObject().put("interval", items);
		// The overall finish is the end of the last interval, start + 24 steps.
		intervals.put("finish", DateUtils.formatIsoDateTime(new Date(start + 24 * step)));
		return new JSONObject().put("intervals", intervals);
	}

	/**
	 * The free edition's limit of n days hides the forecast from the n-th day after today on.
	 */
	@Test
	public void forecastDaysPastTheLimitHaveNoWeather() throws Exception {
		// The Dispatcher is set up once per process; later tests find it already there.
		if (Dispatcher.get() == null) Dispatcher.init(RuntimeEnvironment.getApplication());
		// The forecast is stored under the New York id before the location is pointed at that id.
		WeatherManager.geti().setWeatherNode(LocationConstants.ID_NEW_YORK, "forecast", forecast());
		Location location = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
		location.setLocationId(LocationConstants.ID_NEW_YORK);
		MomentModel model = new MomentModel(location, "test");
		// With a limit of 2, day 0 and day 1 keep their weather and day 2 is the first hidden day.
		model.weatherController.setLimitedDaysCount(2);
		// Runs the work that the location, weather and model have posted to the main looper, so
		// the model has read the forecast before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		Date today = model.moment.getLocalDate();
		// Day 1, tomorrow, is still inside the limit, so the forecast's 15 degrees show.
		model.moment.setLocalDay(new Date(today.getTime() + 86400000L));
		model.moment.apply();
		assertTrue(model.weather.have);
		assertEquals(15f, model.weather.temperature.getValue(), 0.01f);

		// Day 2 is past the limit: no weather, and the temperature reads NaN rather than a stale
		// value.
		model.moment.setLocalDay(new Date(today.getTime() + 2 * 86400000L));
		model.moment.apply();
		assertFalse(model.weather.have);
		assertTrue(Float.isNaN(model.weather.temperature.getValue()));

		// -1 lifts the limit; model.apply() is called so the same day 2 is evaluated again.
		model.weatherController.setLimitedDaysCount(-1);
		model.apply();
		assertTrue(model.weather.have);
	}
}

/*
 * Checks that WeatherUtil formats temperature, wind speed and wind direction in the unit system
 * selected in the NumberFormatter singleton, and prints "?" for expired or missing weather.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.unit.NumberFormatter;

import yo.lib.model.weather.model.Weather;

// Robolectric: LocaleManager and DateUtils run Android code.
@RunWith(RobolectricTestRunner.class)
public class WeatherUtilTest {

	@After
	public void tearDown() {
		// The formatter is a shared singleton, so the test puts it back to metric for the tests
		// that run after it.
		NumberFormatter.getInstance().select("metric");
	}

	@Test
	public void valuesAreFormattedInTheSelectedUnitSystem() {
		Weather w = new Weather();
		w.have = true;
		w.temperature.setValue(20);
		// A speed of 10 prints as 36 km/h (10 * 3.6) and as 22 mph (10 * 2.237 ≈ 22.4, rounded).
		w.wind.speed.setValue(10);
		// 250 degrees lies nearest the 247.5 degree point of the sixteen-point compass, so it
		// prints "WSW".
		w.wind.direction.setValue(250);

		NumberFormatter.getInstance().select("metric");
		assertEquals("20\u00B0", WeatherUtil.formatTemperature(w, false));
		assertEquals("36 km/h", WeatherUtil.formatWindSpeed(w));
		assertEquals("WSW", WeatherUtil.formatWindDirection(w));

		NumberFormatter.getInstance().select("us");
		// 20 °C is 20 * 9/5 + 32 = 68 °F.
		assertEquals("68\u00B0", WeatherUtil.formatTemperature(w, false));
		assertEquals("22 mph", WeatherUtil.formatWindSpeed(w));

		w.setExpired(true);
		// Expired weather prints "?" only with the third argument true.
		assertEquals("?", WeatherUtil.formatTemperature(w, false, true));
		w.have = false;
		// With have false, "?" prints even with the two-argument call.
		assertEquals("?", WeatherUtil.formatTemperature(w, false));
	}
}

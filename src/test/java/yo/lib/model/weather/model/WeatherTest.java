/*
 * Checks that Weather.reflectJson reads every point field of a full weather JSON and switches to
 * an error state on an error object. It also checks that a limited Weather holds no data whichever
 * way data is put in: setContent, reflectJson or setting fields and calling apply. Lifting the
 * limit lets content in again.
 */
package yo.lib.model.weather.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: DateUtils and JsonUtil log through android.util.Log.
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	/**
	 * The sample mixes JSON numbers with quoted strings ("81", "true"), so both forms must be read
	 * as values.
	 */
	static final String SAMPLE = "{"
		+ "\"updateTime\": {\"value\": \"2024-05-01T12:00:00Z\"},"
		+ "\"temperature\": {\"value\": 12.5},"
		+ "\"humidity\": {\"value\": \"81\"},"
		+ "\"pressure\": {\"value\": 1013.2, \"trend\": -0.6},"
		+ "\"visibility\": {\"value\": 400},"
		+ "\"wind\": {\"speed\": {\"value\": 3.2}, \"direction\": {\"value\": 270, \"variable\": \"true\"}, \"gusts\": {\"value\": 7.1}},"
		+ "\"sky\": {\"clouds\": {\"value\": \"overcast\"},"
		+ "  \"precipitation\": {\"mode\": \"rain\", \"intensity\": \"light\", \"probability\": 0.4},"
		+ "  \"thunderstorm\": {\"value\": \"true\"},"
		+ "  \"description\": {\"value\": \"Light Rain, Mist\"}}"
		+ "}";

	@Test
	public void reflectJsonReadsEveryPointField() throws Exception {
		Weather w = new Weather();
		w.reflectJson(new JSONObject(SAMPLE));

		assertTrue(w.have);
		// Date.getYear counts from 1900, so 2024 reads as 124.
		assertEquals(2024 - 1900, w.updateTime.value.getYear());
		assertEquals(12.5f, w.temperature.getValue(), 0.001f);
		assertEquals(81f, w.humidity.getValue(), 0.001f);
		assertEquals(1013.2f, w.pressure.getValue(), 0.001f);
		assertEquals(-0.6f, w.pressure.trend, 0.001f);
		// Visibility is read through resolveDistance, which gives the 400 of the sample.
		assertEquals(400f, w.visibility.resolveDistance(), 0.001f);
		assertEquals(3.2f, w.wind.speed.getValue(), 0.001f);
		assertEquals(7.1f, w.wind.gustsSpeed.getValue(), 0.001f);
		assertEquals(270f, w.wind.direction.getValue(), 0.001f);
		assertTrue(w.wind.direction.variable);
		// With a speed of 3.2 given, calm stays false.
		assertFalse(w.wind.speed.calm);
		assertEquals("overcast", w.sky.clouds.getValue());
		assertTrue(w.sky.isOvercast());
		assertTrue(w.sky.precipitation.have());
		assertEquals("rain", w.sky.precipitation.mode);
		assertEquals("light", w.sky.precipitation.intensity);
		assertEquals(0.4f, w.sky.precipitation.probability, 0.001f);
		assertTrue(w.sky.thunderstorm.have());
		assertEquals("Light Rain, Mist", w.sky.description.getValue());
		// A full sample leaves no error set.
		assertNull(w.getError());

		// An error object alone clears have and keeps the error with its id.
		w.reflectJson(new JSONObject("{\"error\": {\"id\": \"loadError\", \"message\": \"Update error\"}}"));
		assertFalse(w.have);
		assertEquals("loadError", w.getError().getId());
	}

	@Test
	public void limitedWeatherHoldsNoDataWhateverIsPutIntoIt() throws Exception {
		Weather source = new Weather();
		source.reflectJson(new JSONObject(SAMPLE));
		Weather w = new Weather();
		w.setContent(source);

		w.setLimited(true);
		assertFalse(w.have);
		// Neither setContent nor reflectJson fills a limited instance; the temperature stays NaN.
		w.setContent(source);
		assertFalse(w.have);
		assertTrue(Float.isNaN(w.temperature.getValue()));
		w.reflectJson(new JSONObject(SAMPLE));
		assertFalse(w.have);
		// Fields set directly are also wiped by apply(): have goes false, the temperature back to
		// NaN and the clouds to null.
		w.have = true;
		w.temperature.setValue(20);
		w.sky.clouds.setValue("clear");
		w.apply();
		assertFalse(w.have);
		assertTrue(Float.isNaN(w.temperature.getValue()));
		assertNull(w.sky.clouds.getValue());

		// After the limit is lifted, the same source fills the instance again.
		w.setLimited(false);
		w.setContent(source);
		assertTrue(w.have);
	}
}

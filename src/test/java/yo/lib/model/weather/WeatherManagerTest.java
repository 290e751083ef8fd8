/*
 * Checks the freshness rule WeatherManager uses for a cached weather node: stale after the HTTP
 * max-age plus 65 s, or after 30 min without a max-age. Each step replaces the node under one id
 * and type, then asks whether an update is needed.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Dispatcher;
import rs.lib.time.DateUtils;

// Robolectric: the cache is a JsonData, which runs on the main looper.
@RunWith(RobolectricTestRunner.class)
public class WeatherManagerTest {

	@Before
	public void setUp() {
		// The cache needs the Dispatcher; it is set up only if no earlier test did so.
		if (Dispatcher.get() == null) Dispatcher.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a cached node downloaded ageSec seconds ago, with an optional max-age in its HTTP
	 * headers.
	 */
	private static JSONObject node(long ageSec, String maxAge) throws Exception {
		Date downloadTime = new Date(DateUtils.getNow().getTime() - ageSec * 1000);
		JSONObject node = new JSONObject();
		node.put("downloadTime", DateUtils.formatIsoDateTimeOffset(downloadTime, Float.NaN));
		if (maxAge != null) node.put("httpHeaders", new JSONObject().put("maxAge", maxAge));
		return node;
	}

	/**
	 * A cached node is fresh for the HTTP max-age plus 65 s, or for 30 min without a max-age.
	 */
	@Test
	public void cachedWeatherIsStaleAfterMaxAgePlus65Seconds() throws Exception {
		WeatherManager wm = WeatherManager.geti();
		// Nothing is cached yet for this id, so an update is needed.
		assertTrue(wm.needWeatherUpdate("gn:1", "current"));

		// 600 s old against 600 + 65 = 665 s of life: still fresh.
		wm.setWeatherNode("gn:1", "current", node(600, "600"));
		assertFalse(wm.needWeatherUpdate("gn:1", "current"));
		// 700 s is past 665 s: stale.
		wm.setWeatherNode("gn:1", "current", node(700, "600"));
		assertTrue(wm.needWeatherUpdate("gn:1", "current"));

		wm.setWeatherNode("gn:1", "current", node(1700, null));
		assertFalse(wm.needWeatherUpdate("gn:1", "current"));
		wm.setWeatherNode("gn:1", "current", node(1900, null));
		assertTrue(wm.needWeatherUpdate("gn:1", "current"));
	}
}

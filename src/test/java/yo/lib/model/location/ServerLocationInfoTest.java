/*
 * Checks that ServerLocationInfo keeps every server field through a readJson, writeJson and
 * readJson cycle, and that LocationInfo derives the side of traffic from the place ids on a
 * location's path. Each case reads the JSON into a fresh instance, so the written form alone has
 * to carry the data.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: DateUtils and JsonUtil log through android.util.Log.
@RunWith(RobolectricTestRunner.class)
public class ServerLocationInfoTest {

	@Test
	public void jsonRoundTripKeepsTheServerData() throws Exception {
		JSONObject json = new JSONObject("{\"id\": \"gn:3067696\", \"name\": \"Prague\", \"path\": \"3077311/3067695/3067696\","
			+ " \"latitude\": \"50.09\", \"longitude\": \"14.42\", \"e_time_zone\": \"-5:30\","
			+ " \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\","
			+ " \"icao_id\": \"LKKB\", \"e_digest\": \"83f6\", \"currentProviderId\": \"metar\"}");
		ServerLocationInfo info = new ServerLocationInfo();
		assertTrue(info.readJson(json));

		JSONObject written = new JSONObject();
		// Writing into an empty object and reading that back into a second instance shows the
		// output holds every field the input had.
		info.writeJson(written);
		ServerLocationInfo copy = new ServerLocationInfo();
		assertTrue(copy.readJson(written));

		assertEquals("gn:3067696", copy.getId());
		assertEquals("Prague", copy.getName());
		assertEquals("3077311/3067695/3067696", copy.getPath());
		assertEquals("LKKB", copy.getIcao());
		assertEquals("83f6", copy.getDigest());
		assertEquals(-5.5f, copy.getTimeZone(), 0.001f);
		assertEquals(50.09, copy.getEarthPosition().getLatitude(), 0.001);
		assertEquals(14.42, copy.getEarthPosition().getLongitude(), 0.001);
		// The season map is compared through its text, which covers all six date and season pairs
		// at once.
		assertEquals(info.getSeasonMap().getText(), copy.getSeasonMap().getText());
		// An object without "id" is refused: readJson returns false.
		assertFalse(copy.readJson(new JSONObject("{\"name\": \"no id\"}")));
	}

	@Test
	public void trafficSideFollowsTheCountry() throws Exception {
		// The two ids differ only in their paths, so the result 1 (left) or 2 (right) can come
		// only from the countries on those paths.
		assertEquals(1, trafficSide("gn:2147714", "2077456/2155400/2147714"));
		assertEquals(2, trafficSide("gn:2761369", "2782113/2761367/2761369"));
	}

	/** 1 for left-hand traffic, 2 for right-hand, as LocationInfo gives it for a place on the path. */
	private static int trafficSide(String id, String path) throws Exception {
		ServerLocationInfo info = new ServerLocationInfo();
		// Only id and path are set, which shows readJson accepts a location with no coordinates,
		// time zone or season map.
		assertTrue(info.readJson(new JSONObject().put("id", id).put("path", path)));
		return new LocationInfo(info).getTrafficSide();
	}
}

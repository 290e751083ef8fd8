/*
 * Checks that LocationUtil.normalizeId adds the "gn:" prefix only to a bare number, keeps prefixed
 * ids, "auto", "#home" and null as given, and that idToNumber strips the prefix.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocationUtilTest {

	@Test
	public void bareNumbersGetTheGeonamesPrefixAndOtherIdsStay() {
		assertEquals("gn:5128581", LocationUtil.normalizeId("5128581"));
		assertEquals("gn:5128581", LocationUtil.normalizeId("gn:5128581"));
		assertEquals("auto", LocationUtil.normalizeId("auto"));
		assertEquals("#home", LocationUtil.normalizeId("#home"));
		assertNull(LocationUtil.normalizeId(null));
		assertEquals("5128581", LocationUtil.idToNumber("gn:5128581"));
	}
}

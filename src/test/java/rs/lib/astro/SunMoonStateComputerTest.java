package rs.lib.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.geo.EarthPosition;
import rs.lib.time.DateUtils;

// Robolectric: DateUtils logs through android.util.Log when it loads.
@RunWith(RobolectricTestRunner.class)
public class SunMoonStateComputerTest
{
    /** A GMT-field date (local fields show UTC), as DateUtils.getNow() gives. */
    private static Date gmt(long utcMs)
    {
        return new Date(utcMs + DateUtils.timezoneOffset * 60000L);
    }

    private static SunMoonState compute(long utcMs, double lat, double lon)
    {
        SunMoonStateComputer c = new SunMoonStateComputer();
        c.setDate(gmt(utcMs));
        c.setEarthPosition(new EarthPosition(lat, lon));
        return c.state;
    }

    @Test
    public void sunAtSolarNoonStandsSouthAtNinetyMinusLatitudePlusDeclination()
    {
        // 2024-03-20 12:07 UTC, equinox, solar noon at longitude 0: 90 - 50 = 40 degrees.
        SunMoonState equinox = compute(1710936420000L, 50, 0);
        assertEquals(40, equinox.sun.elevation, 1);
        assertEquals(180, equinox.sun.azimuth, 3);

        // 2024-06-20 12:02 UTC, solstice: 40 + 23.44 degrees.
        SunMoonState solstice = compute(1718884920000L, 50, 0);
        assertEquals(63.44, solstice.sun.elevation, 1);

        // The same instant at longitude 180 is local midnight.
        assertTrue(compute(1718884920000L, 50, 180).sun.elevation < 0);

        SunCalculator calculator = new SunCalculator();
        calculator.setDate(gmt(1718884920000L));
        assertEquals(solstice.sun.elevation, calculator.getSunPosition(new EarthPosition(50, 0)).elevation, 1e-9);
    }

    @Test
    public void moonPhaseFollowsNewFirstQuarterAndFullMoon()
    {
        // New moon 2024-01-11 11:57 UTC.
        assertEquals(0, compute(1704974220000L, 50, 0).moonPhase, 0.01);
        // First quarter 2024-01-18 03:53 UTC: half lit and growing.
        SunMoonState quarter = compute(1705549980000L, 50, 0);
        assertEquals(0.5, quarter.moonPhase, 0.05);
        assertTrue(quarter.isMoonGrowing);
        // Full moon 2024-01-25 17:54 UTC; a day later it wanes.
        assertEquals(1, compute(1706205240000L, 50, 0).moonPhase, 0.01);
        assertFalse(compute(1706205240000L + 86400000L, 50, 0).isMoonGrowing);
    }
}

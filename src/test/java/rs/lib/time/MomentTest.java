/*
 * Checks Moment, which holds a local time at a location's hour offset and the GMT time derived
 * from it. A live moment follows the location's clock. Setting a local day pins the time to midday
 * and ends live mode. Changes are reported through onChange once per apply that has a change, and
 * assign copies one moment onto another.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

// Robolectric: DateUtils logs through android.util.Log when it loads.
@RunWith(RobolectricTestRunner.class)
public class MomentTest
{
    private static final long HOUR = 3600000L;
    /** 2024-05-10 00:00 UTC. */
    private static final long MAY_10 = 1715299200000L;

    /** A Date whose local fields show the given UTC fields, as DateUtils builds them. */
    static Date fields(long utcMs)
    {
        // Adds timezoneOffset minutes to the time. With an offset of -330, 5.5 hours are taken
        // off, and the device's +5:30 adds them back when the fields are read.
        return new Date(utcMs + DateUtils.timezoneOffset * 60000L);
    }

    /**
     * Adds a listener that counts onChange events and returns the counter.
     */
    static AtomicInteger count(Moment m)
    {
        final AtomicInteger changes = new AtomicInteger();
        m.onChange.add(new EventListener()
        {
            @Override
            public void onEvent(Event e)
            {
                changes.incrementAndGet();
            }
        });
        return changes;
    }

    @Test
    public void localDayShowsMiddayOfThatDayAtTheLocationAndApplyReportsOnce()
    {
        Moment m = new Moment();
        m.setTimeZone(3);
        AtomicInteger changes = count(m);

        // Given 17:00 on 10 May, the moment is pinned to midday and leaves live mode.
        m.setLocalDay(fields(MAY_10 + 17 * HOUR));
        assertFalse(m.isLive());
        assertEquals("day", m.getDayPart());
        assertEquals(fields(MAY_10 + 12 * HOUR), m.getLocalTime());
        // GMT is local midday minus the 3-hour offset: 12 - 3 = 9.
        assertEquals(fields(MAY_10 + 9 * HOUR), m.getDate());
        assertEquals(0, changes.get());
        m.apply();
        m.apply();
        // The second apply has no new change, so only one event is counted.
        assertEquals(1, changes.get());

        // A new time zone keeps the local time and moves GMT.
        m.setTimeZone(5);
        assertEquals(fields(MAY_10 + 12 * HOUR), m.getLocalTime());
        // At offset 5 the midday stays fixed and GMT becomes 12 - 5 = 7.
        assertEquals(fields(MAY_10 + 7 * HOUR), m.getDate());
    }

    @Test
    public void liveMomentFollowsTheLocationClockUntilATimeIsSet()
    {
        Moment m = new Moment();
        m.setTimeZone(-5);
        AtomicInteger changes = count(m);
        assertTrue(m.isLive());
        // Live time is compared with a tolerance of 1000 ms because the clock moves between calls.
        assertEquals(DateUtils.getNowOffset(-5).getTime(), m.getLocalTimeMs(), 1000);
        assertEquals(DateUtils.getNow().getTime(), m.getDate().getTime(), 1000);
        assertTrue(m.isLiveInDay());

        // A time two days ahead ends live mode, and neither a day part nor being live in the day
        // applies any more.
        m.setLocalTime(new Date(m.getLocalTimeMs() + 48 * HOUR));
        assertFalse(m.isLive());
        assertNull(m.getDayPart());
        assertFalse(m.isLiveInDay());

        m.setLive();
        m.apply();
        assertTrue(m.isLive());
        // update() reports a live moment even without a change, as its time has moved on.
        m.update();
        assertEquals(2, changes.get());
    }

    @Test
    public void assignCopiesTheMomentSoBothAreEqual()
    {
        Moment a = new Moment();
        a.setTimeZone(2);
        a.setLocalDay(fields(MAY_10));
        Moment b = new Moment();
        // A fresh moment differs from the one with a zone and a set day.
        assertNotEquals(a, b);
        AtomicInteger changes = count(b);

        b.assign(a);
        assertEquals(a, b);
        assertEquals(a.getDate(), b.getDate());
        b.apply();
        // The copy is reported only after apply, once.
        assertEquals(1, changes.get());
    }
}

/*
 * Checks that DateChangeMonitor fires dateChanged only when the applied moment moves to another
 * local day. Changing the hour within the same day does not fire it.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class DateChangeMonitorTest
{
    private static final long HOUR = 3600000L;
    /** 2024-05-10 00:00 UTC. */
    private static final long MAY_10 = 1715299200000L;

    @Test
    public void firesOnlyWhenTheMomentMovesToAnotherLocalDay()
    {
        Moment m = new Moment();
        // The moment starts at 08:00 local time on 10 May.
        m.setLocalTime(MomentTest.fields(MAY_10 + 8 * HOUR));
        m.apply();
        DateChangeMonitor monitor = new DateChangeMonitor(m);
        final AtomicInteger changes = new AtomicInteger();
        monitor.dateChanged.add(new EventListener()
        {
            @Override
            public void onEvent(Event e)
            {
                changes.incrementAndGet();
            }
        });

        // 20:00 is still 10 May, so no event follows.
        m.setLocalTime(MomentTest.fields(MAY_10 + 20 * HOUR));
        m.apply();
        assertEquals(0, changes.get());

        // Twenty-four hours on lands on 11 May; the event fires once the change is applied.
        m.setLocalDay(MomentTest.fields(MAY_10 + 24 * HOUR));
        m.apply();
        assertEquals(1, changes.get());
        monitor.dispose();
    }
}

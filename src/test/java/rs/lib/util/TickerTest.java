/*
 * Runs Ticker on Robolectric's main looper, where idleFor moves the looper clock forward and runs
 * each tick that falls due. Tick counts therefore follow the interval exactly. A shared helper
 * attaches a counter to onTick.
 */
package rs.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class TickerTest
{
    private static AtomicInteger count(Ticker ticker)
    {
        // The AtomicInteger gives the anonymous listener a mutable count it can raise and the test
        // can read.
        final AtomicInteger ticks = new AtomicInteger();
        ticker.onTick.add(new EventListener()
        {
            @Override
            public void onEvent(Event e)
            {
                ticks.incrementAndGet();
            }
        });
        return ticks;
    }

    @Test
    public void repeatCountStopsTheTickerOnItsLastTick()
    {
        Ticker ticker = new Ticker(100, 3);
        AtomicInteger ticks = count(ticker);
        ticker.start();

        // At 100 ms intervals, 250 ms covers the ticks at 100 and 200, so the count is two and the
        // third of three ticks is still ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(2, ticks.get());
        assertTrue(ticker.isRunning());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The third tick, at 300 ms, ends the run, and the rest of the second adds nothing.
        assertEquals(3, ticks.get());
        assertFalse(ticker.isRunning());

        // A finished one-shot run can be started again.
        ticker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The restart gives three more ticks, 6 in all.
        assertEquals(6, ticks.get());
    }

    @Test
    public void withoutRepeatCountItTicksUntilStopped()
    {
        Ticker ticker = new Ticker(100);
        AtomicInteger ticks = count(ticker);
        ticker.start();

        // 550 ms holds the ticks at 100, 200, 300, 400 and 500: five.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
        assertEquals(5, ticks.get());

        ticker.stop();
        // Once the ticker is stopped, a further second of looper time adds no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(5, ticks.get());
    }
}

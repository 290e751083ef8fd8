/*
 * Checks that DeferredAction merges repeated invalidations into one run on the main looper. apply
 * runs the pending work at once and clears it, and cancel drops it.
 */
package rs.lib.thread;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeferredActionTest
{
    @Test
    public void invalidationsCoalesceIntoOneRunAndApplyOrCancelConsumeIt()
    {
        final AtomicInteger runs = new AtomicInteger();
        DeferredAction action = new DeferredAction(new Runnable()
        {
            @Override
            public void run()
            {
                runs.incrementAndGet();
            }
        }, "test");

        action.invalidate();
        action.invalidate();
        action.invalidate();
        // Invalidation only schedules the run; nothing runs until the looper is idled.
        assertEquals(0, runs.get());
        shadowOf(Looper.getMainLooper()).idle();
        // Three invalidations before the looper ran gave a single run.
        assertEquals(1, runs.get());

        action.invalidate();
        action.apply();
        assertEquals(2, runs.get());
        // Nothing is pending any more, so this apply does nothing and the idle that follows does
        // not run it again.
        action.apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, runs.get());

        action.invalidate();
        // Cancel drops the pending run, so idling afterwards adds nothing.
        action.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, runs.get());
    }
}

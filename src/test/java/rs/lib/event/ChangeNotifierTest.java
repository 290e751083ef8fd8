/*
 * Tests listener removal during a ChangeNotifier dispatch, and EventTarget dispatch that goes
 * through a Lifetime or happens at once.
 */
package rs.lib.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import rs.lib.thread.Lifetime;

public class ChangeNotifierTest
{
    @Test
    public void listenersRemovingThemselvesMidDispatchStillLetTheRestRun()
    {
        final ChangeNotifier notifier = new ChangeNotifier();
        final List<String> calls = new ArrayList<String>();
        EventListener first = new EventListener()
        {
            @Override
            public void onEvent(Event e)
            {
                calls.add("first");
                notifier.remove(this);
            }
        };
        EventListener second = new EventListener()
        {
            @Override
            public void onEvent(Event e)
            {
                calls.add("second");
                notifier.removeListener(this);
            }
        };
        EventListener third = new EventListener()
        {
            @Override
            public void onEvent(Event e)
            {
                calls.add("third");
            }
        };
        notifier.add(first);
        notifier.addListener(second);
        notifier.add(third);
        notifier.add(third);

        // first and second remove themselves during the first dispatch, one through remove and one
        // through removeListener. third, though added twice, is called once per dispatch. So two
        // dispatches log first, second, third, third.
        notifier.dispatch(null);
        notifier.dispatch(new Event("change"));

        assertEquals("[first, second, third, third]", calls.toString());
    }

    /**
     * A lifetime whose thread is elsewhere: everything it gets is queued until run() is called.
     */
    private static class QueueLifetime extends Lifetime
    {
        final List<Runnable> queue = new ArrayList<Runnable>();

        QueueLifetime()
        {
            // myThread is a new, never-started Thread, so it is not the test's thread.
            myThread = new Thread();
        }

        @Override
        public void post(Runnable r)
        {
            queue.add(r);
        }

        @Override
        public void queueDelayed(Runnable r, long delayMs)
        {
            queue.add(r);
        }
    }

    @Test
    public void dispatchEventWithLifetimeRunsListenersOnThatLifetimeAndSetsTheTarget()
    {
        EventTarget target = new EventTarget();
        final List<Object> targets = new ArrayList<Object>();
        target.addEventListener("done", new EventListener()
        {
            @Override
            public void onEvent(Event e)
            {
                targets.add(e.getTarget());
            }
        });
        QueueLifetime lifetime = new QueueLifetime();

        // Both dispatches go through the lifetime, so no listener runs until the queue is drained.
        // Only the "done" listener then runs once, with the EventTarget as its target.
        target.dispatchEvent(new Event("done"), lifetime);
        target.dispatchEvent(new Event("other"), lifetime);
        assertEquals(0, targets.size());

        for (Runnable r : lifetime.queue)
        {
            r.run();
        }
        assertEquals(1, targets.size());
        assertSame(target, targets.get(0));

        // With a null lifetime the listener runs at once, before dispatchEvent returns.
        target.dispatchEvent(new Event("done"), null);
        assertEquals(2, targets.size());
    }
}

/*
 * Checks how ThreadController and LifetimeFactory link controllers to threads. post queues work
 * even on the controller's own thread, while invoke runs at once there and is posted when called
 * from another thread. A thread with no bound controller resolves to null. A controller built on a
 * GlView queues its work on the view, skips queued work once it is cancelled, and after dispose is
 * no longer found for its thread.
 */
package rs.lib.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.gl.view.GlView;

@RunWith(RobolectricTestRunner.class)
public class ThreadControllerTest
{
    @Test
    public void postAlwaysEnqueuesWhileInvokeRunsAtOnceOnItsOwnThread()
    {
        // On the test thread, which drives the main looper here, get() resolves to the main
        // controller.
        final ThreadController main = LifetimeFactory.get();
        assertSame(LifetimeFactory.getMain(), main);
        final List<String> calls = new ArrayList<String>();

        main.post(new Runnable()
        {
            @Override
            public void run()
            {
                calls.add("posted");
                // A post from inside a posted runnable is queued behind it rather than run inline.
                main.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        calls.add("posted again");
                    }
                });
            }
        });
        main.invoke(new Runnable()
        {
            @Override
            public void run()
            {
                calls.add("invoked");
            }
        });
        // Only invoke has run so far, though it was called after the post.
        assertEquals("[invoked]", calls.toString());

        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the posted work in order, including the runnable queued during the first.
        assertEquals("[invoked, posted, posted again]", calls.toString());
    }

    @Test
    public void otherThreadsResolveToNoControllerAndTheirInvokeIsPosted() throws Exception
    {
        final ThreadController main = LifetimeFactory.getMain();
        final List<String> calls = new ArrayList<String>();
        // Starting with main instead of null proves that the worker really stored the null.
        final AtomicReference<ThreadController> found = new AtomicReference<ThreadController>(main);
        Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                found.set(LifetimeFactory.get());
                // invoke from a thread other than the main one is posted, not run on the worker.
                main.invoke(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        calls.add("ran on " + Thread.currentThread().getName());
                    }
                });
            }
        });
        worker.start();
        worker.join();

        assertNull(found.get());
        // The worker has finished and nothing has run yet, so the runnable is still waiting on the
        // main looper.
        assertEquals(0, calls.size());
        shadowOf(Looper.getMainLooper()).idle();
        // It ran on the test thread, the main looper's thread, not on the worker.
        assertEquals("[ran on " + Thread.currentThread().getName() + "]", calls.toString());
    }

    /**
     * A GL view whose queue is run by hand, standing in for the GL thread.
     */
    private static class QueueView implements GlView
    {
        final List<Runnable> queue = new ArrayList<Runnable>();

        @Override
        public void queueEvent(Runnable r)
        {
            queue.add(r);
        }

        @Override
        public void requestRender()
        {
        }

        void runQueue()
        {
            // Copies the queue and clears it before running, so work queued during the run waits
            // for the next call.
            List<Runnable> batch = new ArrayList<Runnable>(queue);
            queue.clear();
            for (Runnable r : batch)
            {
                r.run();
            }
        }
    }

    @Test
    public void glControllerIsCurrentOnceBoundAndSkipsQueuedWorkWhenCancelled() throws Exception
    {
        final QueueView view = new QueueView();
        final ThreadController controller = new ThreadController(view);
        final List<String> calls = new ArrayList<String>();
        final AtomicReference<ThreadController> found = new AtomicReference<ThreadController>();
        Thread gl = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Binding makes this thread the controller's own, so current() here returns the
                // controller.
                controller.bindThread();
                found.set(ThreadController.current());
                // post hands the work to the view's queueEvent; it runs only when runQueue is
                // called.
                controller.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        calls.add("first");
                    }
                });
                view.runQueue();
                controller.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        calls.add("second");
                    }
                });
                // Cancelling before the queue is run makes the controller skip "second" even
                // though it is already queued.
                controller.setCancelled(true);
                view.runQueue();
            }
        });
        gl.start();
        gl.join();

        assertSame(controller, found.get());
        // A lookup by thread still finds the controller after its thread has ended, until dispose.
        assertSame(controller, LifetimeFactory.get(gl));
        assertEquals("[first]", calls.toString());

        controller.dispose();
        assertNull(LifetimeFactory.get(gl));
        // Disposing the GL controller leaves the main controller in place.
        assertNotNull(LifetimeFactory.get());
    }
}

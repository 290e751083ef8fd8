/*
 * Checks how TaskAdapter lets an existing task run as a child of a CompositeTask. The adapter
 * starts a task that has not started, follows one that is already running, and takes on its
 * success, error or cancellation. The last test checks that a composite runs its plain children
 * together and holds a SUCCESSIVE child back until they are done. The tests idle the main looper
 * after starting, finishing or cancelling so that posted work runs.
 */
package rs.lib.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskAdapterTest
{
    /**
     * Runs every message waiting on the main looper, the only one in these tests.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adapterStartsAnUnstartedTaskAndFinishesTheCompositeWithIt()
    {
        CallbackTask inner = new CallbackTask();
        TaskAdapter adapter = new TaskAdapter(inner);
        CompositeTask composite = new CompositeTask();
        composite.add(adapter);
        composite.start();
        idle();

        assertTrue(inner.isRunning());
        assertTrue(adapter.isRunning());
        // The adapter exposes the task it wraps.
        assertSame(inner, adapter.getTask());

        // The adapter finishes only when its inner task finishes, and the composite finishes with
        // it.
        inner.done();
        idle();
        assertTrue(adapter.isSuccess());
        assertTrue(composite.isSuccess());
    }

    @Test
    public void adapterCopiesTheErrorOfATaskThatIsAlreadyRunningOrFinished()
    {
        CallbackTask running = new CallbackTask();
        // The task is started before it is wrapped, so the adapter has to follow a task that is
        // already running.
        running.start();
        CompositeTask composite = new CompositeTask();
        composite.add(new TaskAdapter(running));
        composite.start();
        idle();

        Exception error = new Exception("failed");
        // The error object itself, not a copy, reaches the composite through the adapter.
        running.errorFinish(error);
        idle();
        assertTrue(composite.isFinished());
        assertSame(error, composite.getError());

        // A task that has already finished finishes its adapter at once.
        TaskAdapter late = new TaskAdapter(running);
        late.start();
        // No idle is needed here: start finishes the adapter straight away.
        assertTrue(late.isFinished());
        assertSame(error, late.getError());
    }

    @Test
    public void cancellingTheCompositeCancelsAdapterAndWrappedTask()
    {
        CallbackTask inner = new CallbackTask();
        TaskAdapter adapter = new TaskAdapter(inner);
        CompositeTask composite = new CompositeTask();
        composite.add(adapter);
        composite.start();
        idle();

        // Cancelling the composite reaches through the adapter to the wrapped task, which stops
        // running.
        composite.cancel();
        idle();
        assertTrue(composite.isCancelled());
        assertTrue(adapter.isCancelled());
        assertTrue(inner.isCancelled());
        assertFalse(inner.isRunning());
    }

    @Test
    public void compositeFinishesWhenAllParallelChildrenAreDoneAndStartsSuccessiveOnesInTurn()
    {
        CallbackTask a = new CallbackTask();
        CallbackTask b = new CallbackTask();
        CallbackTask c = new CallbackTask();
        CompositeTask composite = new CompositeTask();
        composite.add(a);
        composite.add(b);
        // SUCCESSIVE makes c wait until the children added before it are done.
        composite.add(c, false, Task2.SUCCESSIVE);
        composite.start();
        idle();

        assertTrue(a.isRunning());
        assertTrue(b.isRunning());
        // c has not even started while a and b are still running.
        assertFalse(c.isStarted());

        a.done();
        b.done();
        idle();
        assertTrue(c.isRunning());
        assertFalse(composite.isFinished());

        c.done();
        // No idle is needed here; finishing the last child completes the composite at once.
        assertTrue(composite.isSuccess());
    }
}

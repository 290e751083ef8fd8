package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.Lifetime;

/**
 * Lets a task that lives on another thread, or that is already running, take part in a
 * CompositeTask. Starting the adapter starts the wrapped task if it never ran; the adapter
 * finishes when the wrapped task does, with its error or cancel, and at once if the wrapped task
 * has already finished. Cancelling the adapter cancels the wrapped task. Work on the wrapped task
 * runs on its thread, and the adapter finishes on its own thread.
 */
public class TaskAdapter extends Task2
{
    private Task2 myTask;

    private EventListener onTaskFinish = new EventListener()
    {
        @Override
        public void onEvent(Event e)
        {
            myTask.onFinishSignal.remove(this);
            runOn(myThreadController, new Runnable()
            {
                @Override
                public void run()
                {
                    finishLikeTask();
                }
            });
        }
    };

    public TaskAdapter(Task2 task)
    {
        myTask = task;
    }

    public Task2 getTask()
    {
        return myTask;
    }

    @Override
    protected void doStart()
    {
        runOn(myTask.getThreadController(), new Runnable()
        {
            @Override
            public void run()
            {
                if (myTask.isFinished())
                {
                    runOn(myThreadController, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finishLikeTask();
                        }
                    });
                    return;
                }
                myTask.onFinishSignal.add(onTaskFinish);
                if (!myTask.isStarted())
                {
                    myTask.start();
                }
            }
        });
    }

    @Override
    protected void doCancel()
    {
        runOn(myTask.getThreadController(), new Runnable()
        {
            @Override
            public void run()
            {
                myTask.onFinishSignal.remove(onTaskFinish);
                myTask.cancel();
            }
        });
    }

    private void finishLikeTask()
    {
        // The adapter may have been cancelled meanwhile.
        if (!myIsRunning)
        {
            return;
        }
        if (myTask.isCancelled())
        {
            myIsCancelled = true;
            finish();
        }
        else if (myTask.getError() != null)
        {
            errorFinish(myTask.getError());
        }
        else
        {
            done();
        }
    }

    /**
     * With no controller, r runs on the current thread.
     */
    private static void runOn(Lifetime controller, Runnable r)
    {
        if (controller == null)
        {
            r.run();
        }
        else
        {
            controller.invoke(r);
        }
    }

    @Override
    public String toString()
    {
        return super.toString() + ", task=" + myTask;
    }
}

package rs.lib.thread;

/**
 * Runs work on one thread. post() always enqueues, so the runnable runs on a later turn even when
 * called on that thread; invoke() runs at once when called on that thread and posts otherwise.
 */
public abstract class Lifetime
{
    /**
     * Stands for the thread's timer, clock, watcher and monitor: each of them asks the thread for
     * a new frame, see requestFrame().
     */
    public class Pulse
    {
        public void tick()
        {
            requestFrame();
        }

        public void update()
        {
            requestFrame();
        }

        public void check()
        {
            requestFrame();
        }

        public void onUserActivity()
        {
            requestFrame();
        }
    }

    public class Scheduler
    {
        public void schedule(Runnable r)
        {
            post(r);
        }
    }

    protected Thread myThread;
    protected volatile boolean myIsDisposed = false;
    private final Pulse myPulse = new Pulse();
    private final Scheduler myScheduler = new Scheduler();

    public abstract void post(Runnable r);

    /**
     * Runs r on this thread once delayMs has passed.
     */
    public abstract void queueDelayed(Runnable r, long delayMs);

    /**
     * Nothing by default; a controller that renders frames requests one.
     */
    protected void requestFrame()
    {
    }

    public void queueEvent(Runnable r)
    {
        post(r);
    }

    public void invoke(Runnable r)
    {
        if (Thread.currentThread() == myThread)
        {
            r.run();
        }
        else
        {
            post(r);
        }
    }

    public void execute(Runnable r)
    {
        invoke(r);
    }

    /**
     * Null for a GL controller until its renderer binds it to the GL thread.
     */
    public Thread getThread()
    {
        return myThread;
    }

    public boolean isDisposed()
    {
        return myIsDisposed;
    }

    public Scheduler getScheduler()
    {
        return myScheduler;
    }

    public Pulse getTimer()
    {
        return myPulse;
    }

    public Pulse getClock()
    {
        return myPulse;
    }

    public Pulse getWatcher()
    {
        return myPulse;
    }

    public Pulse getMonitor()
    {
        return myPulse;
    }

    public void update()
    {
        requestFrame();
    }

    public void validate()
    {
        requestFrame();
    }
}

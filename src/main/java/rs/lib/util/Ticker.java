package rs.lib.util;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.thread.Lifetime;
import rs.lib.thread.LifetimeFactory;

/**
 * Dispatches onTick every delay ms while running, on the thread that created it (through that
 * thread's controller, or the main controller when it has none). A repeat count of 0 ticks until
 * stopped; otherwise the ticker stops itself on the last tick, before onTick is dispatched, so a
 * listener may start it again.
 */
public class Ticker
{
    public ChangeNotifier onTick = new ChangeNotifier();
    public String name;
    /**
     * Milliseconds since the previous tick, or since start() for the first one.
     */
    public float delta = 0;

    private Lifetime myThreadController;
    private long myDelay;
    private int myRepeatCount;
    private int myCount = 0;
    private volatile boolean myIsRunning = false;
    private long myStartMs;
    private long myLastTickMs;
    private volatile Runnable myPendingTick;
    private final Event myTickEvent = new Event("tick");

    public Ticker(long delay)
    {
        this(delay, 0);
    }

    public Ticker(long delay, int repeatCount)
    {
        myDelay = delay;
        myRepeatCount = repeatCount;
        myStartMs = System.currentTimeMillis();
        myTickEvent.setTarget(this);
        myThreadController = LifetimeFactory.get();
        if (myThreadController == null)
        {
            myThreadController = LifetimeFactory.getMain();
        }
    }

    public void start()
    {
        if (myIsRunning)
        {
            return;
        }
        myIsRunning = true;
        myStartMs = System.currentTimeMillis();
        myLastTickMs = myStartMs;
        scheduleTick();
    }

    public void stop()
    {
        myIsRunning = false;
        myPendingTick = null;
    }

    /**
     * Stops the ticker and starts the tick count anew.
     */
    public void reset()
    {
        stop();
        myCount = 0;
    }

    public void setRunning(boolean value)
    {
        if (value)
        {
            start();
        }
        else
        {
            stop();
        }
    }

    public boolean isRunning()
    {
        return myIsRunning;
    }

    public boolean isActive()
    {
        return myIsRunning;
    }

    /**
     * A running ticker waits the new delay from now.
     */
    public void setDelay(long value)
    {
        myDelay = value;
        if (myIsRunning)
        {
            scheduleTick();
        }
    }

    public long getDelay()
    {
        return myDelay;
    }

    public void setRepeatCount(int value)
    {
        myRepeatCount = value;
    }

    /**
     * Milliseconds since start().
     */
    public float getElapsed()
    {
        return System.currentTimeMillis() - myStartMs;
    }

    public void dispose()
    {
        stop();
    }

    private void scheduleTick()
    {
        Runnable tick = new Runnable()
        {
            @Override
            public void run()
            {
                // A stop, restart or delay change since scheduling replaced this run.
                if (myPendingTick != this)
                {
                    return;
                }
                myPendingTick = null;
                tick();
            }
        };
        myPendingTick = tick;
        myThreadController.queueDelayed(tick, myDelay);
    }

    private void tick()
    {
        long now = System.currentTimeMillis();
        delta = now - myLastTickMs;
        myLastTickMs = now;
        myCount++;
        if (myRepeatCount > 0 && myCount >= myRepeatCount)
        {
            myIsRunning = false;
            myCount = 0;
        }
        else
        {
            scheduleTick();
        }
        onTick.dispatch(myTickEvent);
    }
}

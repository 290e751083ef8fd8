package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.ChangeNotifier;
import rs.lib.gl.GlRenderer;
import rs.lib.gl.view.GlView;

/**
 * The Lifetime of a Looper thread (the main thread) or of a GL view's render thread.
 * <p>
 * A view controller runs posts through the view's queueEvent, so they run on the GL thread;
 * delays are timed on the main Looper and then posted. Its thread is known once the renderer calls
 * bindThread() on the GL thread (in onSurfaceCreated); the renderer also hands itself over through
 * setRenderer() and dispatches getTicker() once per frame.
 * <p>
 * After dispose() new posts are dropped. After setCancelled(true), setDisposing(true) or
 * dispose(true), runnables already queued are skipped too.
 */
public class ThreadController extends Lifetime
{
    /**
     * What a GL view offers the controller.
     */
    interface GlQueue
    {
        void queueEvent(Runnable r);

        void requestRender();
    }

    final Looper myLooper;
    private final Handler myHandler;
    private final GlQueue myQueue;
    private volatile boolean myIsCancelled = false;
    private GlRenderer myRenderer;
    private final ChangeNotifier myTicker = new ChangeNotifier();

    /**
     * Runs posts on the looper's thread.
     */
    ThreadController(Looper looper)
    {
        myLooper = looper;
        myHandler = new Handler(looper);
        myQueue = null;
        myThread = looper.getThread();
    }

    ThreadController(GlQueue queue)
    {
        myLooper = null;
        myHandler = new Handler(Looper.getMainLooper());
        myQueue = queue;
    }

    public ThreadController(final GlView view)
    {
        this(new GlQueue()
        {
            @Override
            public void queueEvent(Runnable r)
            {
                view.queueEvent(r);
            }

            @Override
            public void requestRender()
            {
                view.requestRender();
            }
        });
    }

    /**
     * The controller of the current thread: the one bound to it, else LifetimeFactory.get().
     */
    public static ThreadController current()
    {
        ThreadController controller = LifetimeFactory.getBound(Thread.currentThread());
        return controller != null ? controller : LifetimeFactory.get();
    }

    @Override
    public void post(Runnable r)
    {
        if (myIsDisposed)
        {
            return;
        }
        Runnable guarded = guard(r);
        if (myQueue != null)
        {
            myQueue.queueEvent(guarded);
        }
        else
        {
            myHandler.post(guarded);
        }
    }

    @Override
    public void queueDelayed(final Runnable r, long delayMs)
    {
        if (myIsDisposed)
        {
            return;
        }
        if (myQueue != null)
        {
            myHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    post(r);
                }
            }, delayMs);
        }
        else
        {
            myHandler.postDelayed(guard(r), delayMs);
        }
    }

    private Runnable guard(final Runnable r)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                if (!myIsCancelled)
                {
                    r.run();
                }
            }
        };
    }

    @Override
    protected void requestFrame()
    {
        if (myQueue != null && !myIsDisposed)
        {
            myQueue.requestRender();
        }
    }

    /**
     * Called by the renderer on its GL thread: that thread becomes this controller's thread.
     */
    public void bindThread()
    {
        myThread = Thread.currentThread();
        LifetimeFactory.bind(this);
    }

    public void setRenderer(GlRenderer value)
    {
        myRenderer = value;
    }

    public GlRenderer getRenderer()
    {
        return myRenderer;
    }

    /**
     * Dispatched by the renderer once per frame.
     */
    public ChangeNotifier getTicker()
    {
        return myTicker;
    }

    public ThreadController getThreadController()
    {
        return this;
    }

    public void setCancelled(boolean value)
    {
        myIsCancelled = value;
    }

    public void setDisposing(boolean value)
    {
        setCancelled(value);
    }

    public void dispose()
    {
        dispose(false);
    }

    /**
     * With cancelPending, runnables that are already queued are skipped as well.
     */
    public void dispose(boolean cancelPending)
    {
        if (cancelPending)
        {
            myIsCancelled = true;
        }
        if (myIsDisposed)
        {
            return;
        }
        myIsDisposed = true;
        LifetimeFactory.unbind(this);
    }
}

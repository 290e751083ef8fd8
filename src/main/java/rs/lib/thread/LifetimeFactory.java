package rs.lib.thread;

import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the controller of a thread. The main thread always resolves to the main controller; a GL
 * thread resolves to the controller bound to it; any other thread to null.
 */
public class LifetimeFactory
{
    private static final ConcurrentHashMap<Thread, ThreadController> ourBound = new ConcurrentHashMap<Thread, ThreadController>();
    private static ThreadController ourMain;

    public static ThreadController get()
    {
        return get(Thread.currentThread());
    }

    public static ThreadController getCurrent()
    {
        return get();
    }

    public static ThreadController create()
    {
        return get();
    }

    public static ThreadController getInstance()
    {
        return get();
    }

    public static ThreadController get(Thread thread)
    {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null && mainLooper.getThread() == thread)
        {
            return getMain();
        }
        return ourBound.get(thread);
    }

    public static synchronized ThreadController getMain()
    {
        Looper mainLooper = Looper.getMainLooper();
        if (ourMain == null || ourMain.myLooper != mainLooper)
        {
            ourMain = new ThreadController(mainLooper);
        }
        return ourMain;
    }

    /**
     * The GL controller bound to the thread, even when that is the main thread (a view that has
     * no GL thread of its own runs its events there).
     */
    static ThreadController getBound(Thread thread)
    {
        return ourBound.get(thread);
    }

    static void bind(ThreadController controller)
    {
        ourBound.put(controller.getThread(), controller);
    }

    static void unbind(ThreadController controller)
    {
        Thread thread = controller.getThread();
        if (thread != null)
        {
            ourBound.remove(thread, controller);
        }
    }
}

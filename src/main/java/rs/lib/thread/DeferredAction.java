package rs.lib.thread;

/**
 * Coalesces repeated invalidations into one run of the action. invalidate() marks the action
 * dirty and posts a single run to the controller of the thread that created it (the main
 * controller when that thread has none); apply() runs the action at once if it is dirty; cancel()
 * drops a pending run. The action itself runs without any lock held.
 */
public class DeferredAction
{
    private Runnable myAction;
    private String myName;
    private ThreadController myThreadController;
    private boolean myIsInvalid = false;
    private boolean myIsPosted = false;

    private Runnable myPostedRun = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (DeferredAction.this)
            {
                myIsPosted = false;
            }
            apply();
        }
    };

    public DeferredAction(Runnable action, String name)
    {
        myAction = action;
        myName = name;
        myThreadController = LifetimeFactory.get();
        if (myThreadController == null)
        {
            myThreadController = LifetimeFactory.getMain();
        }
    }

    public void invalidate()
    {
        boolean needPost;
        synchronized (this)
        {
            myIsInvalid = true;
            needPost = !myIsPosted;
            myIsPosted = true;
        }
        if (needPost)
        {
            myThreadController.post(myPostedRun);
        }
    }

    public void apply()
    {
        Runnable action;
        synchronized (this)
        {
            if (!myIsInvalid)
            {
                return;
            }
            myIsInvalid = false;
            action = myAction;
        }
        if (action != null)
        {
            action.run();
        }
    }

    public synchronized void cancel()
    {
        myIsInvalid = false;
    }

    /**
     * A run that is still posted does nothing.
     */
    public synchronized void dispose()
    {
        myIsInvalid = false;
        myAction = null;
        myThreadController = null;
    }

    @Override
    public String toString()
    {
        return "DeferredAction, name=" + myName;
    }
}

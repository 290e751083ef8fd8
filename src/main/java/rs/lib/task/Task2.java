/*
 * Base unit of work with a start-to-finish lifecycle tied to the thread that created it. start()
 * uses getNeed to decide whether to run doStart. The task ends through done(), cancel() or
 * errorFinish(), and each of these reaches finish(), which runs doFinish, onFinishCallback and
 * then onFinishSignal. Errors can be offered to onErrorSignal listeners, who answer through an
 * ErrorCallback to retry via doRetry or to finish. Subclasses override the do* hooks, and a
 * dispose requested during start() is deferred until start() returns.
 */
package rs.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.thread.Lifetime;
import rs.lib.thread.LifetimeFactory;

public class Task2
{
	public interface FinishCallback
	{
		void onFinish (TaskEvent e);
	}
	
	/**
	 * Shared answer for error and finish events. A retry clears the error, returns the task to the
	 * running, unfinished state and calls doRetry; any other answer finishes the task.
	 */
	private TaskEvent.ErrorCallback myErrorCallBack = new TaskEvent.ErrorCallback ()
	{
		@Override
		public void handle( Exception e, boolean retry )
		{
			if (retry)
			{
				myError = null;
				myIsRunning = true;
				myIsFinished = false;
				doRetry();
			}
			else
			{
				finish(); 	
			}
		}
		
	};
	
	protected String myName;
	protected String myLabel;
	
	/**
	 * Class-wide counter; each constructor call takes the next value, starting at 0.
	 */
	private static int  ourUin = 0;
    public static final String SUCCESSIVE = "successive";
    public static final String PARALLEL = "parallel";
    
	private Task2 myParent;
	protected Exception myError;
	
	public boolean userCanRetryAfterError = false;
	public boolean userCanCancel = false;
	protected boolean myIsRunning = false;
	protected boolean myIsCancelled = false;
	protected boolean myIsFinished = false;
	/**
	 * Need decision cached by start(); when it is false, doStart and doFinish are skipped and the
	 * task finishes straight away.
	 */
	protected boolean myIsNeed = true;
	
	private long myStartMs;
    private boolean myIsDisposePending = false;
	protected boolean myIsDisposed = false;
	
	protected int myUnits = 0;
	protected int myTotalUnits = 0;
	/**
	 * Set for the span of start(); while it is true, dispose() waits and done() sends the start
	 * event itself.
	 */
	private boolean myIsInsideStart = false;
	/**
	 * Owning thread, which is the constructing thread unless setThread changes it; start, cancel
	 * and CompositeTask compare against it.
	 */
	protected Thread myThread = Thread.currentThread();
	protected Lifetime myThreadController;
	protected int myUin;
	private List<Task2> myChildren;
	
	public ChangeNotifier onErrorSignal;
	public ChangeNotifier onStartSignal;
	
	public ChangeNotifier onProgressSignal;
	public ChangeNotifier onLabelChangeSignal;
	
	public ChangeNotifier onFinishSignal;
	
	public FinishCallback onFinishCallback;
	
	public Task2 ()
	{
		myUin = ourUin++;

		myChildren = new ArrayList<Task2>();
		
		onErrorSignal = new ChangeNotifier();
		onStartSignal = new ChangeNotifier();
		onProgressSignal = new ChangeNotifier();
		onLabelChangeSignal = new ChangeNotifier();
		onFinishSignal = new ChangeNotifier();
		
		myThreadController = LifetimeFactory.get(myThread);
	}
	
	public final void dispose()
	{
		if(myIsInsideStart)
		{
			myIsDisposePending = true;
		}
		else
		{
			disposeImpl();
		}
	}
	
	private void disposeImpl()
	{
		// A second dispose throws when Log2.isDebug is set and is ignored otherwise.
		if(myIsDisposed && Log2.isDebug)
		{
			throw new RuntimeException("task is already disposed, this="+this);
		}
		if(myIsDisposed)
		{
			return;
		}
		myIsDisposed = true;
		doDispose();
		myChildren.clear();
		myChildren = null;
		myParent = null;
	}
	
	protected void doDispose ()
	{
		
	}
	
	protected boolean doNeed ()
	{
		return true;
	}
	
	protected void doStart()
	{
        Log2.severe("Task.start() not implemented.");
	}
	
	protected void doProgress (float units, float totalUnits)
	{
		
	}
	
	protected void doCancel ()
	{
		
	}
	
	public void errorFinish (Exception e)
	{
		myError = e;
		processError(e);
	}
	
	/**
	 * Without userCanRetryAfterError the task finishes with the error set. Otherwise a listener
	 * may mark the event handled and answer later through its errorCallback, and the task stays
	 * running until then.
	 */
	protected void processError (Exception e)
	{
		if(!userCanRetryAfterError)
		{
			finish();
		}
		else
		{
            TaskEvent te = new TaskEvent("error");
            te.setTarget(this);
            te.errorCallback = myErrorCallBack;
            onErrorSignal.dispatch(te);
			boolean isRetry = te.isHandled();
			if(!isRetry)
			{
				finish();
			}
		}
	}
	
	protected void doRetry ()
	{
		
	}
	
	protected void doFinish(TaskEvent e)
	{
		
	}
	
	public boolean getNeed ()
	{
		// While running, the decision made at start holds; otherwise doNeed is asked again.
		return myIsRunning ? myIsNeed : doNeed();
	}

	
	public void start()
	{
		if(myThread != Thread.currentThread() && !(this instanceof TaskAdapter))
		{
			Log2.severe("Task.start(), wrong thread, current="+Thread.currentThread()+", myThread="+myThread+", this="+this);
		}
	    if(Log2.traceTasks)
	    {
	        Log2.info("Task.start(), " + this);
	    }
		myStartMs = System.currentTimeMillis();
		myError = null;
		myIsCancelled = false;
		if (myIsFinished)
		{
			myIsFinished = false;
		}
		// Evaluated before myIsRunning is set, so this normally calls doNeed.
		myIsNeed = getNeed();
		myIsRunning = true;
		myIsInsideStart = true;
		if (myIsNeed)
		{
			doStart();
		}
		
	    // A doStart that already finished the task suppresses this event, because done() sent it
	    // in that case.
	    if (myIsRunning)
	    {
		    TaskEvent te = new TaskEvent("start");
		    te.setTarget(this);
		    onStartSignal.dispatch(te);
	    }
	    myIsInsideStart = false;
	    // A task that is not needed finishes at once, without doStart or doFinish.
	    if (!myIsNeed)
	    {
	    	finish();
	    }
	    if(myIsDisposePending)
	    {
	    	disposeImpl();
	    }
	}
	
	public void progress (int units, int totalUnits)
	{
		myUnits = units;
		myTotalUnits = totalUnits;
		
		doProgress(units, totalUnits);
		
		TaskEvent te = new TaskEvent("progress");
		te.setTarget(this);
		te.units = units;
		te.totalUnits = totalUnits;
		onProgressSignal.dispatch(te);
	}
	
	public void cancel ()
	{
		if ((myThread != Thread.currentThread()) && !getThreadController().isDisposed())
		{
			Log2.warning("Task.cancel(), wrong thread, current="+Thread.currentThread()+", myThread="+myThread+", this="+this);
		}
		
	    // Cancelling an idle or finished task does nothing. myIsCancelled is set first so that
	    // doCancel, doFinish and finish listeners see it.
	    if (myIsRunning)
	    {
	        myIsCancelled = true;

	        doCancel();
	        
	        finish();
	    }
	}
	
	public void done ()
	{
		if(myIsFinished)
		{
            Log2.warning("Task.done() skipped because of myIsFinished==true, task="+this);
			return;
		}
	    if(myIsInsideStart)
	    {
	        //send the start event when done() is called from within start()
	        TaskEvent te = new TaskEvent("start");
	        te.setTarget(this);
	        onStartSignal.dispatch(te);
	    }
	    if (isCancelled())
	    {
            Log2.warning("Task.done(), unexpected call, the task is already cancelled, task: " + toString());
	    }
	    
	    finish();
	}
	
	protected void finish()
	{
		if (myIsFinished)
		{
            Log2.warning("Task.finish(), already finished, name="+getName());
            return;
		}
		
		// Marked finished before the running check, so finishing a task that never started still
		// makes it report finished, while no events are sent.
		myIsFinished = true;
	    if (!myIsRunning)
	    {
	        Log2.warning("Task.finish(), Task has not been started or started for the second time, name="+getName());
	        return;
	    }
	    
	    myIsRunning = false;
	    
	    
	    TaskEvent te = new TaskEvent("finish");
        te.setTarget(this);
        // The finish event carries the retry callback, so a finish listener can still restart the
        // task.
        te.errorCallback = myErrorCallBack;
        if (myIsNeed)
		{
	        doFinish(te);
		}
        
        if (Log2.traceTasks)
        {
            Log2.info("Task.finish() " + this + ", time=" + (System.currentTimeMillis() - getStartMs()));
        }
        
        // The order is doFinish, then the single callback, then the signal listeners.
        if (onFinishCallback != null)
        {
        	onFinishCallback.onFinish(te);
        }
        
        onFinishSignal.dispatch(te);
	}
	
	public void setName(String value)
	{
		myName = value;
	}
	
	public String getName()
	{
		// Without a set name, falls back to the class name, or to the enclosing class for nested
		// and anonymous classes, cut after "::" if present. For example, an anonymous class inside
		// CompositeTask gives rs.lib.task.CompositeTask.
		if (myName == null)
		{
	        String nm = getClass().getName();
	        Class outer = getClass().getEnclosingClass();
	        if(outer != null)
	        {
	            nm = outer.getName();
	        }
	        int i = nm.indexOf("::");
	        if(i != -1)
	        {
	            nm = nm.substring(i + 2);
	        }
	        return nm;
		}
		
		return myName;
	}

	public void setLabel (String value)
	{
		// Compared by reference, so assigning an equal but distinct String still dispatches
		// labelChange.
		if (myLabel != value)
		{
			myLabel = value;
			
		    TaskEvent te = new TaskEvent("labelChange");
		    te.setTarget(this);
		    onLabelChangeSignal.dispatch(te);
		}
	}
	
	public String getLabel ()
	{
		return myLabel;
	}
	
	public int getUin ()
	{
		return myUin;
	}
	
	public boolean isStarted ()
	{
		return myIsRunning || myIsFinished;
	}
	
	public boolean isRunning ()
	{
		return myIsRunning;
	}
	
	public boolean isFinished ()
	{
		return myIsFinished;
	}
	
	public boolean isCancelled()
	{
	    return myIsCancelled;
	}

	public boolean isSuccess ()
	{
	    return isFinished() && getError() == null && !isCancelled();
	}
	
	public int getUnits ()
	{
		return myUnits;
	}
	
	public float getTotalUnits ()
	{
		return myTotalUnits;
	}
	
	public Exception getError ()
	{
		return myError;
	}
	
	public void addChild (Task2 child)
	{
		myChildren.add(child);
		child.myParent = this;
	}
	
	public void removeChild(Task2 child)
	{
	    if(child != null)
	    {
	        if (!myChildren.remove(child))
	        {
	        	Log2.warning("child not found, parent="+this+", child="+child);
	        }
	        // The parent link is cleared even when the child was not in the list.
	        child.myParent = null;
	    }
	}
	
	protected void setThread (Thread thread)
	{
		// Rebinds the owning thread and its Lifetime; thread checks and posting in CompositeTask
		// then follow the new thread.
		myThread = thread;
		myThreadController = LifetimeFactory.get(myThread);
	}
	
	public Lifetime getThreadController()
	{
		return myThreadController;
	}
	
	public Task2 getParent ()
	{
		return myParent;
	}
	
	public List<Task2> getChildren()
	{
		return myChildren;
	}
	
	public long getStartMs()
	{
		return myStartMs;
	}
	
	@Override
	public String toString()
	{
	    return getName() != null ? getName() : "Task";
	}
}

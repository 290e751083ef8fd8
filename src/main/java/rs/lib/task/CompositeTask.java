/*
 * Runs a set of child tasks as one task, keeping running children in myPool and waiting SUCCESSIVE
 * children in myQueue. PARALLEL children go straight into the pool, while a successive child
 * enters the pool only when the pool is empty. Each time the pool drains, validatePool moves the
 * next unfinished queued task in, and it calls done() once both lists are empty. Listeners
 * attached to each pooled child bring progress, errors and finishes back onto the owning thread.
 * There, a finished child shrinks the pool and either advances the queue or fails the whole task.
 * Progress blends finished children with the fractional progress of pooled ones.
 */
package rs.lib.task;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Ticker;
import rs.lib.thread.Lifetime;
import rs.lib.thread.LifetimeFactory;

public class CompositeTask extends Task2
{
	/**
	 * When true, every add is forced into SUCCESSIVE mode, so children run one at a time.
	 */
	public static boolean DEBUG_ALL_SUCCESSIVE = false;
    private static final boolean DEBUG_ASYNC_SWITCH = true;
    /**
     * If true, the task starts automatically
     * when a child is added into it
     */
    private boolean myIsWatcher = false;
    /**
     * True only while doStart runs doInit; addToPool then pools tasks without starting them, and
     * the start queue built right after starts them.
     */
    private boolean myIsInitializing = false;
    /**
     * Children that finished while in the pool since the last start; it is the whole-task part of
     * updateProgress.
     */
    private int myFinishedTaskCount  = 0;
    private boolean myIsDebugChildTracking = false;
    /// Tasks that are currently active
    private List<Task2> myPool;
    /// Tasks that are waiting
    private List<Task2> myQueue;
    
    /**
     * Per-child options keyed by getUin(); the only key written is "skipError", which lets a
     * failing child be ignored instead of failing this task.
     */
    private SparseArray<Map<String, String>> myTaskDataMap;
    /**
     * Starts one entry of the doStart snapshot per call and reschedules itself on the current
     * Lifetime's scheduler until the snapshot is drained, then runs validatePool.
     */
    private Runnable processStartQueue = new Runnable()
    {
    	@Override
    	public void run()
    	{
            if(myStartQueue.size() == 0)
            {
                return;
            }

            Task2 task = myStartQueue.remove(0);

            // Watchers never start their children, and children already running or finished are
            // skipped.
            boolean isNeedStart = !myIsWatcher && !task.isRunning() && !task.isFinished();
            if(isNeedStart)
            {
            	startPoolTask(task);
            }

            if(myStartQueue.size() == 0)
            {
                //the queue is empty
                validatePool();
            }
            else
            {
	            // Rescheduling stops once this task has finished, and also when the current thread
	            // has no Lifetime; no further entry is processed in either case.
	            if(!myIsFinished)
	            {
		            Lifetime controller = LifetimeFactory.getCurrent();
	                if(controller != null)
	                {
	                    controller.getScheduler().schedule(processStartQueue);
	                }
	            }
            }
    	}
    };

    protected void doInit()
    {
    }

    
    
    /**
     * Snapshot of myPool taken in doStart and consumed from the front by processStartQueue.
     */
    private List<Task2> myStartQueue;
    private Ticker myDebugChildTrackTimer;

    public ChangeNotifier onNewTaskSignal;
    /**
     * Only checks that a started child belongs to the pool, and logs a warning otherwise.
     */
    private EventListener onChildStart = new EventListener()
	{
		@Override
		public void onEvent(Event e)
		{
			Task2 task = ((TaskEvent)e).getTask();
			int index = myPool.indexOf(task);
			if (index == -1)
			{
				Log2.warning ("Task started, but it does not belong to myPool");
			}
		}
	};
    
    private EventListener onChildProgress = new EventListener()
    {
    	@Override
    	public void onEvent(Event e)
    	{
    		Runnable f = new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				updateProgress();	
    			}
    		};
    		
    		// Progress arriving on another thread is posted to this task's thread, so
    		// updateProgress reads the pool only there.
    		if (myThread != Thread.currentThread())
    		{
    			myThreadController.post(f);
    		}
    		else
    		{
    			f.run();
    		}
    	}
    };
    
    /**
     * Adopts the child's error and raises it again through this task's onErrorSignal. The new
     * event's callback clears the adopted error on retry, then passes the decision on to the
     * child's own callback.
     */
    private EventListener onChildError = new EventListener()
    {
    	@Override
    	public void onEvent(Event e)
    	{
    		final TaskEvent te = (TaskEvent)e;
    		Task2 task = te.getTask();
    		myError = task.getError();
    		
    		TaskEvent errorEvent = new TaskEvent("error");
    		errorEvent.errorCallback = new TaskEvent.ErrorCallback()
    		{
				@Override
				public void handle( Exception e, boolean retry )
				{
					if(retry)
					{
						myError = null;
					}
					te.errorCallback.handle(e, retry);
				}
    		};
    		
    		onErrorSignal.dispatch(errorEvent);
    		
    		// If a listener here claimed the error, the child's event is marked handled too, so
    		// the child's processError waits for the callback instead of finishing.
    		if(errorEvent.isHandled())
    		{
    			te.markHandled();
    		}
    	}
    };
    
	/**
	 * Finish handling always runs on this task's thread: a call from another thread is posted, and
	 * one on the owning thread runs at once.
	 */
	private EventListener onChildFinish =  new EventListener()
    {
    	@Override
    	public void onEvent(Event e) 
    	{
            final Task2 task = ((TaskEvent)e).getTask();
            
            Runnable f = new Runnable ()
            {
				@Override
				public void run ()
				{
		            removeActiveTaskListeners(task);
		              
		            if (myIsWatcher)
		            {
		                removeChild(task);
		            }
		            
		            int uin = task.getUin();
		            
		            // The child's options are read before its entry is removed; the skipError flag
		            // decides below whether the child's error is ignored.
		            Map<String, String> taskData = myTaskDataMap.get(uin);
		            myTaskDataMap.remove(uin);
	
		            // A child missing from the pool is expected after cancellation, because
		            // doCancel detaches the pool; it is logged only when this task is not
		            // cancelled.
		            int index = myPool.indexOf(task);
		            if (index == -1)
		            {
		                if (!myIsCancelled)
		                {
		                    Log2.warning("CompositeTask.onChildFinish(), task not found in pool, task.name=" + task.getName() + ", this.name=" + getName() + ", this.cancelled="+myIsCancelled+", this.disposed="+myIsDisposed);
		                }
		            }
		            else
		            {
		            	myPool.remove(index);
	                	myFinishedTaskCount++;
	                	// Once cancelled, this task neither advances the queue nor reports the
	                	// child's error.
	                	if (!myIsCancelled)
	                	{
		                	// A successful child, or one added with skipError, lets the next
		                	// queued task in; any other error fails this task through errorFinish.
		                	if (task.getError() == null || taskData.containsKey("skipError"))
		                	{
		                		validatePool();
		                	}
	                    	else
	                    	{
	                    	    errorFinish(task.getError());
	                    	}
	                	}
		            }
				}
            	
            };
            
    		if (myThread != Thread.currentThread())
    		{
    			if (!myIsWatcher)
    			{
    			}
    	    	myThreadController.post(f); 
    		}
    		else
    		{
    			f.run();  
    		}
    	}
    };
    
    
	/**
	 * Ticker handler used while debug tracking is on; it logs every pooled child with its finished
	 * flag.
	 */
	private EventListener tickChildTracking = new EventListener()
	{
		@Override
		public void onEvent(Event e)
		{
			Log2.info("CompositeTask: " + CompositeTask.this + ", pool...");
			
			Iterator<Task2> iter = myPool.iterator();
			while(iter.hasNext())
			{
				Task2 child = iter.next();
				Log2.info("child=" + child + ", finished=" + child.isFinished());
			}
		}
	};
    
	public CompositeTask ()
	{
		super();
		myPool = new ArrayList<Task2>();
		myQueue = new ArrayList<Task2>();
		myTaskDataMap = new SparseArray<Map<String,String>>();
		onNewTaskSignal = new ChangeNotifier();
	}
	
	@Override
	protected void doDispose ()
	{
		// Turning tracking off stops the ticker, so it cannot log a pool that is about to be
		// nulled.
		setDebugChildTracking(false);
		myPool.clear();
		myPool = null;
		myQueue.clear();
		myQueue = null;
		
		myTaskDataMap.clear();
		myTaskDataMap = null;
		
		super.doDispose();
	}
	

	@Override
	protected boolean doNeed()
	{
		// Needed when myIsNeed is set or any child is pooled or queued; when this is false,
		// start() skips doStart and finishes at once.
		return myIsNeed || myPool.size() != 0 || myQueue.size() != 0;
	}

	@Override
	protected void doStart ()
	{
        // doInit runs with myIsInitializing set, so children it adds are pooled but not started
        // yet.
        myIsInitializing = true;
        doInit();
        myIsInitializing = false;
        
		// doInit may already have finished the task.
		if (myIsFinished)
		{
			return;
		}
		
		myFinishedTaskCount = 0;
		updateProgress();
		
		// Checked again in case the progress dispatch finished this task.
		if (myIsFinished)
		{
			return;
		}
		
        if (myPool.size() == 0 && myQueue.size() == 0)
        {
            //if there are no tasks at the call of doStart() then this task is meant to be done
        	done();
        }
        else
        {
        	// Walking a copy lets children finish and leave myPool while the snapshot is
        	// processed. The first entry is handled here directly, and each later one takes its
        	// own scheduler turn.
        	myStartQueue = new ArrayList<Task2>(myPool.size());
    		for (int i = 0; i < myPool.size(); i++)
    		{
    			myStartQueue.add(i, myPool.get(i));
    		}
    		
    		processStartQueue.run();
        }
	}
	
	@Override
	protected void doFinish (TaskEvent event)
	{
		// A call from the wrong thread is only logged; the work below still proceeds.
		if (myThread != Thread.currentThread())
		{
            Log2.warning("CompositeTask.doFinish(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this + ", name=" + getName());
		}
		
		if (myPool.size() != 0)
		{
            // With no error and no cancel, finishing while children are pooled is only logged, and
            // the pool is left as it is.
            if (myError == null && !isCancelled())
            {
                Log2.severe("CompositeTask.doFinish(), successfull finishing with running tasks");
            }
            else
            {
                //cancel the tasks that are still in the pool
                List<Task2> pool = myPool;
                // The pool is swapped for an empty list before the old one is walked. Each child's
                // listeners are removed before its cancel, so the children's finish events are not
                // handled here.
                myPool = new ArrayList<Task2>();
                Iterator<Task2> iter = pool.iterator();
                while(iter.hasNext())
                {
                	Task2 task = iter.next();
                    removeActiveTaskListeners(task);
                    task.cancel();
                }

            }
			
            if (myPool.size() != 0)
            {
                Log2.severe("CompositeTask.myPool.size() is not empty");
            }

            // Queued children are dropped without being started or cancelled.
            myQueue = new ArrayList<Task2>();
		}
	}

	@Override
	protected void doCancel ()
	{
        // Same detach-then-cancel order as doFinish; the queue is dropped even when the pool was
        // empty.
        if (myPool.size() != 0)
        {
            List<Task2> pool = myPool;
            myPool = new ArrayList<Task2>();
        	
            Iterator<Task2> iter = pool.iterator();
            while(iter.hasNext())
            {
            	Task2 task = iter.next();
                removeActiveTaskListeners(task);
                task.cancel();
            }
        }
        myQueue = new ArrayList<Task2>();
	}
	
	/**
	 * Defaults skipError to false and mode to PARALLEL; every overload hands the work to the
	 * owning thread's Lifetime through invoke.
	 */
	public void add (Task2 task)
	{
		add(task, false);
	}
	
	public void add (final Task2 task, final boolean skipError)
	{
		add(task, skipError, Task2.PARALLEL);
	}
	
	public void add (final Task2 task, final boolean skipError, final String mode)
	{
        myThreadController.invoke(new Runnable()
        {
			@Override
			public void run()
			{
	            addThreadSafe(task, skipError, mode);
			}
        });
	}
	
	/**
	 * Registers the task as a child with its options and places it by mode. A running or PARALLEL
	 * task joins the pool. A pending SUCCESSIVE task joins the pool only if the pool is empty, and
	 * the queue otherwise. Null and finished tasks are ignored.
	 */
	private void addThreadSafe (Task2 task, boolean skipError, String mode)
	{
	    if (DEBUG_ALL_SUCCESSIVE)
	    {
	        mode = Task2.SUCCESSIVE;
	    }
	    
	    if(task == null)
	    {
            Log2.warning("CompositeTask.add(), task missing, task");
            return;
	    }
	    
	    if (task.isFinished())
	    {
	        return;
	    }
	    
	    if(mode == null)
	    {
	        mode = Task2.SUCCESSIVE;
	    }
	    
	    // Modes are compared by reference, so only the two Task2 constants pass (null has already
	    // become SUCCESSIVE); equal text in another String instance goes to the error branch.
	    if((mode == Task2.SUCCESSIVE) || (mode == Task2.PARALLEL))
	    {
	        addChild(task);
	        
            Map<String, String> taskData = new HashMap<String, String>();
            if(skipError)
            {
                taskData.put("skipError", "skipError");
            }
            myTaskDataMap.put(task.getUin(), taskData);

            if(task.isRunning() || Task2.PARALLEL.equals(mode))
            {
                //running or parallel mode
                if(myPool.indexOf(task) != -1)
                {
                    //there may be duplicates in myPool
                    Log2.severe("CompositeTask.add(), task is added to the pool for the second time, task=" + task + ", this=" + this);
                }
                addToPool(task);
            }
            else
            {
                //pending mode
                if(mode == Task2.SUCCESSIVE)
                {
                	if(myPool.size() == 0)
					{
                        addToPool(task);
					}
                	else
                	{
                		myQueue.add(task);
                	}
                }
            }
            // Progress is recomputed because the task count just grew; for a watcher that is not
            // running, adding a child also starts this task.
            updateProgress();
            
            if(myIsWatcher && !myIsRunning)
            {
                start();
            }

            validatePool();
	    }
	    else
	    {
	        Log2.severe("CompositeTask.add(), unexpected mode: \"" + mode + "\", task is not added.");
	    }
	}

	/**
	 * Detaches the task from the children list, the options, the queue and the pool. If it was
	 * pooled, its listeners are removed, and while running, validatePool may start the next queued
	 * task or finish this one. Throws once this task is disposed.
	 */
	public void remove (Task2 task)
	{
		if (myIsDisposed)
		{
	        throw new RuntimeException("the task is disposed, task=" + this);
		}
		
	    removeChild(task);
	    myTaskDataMap.remove(task.getUin());
	    myQueue.remove(task);
	    if(myPool.remove(task))
	    {
	        removeActiveTaskListeners(task);
	        if (myIsRunning)
	        {
	            validatePool();
	        }
	    }
	    
	    //ensure
	    if (myPool.contains(task))
	    {
            Log2.severe("Pool contains task, this=" + this + ", task=" + task);
	    }
	    if (myQueue.contains(task))
	    {
            Log2.severe("Queue contains task, this=" + this + ", task=" + task);
	    }
	}
	
	private void addToPool (Task2 task)
	{
	    if (myIsDebugChildTracking)
	    {
	        Log2.info("addToPool(), task=" + task + ", this=" + this);
	    }
		// Finished tasks are never pooled, so every pooled task can still report a finish that
		// empties its slot.
		if (task.isFinished())
		{
		    Log2.warning("task is finished: " + task + ", skipped");
		    return;
		}

		if (myThread != Thread.currentThread())
		{
            Log2.severe("CompositeTask.addToPool(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
		}
		
		myPool.add(task);
		
		addActiveTaskListeners(task);
		
        // Children are started here only when this task is running, is not a watcher and is not
        // inside doInit; in the other cases they are started by doStart's start queue or from
        // elsewhere.
        boolean isNeedStart = myIsRunning && !myIsWatcher && !task.isRunning() && !myIsInitializing;
        if(isNeedStart)
        {
        	//We start the added task only when we are already running!
        	startPoolTask(task);
        }
	}
	
	private void startPoolTask (Task2 task)
	{
        task.start();
        
        // Only a child still running after start() is announced; one that finished synchronously
        // produces no NewTaskEvent.
        if(task.isRunning())
        {
            NewTaskEvent e = new NewTaskEvent(task);
            onNewTaskSignal.dispatch(e); //notify about new running task
        }
	}

	
	/**
	 * Reports progress out of 100, with each child worth 1/taskCount. Finished children count in
	 * full, pooled ones by units/totalUnits, and queued ones not at all. Example: 2 finished, one
	 * pooled at 50 of 100 and one queued give taskCount 4 and units 0.5 + 0.125 = 0.625, so
	 * progress(62, 100).
	 */
	private void updateProgress ()
	{
		float units = myFinishedTaskCount;
		
		int taskCount = myFinishedTaskCount + myPool.size() + myQueue.size();
		// With no children at all, the last reported progress stays as it is and no division by
		// zero happens.
		if (taskCount == 0)
		{
			return;
		}
		units /= taskCount; // finished tasks are ready on sure
		
		Iterator<Task2> iter = myPool.iterator();
		while(iter.hasNext())
		{
			Task2 task = iter.next();
		    
			float u = task.getUnits();
			float tu = task.getTotalUnits();
			
			// Children with zero total units contribute nothing.
			if (!Float.isNaN(u) && tu != 0)
			{
				units += u / tu / taskCount;
			}
		    
		}
		
		progress((int) (units * 100), 100);
	}
	
	/**
	 * Acts only when the pool is empty. It drops finished tasks from the front of the queue and
	 * pools the first unfinished one, or calls done() when the queue runs dry.
	 */
	private void validatePool ()
	{
	    if (myThread != Thread.currentThread())
	    {
	        Log2.severe("CompositeTask.validatePool(), wrong thread, current=" + Thread.currentThread() + ", myThread=" + myThread + ", this=" + this);
	    }
	    
	    if (myPool == null)
	    {
	        Log2.severe("myPool is null");
	    }
	    if (myPool.size() != 0)
	    {
			return;
	    }

        Task2 nextTask = null;
        while(myQueue.size() > 0)
        {
            nextTask = myQueue.remove(0);
            if(!nextTask.isFinished())
            {
                break;
            }
            else
            {
                // This task is already off the queue and was never pooled, so remove only unlinks
                // it as a child and drops its options, without re-entering validatePool.
                remove(nextTask);
            }
            // Reached only for finished tasks; the break keeps an unfinished one in nextTask.
            nextTask = null;
        }
        
	    
    	if (nextTask == null)
    	{
			// A task that is already finished, for example through a child's error, is not
			// finished twice.
			if (!myIsFinished)
			{
	            done();
			}
    	}
		else
		{
	    	if (myPool.indexOf(nextTask) != -1)
	    	{
	            Log2.severe("CompositeTask, task is added to the pool for the second time");
	    	}		
	
	        addToPool(nextTask);
		}
	}
	
	/**
	 * Every pooled child carries these four listeners, and removeActiveTaskListeners must undo
	 * them whenever a child leaves the pool.
	 */
	private void addActiveTaskListeners (Task2 task)
	{
		task.onStartSignal.add(onChildStart);
		task.onProgressSignal.add(onChildProgress);
		task.onErrorSignal.add(onChildError);
		task.onFinishSignal.add(onChildFinish);
	}
	
	private void removeActiveTaskListeners (Task2 task)
	{
		task.onStartSignal.remove(onChildStart);
		task.onProgressSignal.remove(onChildProgress);
		task.onErrorSignal.remove(onChildError);
		task.onFinishSignal.remove(onChildFinish);
	}
	
	/**
	 * As a watcher, this task never starts its children, drops each finished child from its
	 * children list, and starts itself when a child is added while it is idle.
	 */
	public void setWatcher (boolean value)
	{
		myIsWatcher = value;
	}
	
	public void setDebugChildTracking (boolean value)
	{
		if (myIsDebugChildTracking != value)
		{
			myIsDebugChildTracking = value;
			
			// The ticker runs while tracking is on and logs every 2000 ms. The flag
			// itself only controls the addToPool log.
			if (value)
			{
				myDebugChildTrackTimer = new Ticker(2000L);
				myDebugChildTrackTimer.onTick.add(tickChildTracking);
				myDebugChildTrackTimer.start(); 
			}
			else if (myDebugChildTrackTimer != null)
			{
				myDebugChildTrackTimer.onTick.remove(tickChildTracking);
				myDebugChildTrackTimer.stop();
				myDebugChildTrackTimer = null;
			}
		}
	}
	
	@Override
	public String toString()
	{
		return super.toString() + ", name=" + myName;
	}
}

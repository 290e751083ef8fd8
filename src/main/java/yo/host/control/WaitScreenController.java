/*
 * Shows a wait screen while tasks run, by collecting them as children of a watcher composite task.
 * start() creates the watcher and subscribes to the renderer task manager's start signal, so each
 * task started there is queued onto the wait screen's thread and added with an instant fade-in.
 * addTask begins a wait, which dispatches startEvent, then shows the screen at once or after its
 * fade-in. When the watcher finishes, a deferred check fades the screen out if no children remain,
 * and a completed fade-out ends the wait and dispatches finishEvent. stop() disposes the screen
 * and detaches the listeners.
 */
package yo.host.control;

import rs.lib.gl.GlRenderer;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.thread.LifetimeFactory;
import rs.lib.thread.ThreadController;
import rs.lib.Log2;

import yo.host.Host;
import yo.lib.ui.screen.wait.WaitScreen;

public class WaitScreenController {
	private WaitScreen myWaitScreen;
	private GlRenderer myRenderer;
	private CompositeTask myWatcherTask;
	/**
	 * Runs when the watcher task finishes and starts the deferred fade-out, which ends in
	 * myFinishCallback.
	 */
	private EventListener myFinishListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// The fade-out is deferred through three passes of the thread controller queue
			final ThreadController threadController = LifetimeFactory.getInstance().getThreadController();
			threadController.validate();
			threadController.post(new Runnable() {
				@Override
				public void run() {
					threadController.post(new Runnable() {
						@Override
						public void run() {
							threadController.post(new Runnable() {
								@Override
								public void run() {
									// The children check runs after the deferral, so if another
									// task joined the watcher in the meantime the fade-out is
									// skipped and the screen stays up.
									if (!myWaitScreen.isDisposed() && myWatcherTask.getChildren().size() == 0) {
										myWaitScreen.fadeOut(myFinishCallback);
									}
								}
							});
						}
					});
				}
			});
	}
	};

	/**
	 * Only a completed fade-out (finished true) during a running wait ends it; an interrupted fade
	 * leaves myRunning set.
	 */
	private WaitScreen.FinishCallback myFinishCallback = new WaitScreen.FinishCallback() {
		@Override
		public void onFinish(boolean finished) {
			if (finished && myRunning) {
				endWait();
			}
		}
	};

	public ChangeNotifier startEvent = new ChangeNotifier();
	public ChangeNotifier finishEvent = new ChangeNotifier();
	/**
	 * Used only in the watcher task's name and in log warnings.
	 */
	public String name = "empty";
	private boolean myRunning = false;

	public WaitScreenController(GlRenderer renderer) {
		myRenderer = renderer;
		WaitScreen waitScreen = new WaitScreen();
		waitScreen.fadeIntervalSec = 0.3f;
		waitScreen.setLocationManager(Host.getInstance().getAppSettings().getLocationManager());
		waitScreen.setVisible(true);
		waitScreen.invalidate();
		myWaitScreen = waitScreen;
	}

	/**
	 * Must run before addTask, which otherwise logs an error and drops the task. Every task the
	 * renderer's task manager starts is then watched.
	 */
	public void start() {
		myWatcherTask = new CompositeTask();
		myWatcherTask.setName("WatcherTask, " + name);
		myWatcherTask.setWatcher(true);
		myWatcherTask.onFinishSignal.add(myFinishListener);
		
		myWaitScreen.setTask(myWatcherTask);
		myRenderer.getTaskManager().onStartSignal.add(myStartListener);
	}

	public void stop() {
		myWaitScreen.dispose();
		myRenderer.getTaskManager().onStartSignal.remove(myStartListener);
		if (myWatcherTask != null) {
			myWatcherTask.onFinishSignal.remove(myFinishListener);
			myWatcherTask = null;
		}
	}

	/**
	 * Adds the task to the watcher task and starts it. With instantFadeIn the
	 * wait screen is shown at once, otherwise the task is added and started
	 * after the wait screen has faded in.
	 */
	public void addTask(final Task2 task, boolean instantFadeIn) {
		if(myWatcherTask == null) {
			Log2.error("myWatcherTask is null");
			return;
		}
		// An already finished task is ignored and begins no wait.
		if (task.isFinished()) {
			return;
		}
		// The first task of a wait sets myRunning and dispatches startEvent; later tasks join the
		// same wait.
		if (!myRunning) {
			beginWait();
		}
		if (instantFadeIn) {
			myWaitScreen.instantFadeIn();
			myWatcherTask.add(task);
			// Starting is queued on the wait screen's thread; the check skips a task that finished
			// or was started elsewhere before the queued runnable ran.
			myWaitScreen.getThreadController().queueEvent(new Runnable() {
				public void run() {
					if (!task.isFinished() && !task.isRunning()) {
						task.start();
					}
				}
			});
		} else {
			WaitScreen.FinishCallback fadeInCallback = new WaitScreen.FinishCallback() {
				@Override
				public void onFinish(boolean finished) {
					// If the fade-in was interrupted, or the task was cancelled or started during
					// the fade, the task is not added to the watcher.
					if (!finished || task.isCancelled() || task.isRunning()) {
						return;
					}
					// After a full fade-in the alpha is expected to be 1; a mismatch is only
					// logged and the task is still added and started.
					if(myWaitScreen.getAlpha() != 1f) {
						Log2.error("unexpected condition");
					}
					myWatcherTask.add(task);
					task.start();
				}
			};
			myWaitScreen.fadeIn(fadeInCallback);
		}
	}

	private EventListener myStartListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// The current task is read when the signal fires, so the queued runnable keeps the
			// task that raised it even if another starts before it runs.
			final Task2 task = myRenderer.getTaskManager().getCurrentTask();
			
			myWaitScreen.getThreadController().queueEvent(new Runnable() {
			public void run() {
				if (!task.isFinished()) {
					addTask(task, true);
					}
				}
			});			
			
			task.onFinishSignal.add(new EventListener() {

				public void onEvent(Event e) {
					task.onFinishSignal.remove(this);
				}
			});
		}
	};

	/**
	 * Guards against a second start of a wait; a repeated call only logs and dispatches nothing.
	 */
	private void beginWait() {
		if (myRunning) {
			Log2.warning("WaitScreenController.onStart(), already running, name=" + name);
			return;
		}

		myRunning = true;

		startEvent.dispatch(null);
	};

	/**
	 * Ends a wait once; when no wait is running it only logs, so finishEvent fires once per wait.
	 */
	private void endWait() {
		if (!myRunning) {
			Log2.warning("WaitScreenController.onFinish(), not running, name=" + name);
			return;
		}

		myRunning = false;

		finishEvent.dispatch(null);
	};

	public WaitScreen getWaitScreen() {
		return myWaitScreen;
	}	
	
	/**
	 * Returns true from the start of a wait until the wait screen has faded out.
	 */
	public boolean isRunning() {
		return myRunning;
	}
}

/*
 * Covers the stage with a solid background, centres a page control on it, and fades its own alpha
 * on the thread controller's ticker. fadeTo records the start alpha, the target and the start
 * time; each tick then interpolates linearly and ends the fade once the interval has passed.
 * endFade is the shared exit: it stops the ticker, hides the screen after a completed fade-out,
 * and hands the result to the pending callback at most once. The progress page is created on
 * request and is given the current task whenever either is set.
 */
package yo.lib.ui.screen.wait;

import rs.lib.controls.Control;
import rs.lib.display.Quad;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.text.FontStyle;
import rs.lib.thread.ThreadController;

import yo.lib.model.location.LocationManager;

/**
 * Covers the stage while the app loads: a plain background with the current page (the progress
 * page) in the middle. It fades in and out over fadeIntervalSec; a fade that another fade or an
 * instant fade-in interrupts calls back with false.
 */
public class WaitScreen extends Control {
	public interface FinishCallback {
		void onFinish(boolean finished);
	}

	private static final int BACKGROUND_COLOR = 0x117eb1;

	/**
	 * Fade length in seconds; zero or less makes the first tick jump straight to the target.
	 */
	public float fadeIntervalSec = 0.3f;
	public FontStyle mediumFontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;

	private Quad myBackground;
	private Control myPage;
	private ProgressWaitPage myProgressPage;
	private LocationManager myLocationManager;
	/**
	 * Kept so a progress page created later by requestProgressPage gets the same task.
	 */
	private CompositeTask myTask;

	/**
	 * Callback of the running fade; it is cleared before being called, so it fires at most once.
	 */
	private FinishCallback myFadeCallback;
	private float myFadeFrom;
	private float myFadeTo;
	private long myFadeStart;
	private ChangeNotifier myTicker;

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			float duration = fadeIntervalSec * 1000;
			// Linear progress clamped to 1: with 0.3 s, 150 ms after the start t is 0.5, so a fade
			// from 0 to 1 sets alpha 0.5.
			float t = duration <= 0 ? 1 : Math.min(1, (System.currentTimeMillis() - myFadeStart) / duration);
			setAlpha(myFadeFrom + (myFadeTo - myFadeFrom) * t);
			if (t >= 1) endFade(true);
		}
	};

	private EventListener onStageResize = new EventListener() {
		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};

	public WaitScreen() {
		name = "waitScreen";
		myBackground = new Quad();
		myBackground.setColor(BACKGROUND_COLOR);
		addChild(myBackground);
		setInteractive(true);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.onResize.add(onStageResize);
	}

	@Override
	protected void doStageRemoved() {
		stage.onResize.remove(onStageResize);
		super.doStageRemoved();
	}

	@Override
	protected void doDispose() {
		// Stops ticking and drops the pending callback without calling it.
		stopTicker();
		myFadeCallback = null;
	}

	public void setLocationManager(LocationManager value) {
		myLocationManager = value;
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	/**
	 * The tasks the screen waits for; the progress page shows their progress.
	 */
	public void setTask(CompositeTask task) {
		myTask = task;
		// Passing the task on also resets the page's percentage to unknown.
		if (myProgressPage != null) myProgressPage.setTask(task);
	}

	public ProgressWaitPage getProgressPage() {
		return myProgressPage;
	}

	public ProgressWaitPage requestProgressPage() {
		if (myProgressPage == null) {
			myProgressPage = new ProgressWaitPage(this);
			myProgressPage.setTask(myTask);
		}
		return myProgressPage;
	}

	public void setPage(Control page) {
		if (myPage == page) return;
		// The old page is removed only while it is still a child of this screen.
		if (myPage != null && myPage.parent == this) removeChild(myPage);
		myPage = page;
		if (page != null) addChild(page);
		invalidate();
	}

	public void instantFadeIn() {
		// A running fade is ended first, and its callback gets false.
		endFade(false);
		setVisible(true);
		setAlpha(1);
	}

	public void fadeIn(FinishCallback callback) {
		// Made visible first, so the fade-in is seen from the current alpha.
		setVisible(true);
		fadeTo(1, callback);
	}

	public void fadeOut(FinishCallback callback) {
		fadeTo(0, callback);
	}

	private void fadeTo(float alpha, FinishCallback callback) {
		// Any running fade ends with false first, so its callback learns it was interrupted.
		endFade(false);
		myFadeCallback = callback;
		myFadeFrom = getAlpha();
		myFadeTo = alpha;
		myFadeStart = System.currentTimeMillis();
		ThreadController controller = getThreadController();
		// With no thread controller, or nothing to change, the target is set at once and the fade
		// ends as finished, so the callback runs before fadeTo returns.
		if (controller == null || myFadeFrom == alpha) {
			setAlpha(alpha);
			endFade(true);
			return;
		}
		myTicker = controller.getTicker();
		myTicker.add(onTick);
	}

	private void endFade(boolean finished) {
		stopTicker();
		// Only a completed fade-out hides the screen; an interrupted one leaves it visible at its
		// partial alpha.
		if (finished && myFadeTo == 0) setVisible(false);
		FinishCallback callback = myFadeCallback;
		myFadeCallback = null;
		if (callback != null) callback.onFinish(finished);
	}

	private void stopTicker() {
		if (myTicker != null) {
			myTicker.remove(onTick);
			myTicker = null;
		}
	}

	@Override
	protected void doLayout() {
		// Off stage the screen and its background get size 0.
		float w = stage == null ? 0 : stage.getWidth();
		float h = stage == null ? 0 : stage.getHeight();
		myBackground.setSize(w, h);
		if (myPage != null) {
			myPage.validate();
			// The page is validated first so its size is current, then centred on the stage and
			// rounded down.
			myPage.setX((float) Math.floor((w - myPage.getWidth()) / 2));
			myPage.setY((float) Math.floor((h - myPage.getHeight()) / 2));
		}
		setSizeInternal(w, h, false);
	}
}

/*
 * Classifies touches from a display list once attach has been called. A move beyond
 * Config.touchSlop becomes a horizontal or vertical drag, chosen by the larger axis. A double-tap
 * timer is restarted on each down. A down while it runs is a second tap, whose release before the
 * timeout stops playback, and a timeout with no finger down runs the tap action. Horizontal drags
 * seek time with one finger or scroll the landscape otherwise, while vertical drags only go out
 * through the notifiers.
 */
package yo.app.inspector;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import rs.lib.Config;
import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.LifetimeFactory;
import rs.lib.locale.LocaleManager;
import rs.lib.display.DisplayList;
import rs.lib.display.TouchEvent;
import rs.lib.touch.TouchPoint;
import rs.lib.ui.TapDetector;
import rs.lib.util.StringUtils;
import rs.lib.util.Ticker;

import yo.app.AppController;
import yo.app.model.AppModel;
import yo.host.storage.DebugPrefs;

/**
 * Turns touches into horizontal and vertical drags, taps and double taps.
 * A horizontal single-finger drag seeks time, otherwise it scrolls the landscape.
 */
public class InspectorTouchController {
	private AppController app;
	public boolean enabled = true;

	private DisplayList motionSource;

	private TouchPoint touchStart;
	private boolean touching = false;
	private boolean horizontalDrag = false;
	private boolean verticalDrag = false;
	private boolean singleFinger;
	private boolean secondTap = false;
	private boolean ignoreNextTap = false;
	private Ticker doubleTapTimer;
	public ChangeNotifier horizontalSwipeEvent = new ChangeNotifier();
	public ChangeNotifier horizontalSwipeEndEvent = new ChangeNotifier();
	public ChangeNotifier verticalSwipeEvent  = new ChangeNotifier();
	public ChangeNotifier verticalDragEvent = new ChangeNotifier();
	public ChangeNotifier verticalSwipeEndEvent  = new ChangeNotifier();
	private TapDetector tapDetector;
	private int pointerId;


	/**
	 * A down reported by the tap detector is handled like a raw down.
	 */
	private EventListener pageScrollListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			TapDetector.TapEvent e = (TapDetector.TapEvent)event;
			onTouchDown(e.touchEvent);
		}
	};
	private EventListener touchListener = new EventListener() {
	
		@Override
		public void onEvent(Event e) {
			TouchEvent te = (TouchEvent)e;
			int action = MotionEventCompat.getActionMasked(te.getMotionEvent());
			switch(action)
			{
			case MotionEvent.ACTION_DOWN:
				onTouchDown(te);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMove(te);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUp(te);
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled touch is no tap and no release of a second tap: the timer stops first.
				doubleTapTimer.stop();
				onTouchUp(te);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				onPointerDown(te);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				onPointerUp(te);
				break;
			} 
		}
	};
	/**
	 * Fires once the double-tap timeout has passed since the last down. A flagged down swallows
	 * one expiry. A finger still pressed at expiry gives no tap.
	 */
	private EventListener doubleTapTimeoutListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			
			if(ignoreNextTap)
			{
				ignoreNextTap = false;
				return;
			}
			if(!touching)
			{
				runTapAction();
				return;
			}
			
			
		}
	};
	
	public InspectorTouchController(AppController app, DisplayList motionSource) {
		this.app = app;
		this.motionSource = motionSource;
		doubleTapTimer = new Ticker(ViewConfiguration.getDoubleTapTimeout(),1);
		doubleTapTimer.onTick.add(doubleTapTimeoutListener);
		tapDetector = new TapDetector();
		tapDetector.onDown.add(pageScrollListener);
	}
   
	/**
	 * Leaves tapDetector null, so the controller cannot be attached again afterwards.
	 */
	public void dispose() {
		if (app == null) throw new RuntimeException("myApp is null");
		if (app.getRootController() == null) throw new RuntimeException("myApp.getView() is null");
		motionSource.onMotion.remove(touchListener);
		doubleTapTimer.stop();
		doubleTapTimer.onTick.remove(doubleTapTimeoutListener);
		tapDetector.onDown.remove(pageScrollListener);
		tapDetector.dispose();
		tapDetector = null;
	}
	public void attach() {
		motionSource.onMotion.add(touchListener);
	}
	private void onTouchDown(TouchEvent te)
	{
	
		 MotionEvent e =te.getMotionEvent();
	
		touching = true;
		
		int pointerIndex = MotionEventCompat.getActionIndex(e);
		float x = e.getX(pointerIndex);
		float y = e.getY(pointerIndex);
		// For ACTION_DOWN the action index is 0, so the tracked id belongs to the same pointer as
		// the start point.
		pointerId = e.getPointerId(0);
		touchStart = new TouchPoint(x, y);
		
		tapDetector.cancel();
		// A down after a second tap, or while a drag flag is still set, makes the pending timer
		// expiry be ignored instead of counted as a tap.
		if(secondTap || horizontalDrag || verticalDrag)
		{
			ignoreNextTap = true;
			secondTap = false;
		}
		else 
		{
			// The timer still running from the previous down means this down came within the
			// double-tap timeout.
			secondTap = doubleTapTimer.isRunning();
		}
		if(secondTap)
		{
			// A second tap bypasses the tap detector and restarts the timer, so releasing within
			// the timeout counts as a double tap in onTouchUp.
			resetTouch();
			doubleTapTimer.reset();
			doubleTapTimer.start();
		}
		else 
		{
			doubleTapTimer.reset();
			doubleTapTimer.start();
			tapDetector.down(te.getMotionEvent());
		}
		
		
		
	}
	
	
	private void onTouchMove(TouchEvent te) {
		MotionEvent e =te.getMotionEvent();
		if(secondTap)
			return;
		// The drag axis is chosen once per touch. For example, dx of -30 and dy of 10 give a
		// distance of about 31.6, which becomes horizontal if the slop is smaller.
		if (touchStart != null && !horizontalDrag && !verticalDrag) {
			int pointerIndex = e.findPointerIndex(pointerId);
			// findPointerIndex returns -1 when the tracked pointer is missing from this event.
			if (pointerIndex < 0 || pointerIndex >= e.getPointerCount()) {
				Log2.severe("unexpected pointer index, index=" + pointerIndex
						+ ", pointerCount=" + e.getPointerCount());
				return;
			}

			float x;
			float y;
			try {
				x = e.getX(pointerIndex);
				y = e.getY(pointerIndex);
			} catch (Exception ex) {
				if (Log2.debug)
					throw new RuntimeException(
							"2, unexpected pointer index, index="
									+ pointerIndex + ", pointerCount="
									+ e.getPointerCount() + ", e2...\n"
									+ StringUtils.stackTraceToString(ex));
				return;
			}

			float dx = touchStart.x - x;
			float dy = touchStart.y - y;
			float d2 = dx * dx + dy * dy;

			if (Math.sqrt(d2) > Config.touchSlop) {
				if (Math.abs(dx) > Math.abs(dy)) {
					horizontalDrag = true;
				} else {
					verticalDrag = true;
				}

			}

			if (horizontalDrag || verticalDrag) {
				doubleTapTimer.stop();
				// Fixed when the drag starts: exactly one pointer, and its id is 0.
				singleFinger = e.getPointerCount() == 1
						&& e.getPointerId(0) == 0;
				if (horizontalDrag) {
					horizontalSwipeEvent.dispatch(null);
				}
				if (verticalDrag) {
					verticalSwipeEvent.dispatch(null);
				}
			}

		}
		if (horizontalDrag) {
			int pointerIndex = e.findPointerIndex(pointerId);
			if (pointerIndex < 0 || pointerIndex >= e.getPointerCount()) {
				Log2.severe("unexpected pointer index, index=" + pointerIndex
						+ ", pointerCount=" + e.getPointerCount());
				return;
			}

			float x;
			try {
				x = e.getX(pointerIndex);
			} catch (Exception ex) {
				if (Log2.debug)
					throw new RuntimeException(
							"2, unexpected pointer index, index="
									+ pointerIndex + ", pointerCount="
									+ e.getPointerCount() + ", e2...\n"
									+ StringUtils.stackTraceToString(ex));
				return;
			}
			// Uses the delta since the previous event and then moves the reference point. On the
			// move that starts the drag, the whole distance from the down is applied at once.
			float dx = x - touchStart.x;
			touchStart.x = x;
			scrollBy(dx);
			tapDetector.move(e);
		}
		if (verticalDrag) {
			verticalDragEvent.dispatch(te);
		}
	}
	private void onTouchUp(TouchEvent te) {
		touching = false;
		touchStart = null;
		if (horizontalDrag) {
			tapDetector.up();
			horizontalSwipeEndEvent.dispatch(null);
			horizontalDrag = false;
		}
		if (verticalDrag) {
			verticalDrag = false;
			verticalSwipeEndEvent.dispatch(null);
		}
		// A second tap released before the timeout is a double tap.
		if (secondTap) {
			if (doubleTapTimer.isRunning()) {
				doubleTapTimer.stop();
				stopPlayback();
			}
			secondTap = false;
		}
	}
	private void onPointerDown(TouchEvent te) {
		
	}
	private void onPointerUp(TouchEvent te) {
		MotionEvent e = te.getMotionEvent();

		int pointerIndex = MotionEventCompat.getActionIndex(e);

		if (touchStart != null) {
			int pointerId2 = e.getPointerId(pointerIndex);
			if (pointerId == pointerId2) {
				if (e.getPointerCount() != 0) {
					// the tracked pointer is released, continue with another one
					int pointerIndex2 = pointerIndex == 0 ? 1 : 0;
					touchStart.x = e.getX(pointerIndex2);
					touchStart.y = e.getY(pointerIndex2);
					pointerId = e.getPointerId(pointerIndex2);
				}
			}
		}
	}
	
	private void stopPlayback() {
		if(!enabled)
			return;
		app.getFeatureController().stopPlayback();
	}
	
	private void scrollBy(float dx) {
		if (singleFinger) {
			// Mirrored in right-to-left layouts, so dragging towards the reading direction always
			// moves time the same way.
			if (LocaleManager.rightToLeft) dx = -dx;
			seekTime(dx);
		} else {
			scrollLandscape(dx);
		}
		LifetimeFactory.getInstance().getMonitor().onUserActivity();
	}

	/**
	 * Converts drag distance into time at 5 hours per square side, a step a debug preference can
	 * override with Log2.seekScale. For example, dragging half a square side gives 0.5 ×
	 * 18,000,000 ms, which is 2.5 hours.
	 */
	private void seekTime(float dx) {
		float squareSide = Config.squareSide;
		
		AppModel appModel = app.getModel();
		float kr = dx / squareSide;
		long startTime = appModel.getMomentModel().moment.getDate().getTime();
		// hours to seek per square side of drag
		float step = 5;
		if (DebugPrefs.isSeekScaleEnabled()) {
			if (!Float.isNaN(Log2.seekScale)) step = Log2.seekScale;
		}
		long dt = (long) ((long) (3600000 * step) * kr);

		long t = startTime + dt;

		app.getFeatureController().setTime(t);
	}

	private void scrollLandscape(float dx) {
		// Truncates each delta to whole pixels, so the fractions of each event are lost.
		app.getRootController().stageView.yoStage.getLandscape().onScroll((int)dx, 0);
	}
	
	public void resetTouch() {
		tapDetector.cancel();
	}
	public TouchPoint getTouchStart() {
		return touchStart;
	}
	public boolean isVerticalDrag() {
		return verticalDrag;
	}
	/**
	 * Disabled touches get no tap action, just as they get no stopPlayback.
	 */
	private void runTapAction() {
		if(!enabled)
			return;
		app.getScreenController().tapAction.run();
	}
	
}

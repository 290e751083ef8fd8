package rs.lib.ui;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import rs.lib.display.TouchEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;

/**
 * Tells a tap from a drag. down() starts watching a touch, move() drops it once it moved farther
 * than the touch slop, and up() dispatches onDown (a TapEvent carrying the touch as it began) if
 * it still counts as a tap. cancel() drops the watched touch.
 */
public class TapDetector {
    public ChangeNotifier onDown = new ChangeNotifier();

    private MotionEvent myDown;

    public void down(MotionEvent e) {
        cancel();
        myDown = MotionEvent.obtain(e);
    }

    public void move(MotionEvent e) {
        if (myDown == null) {
            return;
        }
        float slop = ViewConfiguration.getTouchSlop();
        float dx = e.getX() - myDown.getX();
        float dy = e.getY() - myDown.getY();
        if (dx * dx + dy * dy > slop * slop) {
            cancel();
        }
    }

    public void up() {
        if (myDown == null) {
            return;
        }
        MotionEvent down = myDown;
        myDown = null;
        onDown.dispatch(new TapEvent(new TouchEvent(down, false)));
        down.recycle();
    }

    public void cancel() {
        if (myDown != null) {
            myDown.recycle();
            myDown = null;
        }
    }

    public void dispose() {
        cancel();
    }

    public static class TapEvent extends Event {
        public TouchEvent touchEvent;

        public TapEvent(TouchEvent touchEvent) {
            super("tap");
            this.touchEvent = touchEvent;
        }
    }
}

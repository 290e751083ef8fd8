/*
 * Drives a PageScroller through its target Control's motion signal with a press and then a move,
 * and checks how far the scroller's position follows that drag in each mode.
 */
package rs.lib.ui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.controls.Control;
import rs.lib.display.TouchEvent;

@RunWith(RobolectricTestRunner.class)
public class PageScrollerTest {

    /**
     * Builds a fresh vertical scroller with two 400-pixel pages on its own target, so no position
     * carries over between calls. A press at y 300 followed by a move to y 200 is a drag of 100
     * pixels upward.
     */
    private static float drag(int mode) {
        Control target = new Control();
        PageScroller scroller = new PageScroller();
        scroller.setDirection("vertical");
        scroller.setPageCount(2);
        scroller.setPageSize(400);
        scroller.setTarget(target);
        scroller.setMode(mode);
        target.onMotion.dispatch(new TouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0), false));
        target.onMotion.dispatch(new TouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 200, 0), false));
        return scroller.getPosition();
    }

    @Test
    public void touchModeFollowsDragsOtherModeIgnoresThem() {
        // In mode 0 the position follows the finger, 200 minus 300 giving -100. In mode 1 it stays
        // at 0.
        assertEquals(-100f, drag(0), 0);
        assertEquals(0f, drag(1), 0);
    }
}

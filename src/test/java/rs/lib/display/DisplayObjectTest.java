/*
 * Tests touch routing, hit testing, child order and stage attachment on a DisplayList built with a
 * null argument. touch() builds a MotionEvent with the same uptime for down and event time and
 * hands it to handleTouchEvent. recorder() logs each TouchEvent under a name as began, tap or
 * other, so a test can compare the order in which listeners heard it.
 */
package rs.lib.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class DisplayObjectTest {

    private static Quad quad(float x, float y, float w, float h) {
        Quad q = new Quad();
        q.setX(x);
        q.setY(y);
        q.setSize(w, h);
        return q;
    }

    private static void touch(DisplayList stage, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        stage.handleTouchEvent(e, t);
        e.recycle();
    }

    private static EventListener recorder(final ArrayList<String> log, final String name) {
        return new EventListener() {
            @Override
            public void onEvent(Event e) {
                log.add(name + (((TouchEvent) e).isBegan() ? ":began" : ((TouchEvent) e).isTap() ? ":tap" : ":other"));
            }
        };
    }

    @Test
    public void touchGoesToTopmostInteractiveHitThenParentsThenStage() {
        DisplayList stage = new DisplayList(null);
        DisplayObjectContainer panel = new DisplayObjectContainer();
        panel.setX(100);
        panel.setInteractive(true);
        Quad below = quad(0, 0, 50, 50);
        below.setInteractive(true);
        Quad above = quad(10, 10, 20, 20);
        above.setInteractive(true);
        panel.addChild(below);
        panel.addChild(above);
        stage.addChild(panel);
        ArrayList<String> log = new ArrayList<>();
        below.onMotion.add(recorder(log, "below"));
        above.onMotion.add(recorder(log, "above"));
        panel.onMotion.add(recorder(log, "panel"));
        stage.onMotion.add(recorder(log, "stage"));

        // The point 115,15 is panel-local 15,15, inside both quads. above was added last, so it is
        // hit first, and began and tap then bubble through panel to stage. below, under the same
        // point, hears nothing.
        touch(stage, MotionEvent.ACTION_DOWN, 115, 15);
        touch(stage, MotionEvent.ACTION_UP, 115, 15);
        assertEquals("[above:began, panel:began, stage:began, above:tap, panel:tap, stage:tap]", log.toString());

        log.clear();
        // At 10,10 nothing in the panel is hit, because the panel starts at x 100, so only the
        // stage gets the touch.
        touch(stage, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals("[stage:began]", log.toString());
    }

    @Test
    public void hitTestFollowsTransformAndMinTouchSize() {
        DisplayList stage = new DisplayList(null);
        Quad q = quad(100, 100, 10, 10);
        q.setScaleX(2);
        stage.addChild(q);
        // With scaleX 2, the 10 px quad at x 100 spans 100 to 120 globally, so 119 hits and 121
        // misses.
        assertTrue(hit(q, 119, 105));
        assertTrue(!hit(q, 121, 105));
        q.minTouchHeight = 40;
        // minTouchHeight 40 enlarges the touch area beyond the 10 px height, so y 90, ten above
        // the top, now hits.
        assertTrue(hit(q, 105, 90));
    }

    private static boolean hit(DisplayObject dob, float x, float y) {
        rs.lib.geom.Point p = dob.globalToLocal(new rs.lib.geom.Point(x, y));
        return dob.hitTest(p.x, p.y);
    }

    @Test
    public void addingAChildAgainMovesItToTheTop() {
        DisplayObjectContainer parent = new DisplayObjectContainer();
        DisplayObject a = new DisplayObject();
        DisplayObject b = new DisplayObject();
        parent.addChild(a);
        parent.addChild(b);
        // Adding a present child again moves it to the end, the top, and does not duplicate it.
        parent.addChild(a);
        assertEquals(2, parent.children.size());
        assertSame(b, parent.getChildAt(0));
        assertSame(a, parent.getChildAt(1));
    }

    @Test
    public void stageIsSetSynchronouslyOnAddAndClearedOnRemove() {
        final ArrayList<String> log = new ArrayList<>();
        DisplayList stage = new DisplayList(null);
        DisplayObjectContainer parent = new DisplayObjectContainer();
        DisplayObject child = new DisplayObject() {
            @Override
            protected void doStageAdded() {
                log.add("added " + (stage != null));
            }

            @Override
            protected void doStageRemoved() {
                log.add("removed " + (stage != null));
            }
        };
        parent.addChild(child);
        // The child has no stage while its parent is off stage. Adding the parent sets the stage
        // for the whole subtree. The hooks already see the stage on add and still see it on
        // remove.
        assertNull(child.stage);
        stage.addChild(parent);
        assertSame(stage, child.stage);
        stage.removeChild(parent);
        assertNull(child.stage);
        assertEquals("[added true, removed true]", log.toString());
    }
}

/*
 * Tests PropertyTween against the current ThreadController's ticker, with Robolectric's system
 * clock moved by hand so each dispatch sees a known elapsed time. A 400 ms tween of x to 100 must
 * be partway after 200 ms. After 400 ms it must be exactly 100, no longer running, and must have
 * fired onEnd once. The second test expects cancel to freeze y where the last tick left it.
 */
package rs.lib.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import rs.lib.display.DisplayObject;
import rs.lib.event.ChangeNotifier;
import rs.lib.thread.ThreadController;

@RunWith(RobolectricTestRunner.class)
public class PropertyTweenTest {

    @Test
    public void movesOnTicksAndEndsAtTarget() {
        ChangeNotifier ticker = ThreadController.current().getTicker();
        DisplayObject dob = new DisplayObject();
        PropertyTween tween = PropertyTween.create(dob, "x");
        tween.setDuration(400);
        final ArrayList<String> log = new ArrayList<>();
        tween.addListener(new TweenListenerAdapter() {
            @Override
            public void onEnd(Tween e) {
                log.add("end");
            }
        });
        tween.setValues(100);
        tween.start();

        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        ticker.dispatch(null);
        // At 200 of 400 ms the test requires x past the linear midpoint of 50 but still short of
        // 100.
        assertTrue(dob.getX() > 50 && dob.getX() < 100);
        assertTrue(tween.isRunning());

        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        ticker.dispatch(null);
        assertEquals(100, dob.getX(), 0);
        assertFalse(tween.isRunning());
        assertEquals("[end]", log.toString());
    }

    @Test
    public void cancelStopsWhereItIs() {
        ChangeNotifier ticker = ThreadController.current().getTicker();
        DisplayObject dob = new DisplayObject();
        PropertyTween tween = PropertyTween.create(dob, "y");
        tween.setDuration(400);
        tween.setValues(100);
        tween.start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        ticker.dispatch(null);
        float y = dob.getY();
        tween.cancel();
        // Another 400 ms and a tick would carry an uncancelled tween to 100, so an unchanged y
        // shows that cancel stopped the updates.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        ticker.dispatch(null);
        assertEquals(y, dob.getY(), 0);
        assertFalse(tween.isRunning());
    }
}

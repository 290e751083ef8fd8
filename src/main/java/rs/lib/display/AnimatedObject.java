package rs.lib.display;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Ticker;

/**
 * A container that animates itself while started; subclasses move their content in
 * doAnimate(), called about 30 times a second with the milliseconds since the last call.
 */
public class AnimatedObject extends DisplayObjectContainer {
    private Ticker myTicker;

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            doAnimate(myTicker.delta);
        }
    };

    public void startAnimation() {
        if (myTicker == null) {
            myTicker = new Ticker(33);
            myTicker.onTick.add(onTick);
        }
        myTicker.start();
    }

    public void stopAnimation() {
        if (myTicker != null) {
            myTicker.stop();
        }
    }

    public boolean isAnimating() {
        return myTicker != null && myTicker.isRunning();
    }

    protected void doAnimate(float deltaMs) {
    }

    @Override
    protected void doDispose() {
        if (myTicker != null) {
            myTicker.onTick.remove(onTick);
            myTicker.stop();
            myTicker = null;
        }
    }
}

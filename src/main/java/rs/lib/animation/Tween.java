package rs.lib.animation;

import android.os.SystemClock;

import java.util.ArrayList;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController;

/**
 * A timed animation, advanced on each tick of its thread's ticker (once a frame). The phase goes
 * 0..1 over the duration, eased out.
 */
public abstract class Tween {
    private ArrayList<Listener> myListeners = new ArrayList<>();
    private long myDuration = 300;
    private long myStartTime;
    private boolean myIsRunning = false;
    private ChangeNotifier myTicker;

    public void setDuration(long ms) {
        myDuration = ms;
    }

    public long getDuration() {
        return myDuration;
    }

    public void addListener(Listener listener) {
        myListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        myListeners.remove(listener);
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    /**
     * Starts from the current state; must run on a thread with a ThreadController.
     */
    public void start() {
        if (myIsRunning) {
            return;
        }
        myIsRunning = true;
        myStartTime = SystemClock.uptimeMillis();
        doStart();
        for (Listener l : copyListeners()) {
            l.onStart(this);
        }
        myTicker = ThreadController.current().getTicker();
        myTicker.add(onTick);
    }

    /**
     * Stops where it is, without reaching the end.
     */
    public void cancel() {
        if (!myIsRunning) {
            return;
        }
        stop();
        for (Listener l : copyListeners()) {
            l.onCancel(this);
        }
    }

    private void stop() {
        myIsRunning = false;
        myTicker.remove(onTick);
        myTicker = null;
    }

    private Listener[] copyListeners() {
        return myListeners.toArray(new Listener[myListeners.size()]);
    }

    /**
     * Called by start() before the first update.
     */
    protected void doStart() {
    }

    /**
     * Applies the eased phase 0..1.
     */
    protected abstract void doUpdate(float phase);

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (!myIsRunning) {
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - myStartTime;
            float t = myDuration <= 0 ? 1 : Math.min(1, elapsed / (float) myDuration);
            doUpdate(1 - (1 - t) * (1 - t));
            if (t < 1) {
                return;
            }
            stop();
            for (Listener l : copyListeners()) {
                l.onEnd(Tween.this);
            }
        }
    };

    public interface Listener {
        void onStart(Tween e);

        void onEnd(Tween e);

        void onCancel(Tween e);

        void onRepeat(Tween e);
    }
}

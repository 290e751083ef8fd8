/*
 * Drives a MovieClip from a Ticker of its own. Each tick calls step(), which moves the clip one
 * frame forward, wraps it to frame 0 when looping, or turns playing off at the end. setPlay starts
 * and stops the ticker, and dispose detaches the listener.
 */
package rs.lib.animation;

import rs.lib.display.MovieClip;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Ticker;

/**
 * Steps a MovieClip through its frames at a frame rate, on the thread that made the player.
 * Without loop the clip stops on its last frame.
 */
public class ClipPlayer {
    private final MovieClip myClip;
    private final Ticker myTicker;
    private boolean myIsLoop = false;
    private boolean myIsPlay = false;

    private EventListener onTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            step();
        }
    };

    public ClipPlayer(MovieClip clip) {
        myClip = clip;
        // A delay of 1000 / 25 = 40 ms gives 25 frames per second until setFps changes it.
        myTicker = new Ticker(1000 / 25);
        myTicker.onTick.add(onTick);
    }

    public void setLoop(boolean value) {
        myIsLoop = value;
    }

    public void setFps(int fps) {
        if (fps <= 0) return;
        // This is integer division: 30 fps gives a 33 ms delay, and any rate above 1000 gives 0,
        // which is raised to 1 ms.
        myTicker.setDelay(Math.max(1, 1000 / fps));
    }

    public void setPlay(boolean value) {
        // Repeated calls with the same value neither restart nor stop the ticker again.
        if (myIsPlay == value) return;
        myIsPlay = value;
        if (value) {
            myTicker.start();
        } else {
            myTicker.stop();
        }
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    private void step() {
        int next = myClip.getFrameIndex() + 1;
        // For example, a 10-frame clip on index 9 gives next = 10, which ends the pass.
        if (next >= myClip.getFrameCount()) {
            if (!myIsLoop) {
                // Stops the ticker and leaves the clip showing its last frame.
                setPlay(false);
                return;
            }
            next = 0;
        }
        myClip.gotoFrame(next);
    }

    public void dispose() {
        myTicker.onTick.remove(onTick);
        myTicker.stop();
    }
}

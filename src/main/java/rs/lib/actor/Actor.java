package rs.lib.actor;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Ticker;

/**
 * Behaviour attached to a display object: doAdded() runs when the object comes onto a stage (or
 * at once if it is on one), doRemoved() when it leaves. Subclasses animate the object while
 * playing, on the ticker they are given.
 */
public class Actor {
    protected DisplayObject myDob;
    private boolean myIsAdded = false;
    private boolean myIsPlay = false;
    private Ticker myTicker;
    private boolean myIsDisposed = false;

    public Actor(DisplayObject dob) {
        myDob = dob;
        dob.onStageChange.add(onStageChange);
        if (dob.stage != null) {
            myIsAdded = true;
            doAdded();
        }
    }

    public DisplayObject getDob() {
        return myDob;
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        myIsPlay = value;
    }

    public Ticker getTicker() {
        return myTicker;
    }

    public void setTicker(Ticker value) {
        myTicker = value;
    }

    public void dispose() {
        if (myIsDisposed) {
            return;
        }
        myIsDisposed = true;
        myDob.onStageChange.remove(onStageChange);
        if (myIsAdded) {
            myIsAdded = false;
            doRemoved();
        }
        doDispose();
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    protected void doDispose() {
    }

    private EventListener onStageChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            boolean added = myDob.stage != null;
            if (added == myIsAdded) {
                return;
            }
            myIsAdded = added;
            if (added) {
                doAdded();
            } else {
                doRemoved();
            }
        }
    };
}

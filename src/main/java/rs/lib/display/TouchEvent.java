package rs.lib.display;

import android.view.MotionEvent;

import rs.lib.event.Event;

/**
 * A touch of the stage, sent through the onMotion signals. Coordinates are in stage pixels.
 */
public class TouchEvent extends Event {
    public static final String MOTION = "motion";

    /**
     * Set by a listener that reacted to the touch.
     */
    public boolean handled = false;
    /**
     * Set by a control that took the touch for itself (e.g. a pressed button), so the objects
     * below leave it alone.
     */
    public boolean consumed = false;

    private MotionEvent myMotionEvent;
    private int myAction;
    private float myX;
    private float myY;
    private boolean myIsTap;

    public TouchEvent(MotionEvent motionEvent, boolean tap) {
        super(MOTION);
        myMotionEvent = motionEvent;
        myAction = motionEvent.getActionMasked();
        myX = motionEvent.getX();
        myY = motionEvent.getY();
        myIsTap = tap;
    }

    public MotionEvent getMotionEvent() {
        return myMotionEvent;
    }

    public float getX() {
        return myX;
    }

    public float getY() {
        return myY;
    }

    public boolean isBegan() {
        return myAction == MotionEvent.ACTION_DOWN;
    }

    public boolean isMove() {
        return myAction == MotionEvent.ACTION_MOVE;
    }

    /**
     * The touch is over: released or cancelled.
     */
    public boolean isEnd() {
        return myAction == MotionEvent.ACTION_UP || myAction == MotionEvent.ACTION_CANCEL;
    }

    public boolean isUp() {
        return myAction == MotionEvent.ACTION_UP;
    }

    /**
     * A release close to where the touch began, within the tap timeout.
     */
    public boolean isTap() {
        return myIsTap;
    }
}

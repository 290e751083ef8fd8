/*
 * Turns touch events into two kinds of transform: a pinch scale around the gesture focus, and a
 * translation that follows one tracked pointer. Each transform is handed to its listener as a
 * fresh Matrix delta. onTouchEvent passes multi-pointer events to a ScaleGestureDetector, whose
 * inner listener drives the SCALE state, and sends the other moves through handleDrag. A shared
 * GestureState sets the order of steps. A second pointer, a lifted pointer or the end of a pinch
 * sets PRE_END. The next move re-anchors lastX/lastY and switches to DRAG, and only after that do
 * moves emit translations. reset returns to END, so a plain tap never produces a matrix.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class MatrixGestureHandler {

    private final ScaleGestureDetector scaleDetector;
    private final ScaleListener gestureListener;

    /**
     * Lower bound checked in onScale; it is 0 until setMinScale is called.
     */
    private float minScale;

    /**
     * Both matrices are reused on every callback: listeners get the same instance, which is reset
     * and refilled on the next event, so they must apply or copy it before returning.
     */
    private Matrix scaleMatrix = new Matrix();
    private Matrix dragMatrix = new Matrix();
    /**
     * Starting in END means moves are ignored until a second pointer has gone down.
     */
    private GestureState state = GestureState.END;

    private float lastY;
    private float lastX;
    /**
     * Id of the pointer whose position drives the drag; reset sets it to -1 to mean no pointer is
     * tracked.
     */
    private int pointerId;
    /**
     * Set on ACTION_DOWN; moves that arrive before any down are ignored.
     */
    private boolean touching;

    public ScaleMatrixListener scaleListener;
    public DragMatrixListener dragListener;

    /**
     * Product of every accepted scale factor, starting at 1.
     */
    private float scale = 1f;

    public MatrixGestureHandler(Context context) {
        gestureListener = new ScaleListener();
        scaleDetector = new ScaleGestureDetector(context, gestureListener);
    }

    private static enum GestureState {SCALE, DRAG, PRE_END, END};

    /**
     * ACTION_DOWN only records the anchor and returns false. Multi-pointer events return true.
     */
    public boolean onTouchEvent(MotionEvent event) {

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                touching = true;
                return false;
            // An UP while still in END means no multi-touch gesture took place, so it is reported
            // as not consumed. Otherwise it falls through to the same reset as CANCEL and is
            // consumed.
            case MotionEvent.ACTION_UP:
                if (state == GestureState.END) {
                    reset();
                    return false;
                }
                // falls through
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
            // PRE_END makes the next move re-anchor on the current position instead of jumping
            // from the old one.
            case MotionEvent.ACTION_POINTER_DOWN:
                scaleDetector.onTouchEvent(event);
                setState(GestureState.PRE_END);
                return true;
            // The detector must see the lift first so it can end the pinch. updatePointer then
            // re-anchors on a pointer that is still down, and handleDrag sets PRE_END.
            case MotionEventCompat.ACTION_POINTER_UP:
                scaleDetector.onTouchEvent(event);
                updatePointer(event);
                handleDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once past this check the branch returns true in every case, because handleDrag
                // returns true.
                if (touching && state != GestureState.END) {
                    scaleDetector.onTouchEvent(event);
                    return state == GestureState.END
                            || state == GestureState.SCALE
                            || handleDrag(event);
                }
                return false;
        }
        return true;
    }

    /**
     * If the tracked pointer is the one lifting, tracking moves to the other of the first two
     * indices (index 0 lifting gives index 1, any other gives index 0). In both cases lastX/lastY
     * are reloaded from the tracked pointer, so the next delta starts from its current spot.
     */
    private void updatePointer(MotionEvent event) {
        final int pointerIndex = event.getActionIndex();
        if (event.getPointerId(pointerIndex) == pointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            pointerId = event.getPointerId(newPointerIndex);
            final int pointerIndex1 = event.findPointerIndex(pointerId);
            lastX = event.getX(pointerIndex1);
            lastY = event.getY(pointerIndex1);
        } else {
            final int pointerIndex1 = event.findPointerIndex(pointerId);
            lastX = event.getX(pointerIndex1);
            lastY = event.getY(pointerIndex1);

        }
    }

    private boolean handleDrag(MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(pointerId);
        final float x = event.getX(pointerIndex);
        final float y = event.getY(pointerIndex);
        final float dx = event.getX(pointerIndex) - lastX;
        final float dy = event.getY(pointerIndex) - lastY;

        if (event.getActionMasked() == MotionEventCompat.ACTION_POINTER_UP) {
            setState(GestureState.PRE_END);
            return true;
        }

        switch (state) {
            case DRAG: {
                // The two translations cancel out except for (dx, dy). For example, last (10,20)
                // and current (15,18) give translate(-10,-20) then (15,18), a net move of (5,-2).
                dragMatrix.reset();
                dragMatrix.postTranslate(-lastX, -lastY);
                dragMatrix.postTranslate(dx + lastX, dy + lastY);
                if (dragListener != null)
                    dragListener.onMatrixChanged(dragMatrix);
                lastX = x;
                lastY = y;
                break;
            }
            // The first move after PRE_END only records the position, so a change of pointer does
            // not produce a jump.
            case PRE_END:
                setState(GestureState.DRAG);
                lastX = x;
                lastY = y;
                break;
        }

        return true;
    }


    private void setState(GestureState newState) {
        state = newState;
    }

    /**
     * Back to END, so moves are ignored until the next pointer-down.
     */
    public void reset() {
        setState(GestureState.END);
        lastX = 0f;
        lastY = 0f;
        pointerId = -1;
    }

    public static interface ScaleMatrixListener {
        void onMatrixChanged(Matrix matrix);
    }

    public static interface DragMatrixListener {
        void onMatrixChanged(Matrix matrix);
    }

    public void setMinScale(float scale) {
        minScale = scale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Replaces the accumulated scale that onScale multiplies and bounds-checks; no matrix is
     * emitted.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float lastFocusX;
        private float lastFocusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float scaleFactor = detector.getScaleFactor();
            final float newScale = scale * scaleFactor;
            // Steps that would leave the scale below minScale or above 100 are dropped. Returning
            // true makes the detector reset its reference span, so a dropped step is not carried
            // into the next factor.
            if (newScale < minScale || newScale > 100) return true;
            scale = newScale;

            final float focusX = detector.getFocusX();
            final float focusY = detector.getFocusY();

            scaleMatrix.reset();

            // Scales about the focus by moving it to the origin, scaling, and moving it back plus
            // the focus shift since the last step, so two-finger panning also translates. For
            // example, a focus moving from (100,100) to (110,100) with factor 1 nets a translation
            // of (10,0).
            scaleMatrix.postTranslate(-focusX, -focusY);
            scaleMatrix.postScale(scaleFactor, scaleFactor);

            float focusShiftX = focusX - lastFocusX;
            float focusShiftY = focusY - lastFocusY;
            scaleMatrix.postTranslate(focusX + focusShiftX, focusY + focusShiftY);
            lastFocusX = focusX;
            lastFocusY = focusY;

            if (scaleListener != null)
                scaleListener.onMatrixChanged(scaleMatrix);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setState(GestureState.SCALE);
            // Seeds the last focus so the first onScale sees no shift.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // PRE_END lets the remaining pointer re-anchor before dragging resumes.
            setState(GestureState.PRE_END);
        }
    }
}

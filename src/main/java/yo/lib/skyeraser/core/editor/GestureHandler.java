/*
 * Turns touch input into the photo's transform matrix. onTouch feeds every event to the scale
 * detector, then turns one-finger moves into translations. Each step is passed as a delta through
 * a coordinator clamp; if it is accepted, applyDelta appends it to the matrix, hands the matrix to
 * the coordinator, asks for a redraw and tells the listener. drawOverlay paints the photo with
 * that same matrix, so the drawn photo matches the position the coordinator holds.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pans and pinch-zooms the photo on the crop screen. Every step goes through the coordinator's
 * clamps, so the photo keeps covering the frame.
 */
public class GestureHandler {

    public interface Listener {
        void onCropChanged();

        void onCropCommitted();
    }

    private final LayersCoordinator coordinator;
    private final Bitmap photo;
    private final Matrix matrix = new Matrix();
    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private Listener listener;
    private float lastX;
    private float lastY;
    /**
     * -1 while no finger is down; findPointerIndex then gives a negative index, so moves are
     * ignored.
     */
    private int activePointerId = -1;

    public GestureHandler(Context context, LayersCoordinator coordinator, Bitmap photo) {
        this.coordinator = coordinator;
        this.photo = photo;
        // The start placement is copied and submitted before any touch, so the coordinator knows
        // the position from the first frame.
        matrix.set(coordinator.getStartPhotoMatrix());
        coordinator.submitPositionMatrix(matrix);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Matrix delta = new Matrix();
                // Scaling about the focus keeps the point between the fingers still: factor 1.1 at
                // focus (100,100) moves (200,100) to (210,100).
                delta.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                applyDelta(GestureHandler.this.coordinator.clampScale(delta));
                return true;
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Draws the photo where the user has placed it.
     */
    public void drawOverlay(Canvas canvas) {
        if (photo.isRecycled()) return;
        canvas.drawBitmap(photo, matrix, photoPaint);
    }

    public boolean onTouch(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Dragging goes on with the finger that stays.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                activePointerId = event.getPointerId(index);
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                int pointer = event.findPointerIndex(activePointerId);
                // While a pinch is running, moves are left to the detector, so one event never
                // both zooms and pans.
                if (pointer < 0 || scaleDetector.isInProgress()) break;
                float x = event.getX(pointer);
                float y = event.getY(pointer);
                Matrix delta = new Matrix();
                // Only the change since the last event is applied, because the matrix already
                // holds every earlier step.
                delta.postTranslate(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                applyDelta(coordinator.clampTranslation(delta));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                if (listener != null) listener.onCropCommitted();
                break;
        }
        return true;
    }

    /**
     * A null delta was refused by a clamp.
     */
    private void applyDelta(Matrix delta) {
        if (delta == null) return;
        // postConcat applies the delta after the current transform, in screen coordinates, which
        // is how both kinds of delta are built.
        matrix.postConcat(delta);
        coordinator.submitPositionMatrix(matrix);
        coordinator.invalidateView();
        if (listener != null) listener.onCropChanged();
    }
}

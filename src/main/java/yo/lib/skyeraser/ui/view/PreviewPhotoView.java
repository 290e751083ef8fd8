/*
 * Fits a photo bitmap inside the padded view with an aspect-preserving, centered matrix and, while
 * a horizon listener is set, draws a horizon line with a thumb that can be dragged. setPhoto and
 * onSizeChanged rebuild photoMatrix and photoRect, which drawing and touch handling both read. The
 * horizon level is stored in bitmap pixels; it is mapped to view y through the matrix for drawing
 * and hit tests, and dragged view y is mapped back through the inverse matrix.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the photo fitted into the view. With a horizon level listener set, a line with a thumb
 * marks the horizon and can be dragged; levels are in photo bitmap pixels.
 */
public class PreviewPhotoView extends ImageView {

    public interface HorizonLevelListener {
        void onHorizonLevelChanged(float level);
    }

    public interface PhotoResizeListener {
        void updateLayout();
    }

    private static final float THUMB_RADIUS_DP = 12;
    private static final float TOUCH_SLOP_DP = 32;

    private Bitmap photo;
    private final Matrix photoMatrix = new Matrix();
    private final RectF photoRect = new RectF();
    /**
     * Scratch pair shared by getThumbVerticalPosition and onTouchEvent for point mapping, so its
     * contents are overwritten on every call.
     */
    private final float[] point = new float[2];
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float horizonLevel;
    /**
     * View pixels; it stays zero until set, so until then only photoRect.top limits dragging
     * upward.
     */
    private int maxHorizonThreshold;
    private boolean dragging;
    /**
     * Set on the first accepted move and never cleared here, so hasChanges stays true afterwards.
     */
    private boolean changed;
    private HorizonLevelListener horizonLevelListener;
    private PhotoResizeListener resizeListener;

    public PreviewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.MATRIX);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * density);
        thumbPaint.setColor(0xFF2196F3);
    }

    public void setPhoto(Bitmap bitmap) {
        photo = bitmap;
        setImageBitmap(bitmap);
        // updateMatrix returns early while the view has no size yet; onSizeChanged builds the
        // matrix later.
        updateMatrix();
    }

    public void releasePhoto() {
        photo = null;
        setImageBitmap(null);
    }

    /**
     * Maps photo bitmap pixels to view pixels.
     */
    public Matrix getPhotoMatrix() {
        return photoMatrix;
    }

    /**
     * The photo's bounds in the view.
     */
    public RectF getPhotoRect() {
        // Returns a copy, so callers cannot alter the rect that drawing and touch handling use.
        return new RectF(photoRect);
    }

    /**
     * The horizon line's y in the view.
     */
    public float getThumbVerticalPosition() {
        // Only y is read, so x is irrelevant; the mapped y includes both the scale and the
        // centering offset.
        point[0] = 0;
        point[1] = horizonLevel;
        photoMatrix.mapPoints(point);
        return point[1];
    }

    /**
     * The topmost view y the thumb may be dragged to.
     */
    public void setMaxHorizonThreshold(int y) {
        maxHorizonThreshold = y;
    }

    public float getHorizonLevel() {
        return horizonLevel;
    }

    /**
     * Levels outside the photo are moved onto its nearest edge.
     */
    public void setHorizonLevel(float level) {
        // Without a photo, max equals level, so only the lower bound of 0 applies; with a
        // 600-pixel-high photo, -5 becomes 0 and 800 becomes 600.
        float max = photo != null ? photo.getHeight() : level;
        horizonLevel = Math.max(0, Math.min(level, max));
        invalidate();
    }

    public void setHorizonLevelListener(HorizonLevelListener listener) {
        horizonLevelListener = listener;
        invalidate();
    }

    public void setResizeListener(PhotoResizeListener listener) {
        resizeListener = listener;
    }

    /**
     * True once the user has dragged the horizon.
     */
    public boolean hasChanges() {
        return changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
        if (resizeListener != null) resizeListener.updateLayout();
    }

    private void updateMatrix() {
        if (photo == null || getWidth() == 0 || getHeight() == 0) return;
        RectF src = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        RectF dst = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // CENTER keeps the aspect ratio: a 2000x1000 photo in a 1000x1000 area scales by 0.5 and
        // fills y 250 to 750, which photoRect then records.
        photoMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        photoMatrix.mapRect(photoRect, src);
        setImageMatrix(photoMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (photo == null || horizonLevelListener == null) return;
        float y = getThumbVerticalPosition();
        canvas.drawLine(photoRect.left, y, photoRect.right, y, linePaint);
        // The thumb is drawn inside the photo's right edge, with its center one radius in from
        // that edge.
        canvas.drawCircle(photoRect.right - THUMB_RADIUS_DP * density, y, THUMB_RADIUS_DP * density, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (photo == null || horizonLevelListener == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the press is within 32 dp of the line vertically;
                // returning false otherwise means no MOVE events follow for this gesture.
                dragging = Math.abs(event.getY() - getThumbVerticalPosition()) <= TOUCH_SLOP_DP * density;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                // Clamps to the range max(top, threshold) to bottom; with top 250, threshold 300
                // and bottom 750, a touch at y 100 gives 300.
                float y = Math.max(Math.max(photoRect.top, maxHorizonThreshold), Math.min(event.getY(), photoRect.bottom));
                Matrix inverse = new Matrix();
                // Maps view y back to bitmap pixels; with scale 0.5 and offset 250, y 300 becomes
                // level 100.
                photoMatrix.invert(inverse);
                point[0] = 0;
                point[1] = y;
                inverse.mapPoints(point);
                setHorizonLevel(point[1]);
                changed = true;
                // The listener receives the clamped stored level.
                horizonLevelListener.onHorizonLevelChanged(horizonLevel);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL are consumed only when a drag was active.
                boolean wasDragging = dragging;
                dragging = false;
                return wasDragging;
        }
        return false;
    }
}

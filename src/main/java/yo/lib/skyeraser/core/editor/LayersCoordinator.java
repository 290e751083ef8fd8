/*
 * Keeps the geometry shared by the crop view and its gesture handling. It holds the view size, a
 * frame rectangle (the view inset by a margin on three sides and bottomInset at the bottom), the
 * bitmap size, and the photo matrix from bitmap to view space along with its inverse. Gesture code
 * passes candidate delta matrices through clampScale and clampTranslation, then stores the result
 * with submitPositionMatrix. getCrop, getVisibleRect and getPhotoPivot map the frame back into
 * bitmap space. sampleSize converts between the loaded bitmap and the full-size photo. setViewSize
 * and setBitmapSize must be called before any mapping.
 */
package yo.lib.skyeraser.core.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import rs.lib.geom.Size;

import yo.lib.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.util.GeometryUtils;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;

public class LayersCoordinator {
    private static final String TAG = "LayersCoordinator";

    private final View view;
    private final Rect frameRect = new Rect();
    private final RectF frameRectF = new RectF();
    /**
     * Five millimetres in pixels, used for the top, left and right insets of the frame.
     */
    private final int margin;
    private final Rect photoRect = new Rect();
    private final Matrix photoMatrix = new Matrix();
    private final RectF tempRectF = new RectF();
    private final RectF photoRectF = new RectF();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * Ten millimetres in pixels. The photo's top edge must stay at least this far above the frame
     * bottom.
     */
    private final int padding;
    private boolean positionOk;
    private Size undisclosedSize;
    private CoordinatorListener listener;
    private boolean animating;
    private int viewWidth;
    private int viewHeight;
    /**
     * Two base content margins plus 48 dp, reserved below the frame.
     */
    private int bottomInset;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Factor by which the loaded bitmap was downsampled from the real photo. Scales and pivots are
     * converted with it, and it defaults to 1.
     */
    private int sampleSize = 1;

    /**
     * Separate scratch matrices keep clampScale and clampTranslation from overwriting each other's
     * intermediate result.
     */
    private Matrix tempMatrix = new Matrix();
    private Matrix tempMatrix2 = new Matrix();
    private LandscapeInfo.OrientationInfo orientationInfo;

    public LayersCoordinator(View view) {
        this.view = view;
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5,
                view.getContext().getResources().getDisplayMetrics());

        bottomInset = view.getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2
                + LayoutUtils.convertDipToPixels(view.getContext(), 48);
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10,
                view.getContext().getResources().getDisplayMetrics());

        // The view size is still 0 here, so the frame is degenerate until setViewSize recomputes
        // it.
        setFrameRect(getViewFrame());
    }

    public void setFrameRect(Rect rect) {
        Logger.debug(TAG, "setFrameRect: rect=%s", rect);
        frameRect.set(rect);
        frameRectF.set(rect);
    }

    public int getBottomInset() {
        return bottomInset;
    }

    public int getMargin() {
        return margin;
    }

    /**
     * Stores the matrix even when it is invalid and returns its validity. The log line fires only
     * when validity changes.
     */
    public boolean submitPositionMatrix(Matrix matrix) {
        updatePhotoMatrix(matrix);
        boolean positionMatrixOk = isPositionValid(matrix);
        if (this.positionOk != positionMatrixOk) {
            Logger.debug(TAG, "submitPositionMatrix: positionMatrixOk=%b", positionMatrixOk);
        }
        this.positionOk = positionMatrixOk;
        return positionMatrixOk;
    }

    public Size getViewSize() {
        return new Size(viewWidth, viewHeight);
    }

    /**
     * A position is valid when the photo reaches down to the frame bottom, its top is at least
     * padding above that bottom, it overlaps the frame, and it spans the frame's full width.
     * intersect shrinks photoRect to the overlap, but the later left and right tests still hold
     * only if the original edges reached past the frame.
     */
    public boolean isPositionValid(Matrix matrix) {
        photoRectF.set(0, 0, bitmapWidth, bitmapHeight);
        matrix.mapRect(photoRectF);
        photoRectF.round(photoRect);
        return
                photoRect.bottom >= frameRect.bottom &&
                        photoRect.top <= frameRect.bottom - padding &&
                        photoRect.intersect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom) &&
                        photoRect.left <= frameRect.left && photoRect.right >= frameRect.right;
    }

    /**
     * Mutates and returns deltaMatrix. Zooming in passes unchanged, and zooming out returns null
     * when the photo is already no wider than the frame. Otherwise, a candidate narrower than the
     * frame is scaled up to match it exactly. For example, with a frame width of 1000, a current
     * width of 1200 and a candidate width of 800, the factor is 1.25, giving 1000.
     */
    public Matrix clampScale(Matrix deltaMatrix) {
        RectF photoRectLocal = photoRectF;
        RectF viewRect = tempRectF;

        mapRectToView(photoMatrix, viewRect);
        mapPhotoRect(photoMatrix, tempMatrix, deltaMatrix, photoRectLocal);

        boolean zoomOut = photoRectLocal.width() < viewRect.width();
        if (zoomOut) {
            // zooming out
            if (Math.round(viewRect.width()) <= Math.round(frameRectF.width())) {
                // do nothing: we are inside frame
                deltaMatrix = null;
            } else {
                // зумиться надо исключительно до безобразия, т.е. так, чтобы на одну из сторон
                // прилипло
                if (photoRectLocal.width() < frameRectF.width()) {
                    float factor = frameRectF.width() / photoRectLocal.width();
                    deltaMatrix.postScale(factor, factor);
                    mapPhotoRect(photoMatrix, tempMatrix, deltaMatrix, photoRectLocal);
                }
            }
        } else {
            // do nothing: we are already out of frame: we can zoom as we like
        }


        return deltaMatrix;
    }
    /**
     * Applies corrections one at a time and remaps after each, so each later check sees the
     * corrected rectangle. For example, with a frame bottom of 900 and padding 60, a photo bottom
     * at 880 is shifted down by 20. A photo top at 870 is then pulled up by 30 to 840.
     */
    public Matrix clampTranslation(Matrix deltaMatrix) {
        boolean verticalClamp, horizontalClampLeft, horizontalClampRight;
        RectF photoRectLocal = photoRectF;
        RectF viewRect = tempRectF;

        mapPhotoRect(photoMatrix, tempMatrix2, deltaMatrix, photoRectLocal);


        mapRectToView(photoMatrix, viewRect);
        verticalClamp = photoRectLocal.bottom < frameRectF.bottom;
        if (verticalClamp) {
            deltaMatrix.postTranslate(0, frameRectF.bottom - photoRectLocal.bottom);
            mapPhotoRect(photoMatrix, tempMatrix2, deltaMatrix, photoRectLocal);
        }

        verticalClamp = photoRectLocal.top > frameRectF.bottom - padding;
        if (verticalClamp) {
            deltaMatrix.postTranslate(0, -(photoRectLocal.top - (frameRectF.bottom - padding)));
            mapPhotoRect(photoMatrix, tempMatrix2, deltaMatrix, photoRectLocal);
        }

        // If both horizontal gaps exist, only the left one is corrected.
        horizontalClampRight = photoRectLocal.right < frameRectF.right;
        horizontalClampLeft = photoRectLocal.left > frameRectF.left;

        if (horizontalClampLeft || horizontalClampRight) {
            if (horizontalClampLeft) {
                deltaMatrix.postTranslate(-(photoRectLocal.left - frameRectF.left), 0);
            } else {
                if (!horizontalClampRight) {
                    return null;
                }
                deltaMatrix.postTranslate((frameRectF.right - photoRectLocal.right), 0);
            }
            mapPhotoRect(photoMatrix, tempMatrix2, deltaMatrix, photoRectLocal);
        } else {
            // do nothing: clamp is ok
        }

        return deltaMatrix;
    }

    /**
     * postConcat applies the delta after the base matrix, so the result is where the bitmap would
     * sit if the delta were accepted.
     */
    private void mapPhotoRect(Matrix baseMatrix, Matrix matrix, Matrix deltaMatrix, RectF photoRectLocal) {
        photoRectLocal.set(0, 0, bitmapWidth, bitmapHeight);
        matrix.reset();
        matrix.set(baseMatrix);
        matrix.postConcat(deltaMatrix);
        matrix.mapRect(photoRectLocal);
    }

    private void mapRectToView(Matrix photoMatrix, RectF outRect) {
        outRect.set(0, 0, bitmapWidth, bitmapHeight);
        this.photoMatrix.mapRect(outRect);
    }

    /**
     * Keeps the cached inverse in step with the photo matrix for getVisibleRect and
     * scaleFromMatrix.
     */
    private void updatePhotoMatrix(Matrix matrix) {
        photoMatrix.set(matrix);
        photoMatrix.invert(inverseMatrix);
    }

    /**
     * Reads only the x scale entry, which equals the zoom while the matrix has no rotation or
     * skew.
     */
    public float getMatrixScale() {
        float[] v = new float[9];
        photoMatrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    @NonNull
    public RectF getPhotoRect() {
        RectF rect = new RectF();
        photoRectF.set(0, 0, bitmapWidth, bitmapHeight);
        photoMatrix.mapRect(photoRectF);
        tempRectF.set(frameRect);
        rect.set(photoRectF);
        GeometryUtils.alignToFrame(rect, tempRectF);
        return rect;
    }

    public void invalidateView() {
        view.invalidate();
    }

    public void setViewSize(int width, int height) {
        Logger.debug(TAG, "setViewSize: width=%d, height=%d", width, height);
        viewWidth = width;
        viewHeight = height;
        setFrameRect(getViewFrame());
    }

    public void setBitmapSize(int bitmapWidth, int bitmapHeight) {
        Logger.debug(TAG, "setBitmapSize: width=%d, height=%d", bitmapWidth, bitmapHeight);
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
    }

    /**
     * Maps the frame into loaded-bitmap pixels without applying sampleSize. For example, with
     * scale 2, translation (100, 50) and frame (40, 40, 1040, 840), the crop is (-30, -5, 470,
     * 395). Edges can be negative when the photo does not cover the frame.
     */
    public Rect getCrop() {
        Matrix inverseMatrix = new Matrix();
        photoMatrix.invert(inverseMatrix);
        RectF mappedRect = new RectF(frameRect);
        inverseMatrix.mapRect(mappedRect);
        Rect intRect = new Rect();
        mappedRect.round(intRect);
        return intRect;
    }

    public void setUndisclosedSize(Size size) {
        undisclosedSize = size;
    }

    /**
     * Requires setUndisclosedSize first when orientation info is present. The pivot and
     * undisclosed size arrive in full-photo pixels and are divided by sampleSize.
     */
    public Matrix getStartPhotoMatrix() {
        Matrix startMatrix = new Matrix();
        if (orientationInfo != null) {
            float pivotX = orientationInfo.getPivot().x / sampleSize;
            float pivotY = orientationInfo.getPivot().y / sampleSize;
            // Moves the pivot to the horizontal centre of the view and onto the frame's bottom
            // line.
            startMatrix.postTranslate(-1 * (pivotX - viewWidth / 2.0F), viewHeight - pivotY - bottomInset);
            float undisclosedWidth = orientationInfo.getUndisclosedSize().width / sampleSize;
            float undisclosedHeight = orientationInfo.getUndisclosedSize().height / sampleSize;
            Logger.debug(TAG, "getStartPhotoMatrix: pivotX=%f, pivotY=%f, unDisclosedWidth=%f, unDisclosedHeight=%f", pivotX, pivotY, undisclosedWidth, undisclosedHeight);
            // The smaller ratio makes the whole undisclosed area fit. For example, an area of
            // 1000x500 shown at 800x300 gives 0.8 and 0.6, so 0.6 is used.
            float hScale = undisclosedSize.height / undisclosedHeight;
            float wScale = undisclosedSize.width / undisclosedWidth;
            float scale = wScale > hScale ? hScale : wScale;
            // Raises the scale so the bitmap is never narrower than the undisclosed width. A
            // 1200-wide bitmap at 0.6 gives 720, which is below 800, so the scale becomes
            // 800/1200.
            if (bitmapWidth * scale < undisclosedSize.width) {
                scale = undisclosedSize.width / bitmapWidth;
            }
            // Scales around the same point the pivot was moved to, so the pivot stays in place.
            startMatrix.postScale(scale, scale, viewWidth / 2.0F, viewHeight - bottomInset);
        } else {
            Rect dst = new Rect(margin, margin, viewWidth - margin, viewHeight - bottomInset);
            GeometryUtils.fitMatrix(bitmapWidth, bitmapHeight, dst, startMatrix);
        }
        return startMatrix;
    }

    public Rect getViewFrame() {
        return new Rect(margin, margin, viewWidth - margin, viewHeight - bottomInset);
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Replaces any listener already on the animation, so the animating flag is set on start and
     * cleared on end.
     */
    public void startAnimation(Animation animation) {
        animation.setAnimationListener(new AnimationStateListener());
        view.startAnimation(animation);
    }

    /**
     * Uses the inverse of the last submitted matrix, in loaded-bitmap pixels.
     */
    public RectF getVisibleRect() {
        RectF visibleRect = new RectF();
        visibleRect.set(frameRect);
        inverseMatrix.mapRect(visibleRect);
        return visibleRect;
    }

    public void setListener(CoordinatorListener listener) {
        this.listener = listener;
    }

    public void setSampleSize(int sampleSize) {
        Logger.debug(TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", sampleSize);
        this.sampleSize = sampleSize;
    }

    /**
     * Expresses zoom relative to the full photo. For example, a scale of 0.5 with sample size 2
     * gives 0.25.
     */
    public float getPhotoScale() {
        float scale = getMatrixScale();
        Logger.debug(TAG, "getPhotoScale: scale=%f, myRealPhotoSampleSize=%d", scale, sampleSize);
        if (sampleSize > 1) {
            return scale / sampleSize;
        }
        return scale;
    }

    /**
     * Bottom-centre of the visible area in full-photo pixels. For example, a visible rectangle of
     * (100.4, 20, 500.6, 380.2) gives (300, 380), which becomes (600, 760) with sample size 2.
     */
    public PointF getPhotoPivot() {
        RectF rect = getVisibleRect();
        PointF pivot = new PointF(Math.round(rect.left) + Math.round(rect.width() / 2f), Math.round(rect.bottom));
        if (sampleSize > 1) {
            pivot.x *= sampleSize;
            pivot.y *= sampleSize;
        }
        Logger.debug(TAG, "getPhotoPivot: point=%s, myRealPhotoSampleSize=%d", pivot, sampleSize);
        return pivot;
    }

    /**
     * Converts a view-space length to full-photo pixels using the inverse matrix's y scale for
     * both width and height.
     */
    public float scaleFromMatrix(float size) {
        float[] values = new float[9];
        inverseMatrix.getValues(values);
        return values[Matrix.MSCALE_Y] * size * sampleSize;
    }

    public void setOrientationInfo(LandscapeInfo.OrientationInfo orientationInfo) {
        this.orientationInfo = orientationInfo;
    }

    interface CoordinatorListener {

    }

    private class AnimationStateListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}

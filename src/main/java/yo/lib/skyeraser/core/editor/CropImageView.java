/*
 * Shows a photo in a crop frame and lets gestures position it, with a preview overlay on top. A
 * LayersCoordinator holds the shared geometry: view size, frame, bitmap size and photo matrix. The
 * GestureHandler and PreviewRenderer created in setup both use it. onSizeChanged reruns setup once
 * a photo is known, so the layout follows the view's real size. Crop events from the gesture
 * handler are forwarded to the CropEventListener.
 */
package yo.lib.skyeraser.core.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.geom.Size;
import rs.lib.util.DisplayUtils;

import yo.lib.skyeraser.colorkill.FloodFiller;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;

public class CropImageView extends View implements GestureHandler.Listener {
    private static final String TAG = "CropImageView";

    private GestureHandler gestureHandler;
    private android.graphics.Paint paint;
    private int paintColor = Color.WHITE;
    private int displayDensity;
    /**
     * Frame area inset by the margin on the top, left and right sides and by the bottom inset
     * below. It is filled with the photo's average color behind the overlays.
     */
    private android.graphics.Rect cropRect;
    private PreviewRenderer previewRenderer;

    // one of Configuration.ORIENTATION_*
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private Bitmap photo;
    private Bitmap hud;

    /**
     * Built during field initialisation with this view, because its constructor reads the view's
     * resources for margins and insets.
     */
    private LayersCoordinator coordinator = new LayersCoordinator(this);
    /**
     * Stays false until setup has created gestureHandler, so onTouchEvent never reaches a null
     * handler.
     */
    private boolean touchEnabled = false;
    private boolean ready;
    private CropEventListener cropListener;

    public CropImageView(Context context) {
        super(context);
        initPaint();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    @TargetApi(21)
    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        paint = new android.graphics.Paint();
        paint.setColor(paintColor);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public void setCurrentOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        Logger.debug(TAG, "onSizeChanged: width=%d, height=%d, oldw=%d, oldh=%d", width, height, oldw, oldh);
        coordinator.setViewSize(width, height);
        if (photo != null) {
            if (photo.isRecycled()) {
                Logger.debug(TAG, "onSizeChanged: photo is set but recycled!!!");
            } else {
                setup(this.photo, orientation);
            }
        } else {
            Logger.debug(TAG, "onSizeChanged: photo NOT set yet");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (previewRenderer != null) {
            previewRenderer.release();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order sets the layering: black background, then the average-color frame, then the
        // gesture overlay, then the preview on top. cropRect is non-null whenever photo is,
        // because setup assigns it before photo.
        canvas.drawColor(Color.BLACK);
        if (photo != null && paint != null) {
            canvas.drawRect(cropRect, paint);
        }
        if (gestureHandler != null) {
            gestureHandler.drawOverlay(canvas);
        }
        if (previewRenderer != null) {
            previewRenderer.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while animating or before setup lets the event go unhandled. The
        // short-circuit keeps gestureHandler from being called before it exists.
        return !coordinator.isAnimating() && touchEnabled && gestureHandler.onTouch(event);
    }

    /**
     * Leaves hud unchanged if the asset cannot be opened, which is null on the first call. The
     * stream is closed in every case, and errors from close are ignored.
     */
    private void loadHud(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(getHudImagePath());
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            hud = bitmap;
        } catch (IOException e) {
            Logger.error(TAG, "loadHud: error %s", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    private String getHudImagePath() {
        String hudImagePath;
        // Picks the asset from the orientation and whether the device is a tablet. Any value other
        // than portrait or landscape falls back to the phone portrait image.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                hudImagePath = DisplayUtils.isTablet(getContext()) ? "hud/hud_tablet.png" : "hud/hud_phone.png";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                hudImagePath = DisplayUtils.isTablet(getContext()) ? "hud/hud_tablet_landscape.png" : "hud/hud_phone_landscape.png";
                break;
            default:
                hudImagePath = "hud/hud_phone.png";
        }
        return hudImagePath;
    }

    /**
     * Order matters here. The bitmap size must reach the coordinator before the renderer and
     * gesture handler are built. The renderer's size then goes back to the coordinator as the
     * undisclosed size. cropRect uses the coordinator's margins. ready is set and the listener
     * notified only after everything is in place.
     */
    public void setup(Bitmap photo, int orientation) {
        Logger.debug(TAG, "setup: orientation=%d", orientation);
        this.orientation = orientation;

        paintColor = FloodFiller.averageColor(photo);
        paint.setColor(paintColor);

        coordinator.setBitmapSize(photo.getWidth(), photo.getHeight());

        displayDensity = DisplayUtils.getDisplayDensity(getContext());

        loadHud(getContext());

        // A previous setup, for example one run from onSizeChanged, leaves a renderer that is
        // released before it is replaced.
        if (previewRenderer != null) {
            previewRenderer.release();
        }
        // The renderer is given the whole view bounds at their current size, so setup needs a
        // measured view.
        previewRenderer = new PreviewRenderer(getContext(), coordinator, orientation, hud,
                new Rect(0, 0, getWidth(), getHeight()));
        Size undisclosedSize = previewRenderer.getSize();
        coordinator.setUndisclosedSize(undisclosedSize);

        gestureHandler = new GestureHandler(getContext(), coordinator, photo);
        gestureHandler.setListener(this);

        cropRect = new Rect();
        cropRect.top = coordinator.getMargin();
        cropRect.left = coordinator.getMargin();
        cropRect.right = getWidth() - coordinator.getMargin();
        cropRect.bottom = getHeight() - coordinator.getBottomInset();

        // Touch is enabled only here, after gestureHandler has been assigned.
        touchEnabled = true;

        this.photo = photo;
        invalidate();
        ready = true;
        if (cropListener != null) {
            cropListener.onCropChanged();
        }
    }

    public Rect getCrop() {
        return coordinator.getCrop();
    }

    /**
     * Converts the preview size from view pixels back to full-size photo pixels through the
     * coordinator's inverse scale and sample size. For example, a height of 400 with inverse scale
     * 0.5 and sample size 2 stays 400. It requires setup to have run.
     */
    public Size getUndisclosedSize() {
        Size previewSize = previewRenderer.getSize();
        previewSize.height = coordinator.scaleFromMatrix(previewSize.height);
        previewSize.width = coordinator.scaleFromMatrix(previewSize.width);
        return previewSize;
    }

    public PointF getPhotoPivot() {
        return coordinator.getPhotoPivot();
    }

    public float getPhotoScale() {
        return coordinator.getPhotoScale();
    }


    public void setLandscapeOrientationInfo(LandscapeInfo.OrientationInfo info) {
        Logger.debug(TAG, "setLandscapeOrientationInfo: info=%s", info);
        coordinator.setOrientationInfo(info);
    }

    public void setRealPhotoSampleSize(int sampleSize) {
        Logger.debug(TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", sampleSize);
        coordinator.setSampleSize(sampleSize);
    }

    /**
     * Called by the GestureHandler and passed on to the external listener, if one is set.
     */
    @Override
    public void onCropChanged() {
        if (cropListener != null) {
            cropListener.onCropChanged();
        }
    }

    @Override
    public void onCropCommitted() {
        if (cropListener != null) {
            cropListener.onCropCommitted();
        }
    }


    /**
     * Requires setup to have run, since previewRenderer is created there.
     */
    public Rect getPreviewFrameRect() {
        return previewRenderer.getFrameRect();
    }

    public void reset() {
    }

    /**
     * Becomes true after the first completed setup and stays true.
     */
    public boolean isReady() {
        return ready;
    }

    public void setCropEventListener(CropEventListener listener) {
        cropListener = listener;
    }

    public interface CropEventListener {
        void onCropChanged();

        void onCropCommitted();
    }
}

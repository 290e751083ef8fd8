/*
 * Draws a round magnifier. Each draw renders the source bitmap, zoomed and centred on the touch
 * point, into a private size×size bitmap. That bitmap is painted at the top-left margin, or at the
 * top-right when mirrored, under the canvas matrix, with an optional crosshair. Callers supply all
 * state through the setters, and setSource has to be called before the first draw because
 * renderLens reads the source's width. After release the lens bitmap is gone and draw paints
 * nothing.
 */
package yo.lib.skyeraser.lens;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import rs.lib.Config;

public class LensDrawable extends Drawable {
    private final Paint bitmapPaint = new Paint();
    private final Paint circlePaint;
    private final Paint borderPaint;
    private final Paint clipPaint;
    private final Canvas lensCanvas;
    private Bitmap lensBitmap;
    /**
     * The lens edge is a fifth of the display size: 1080 gives size 216 and radius 108. size / 2
     * is integer division, so an odd size such as 215 gives a radius of 107.0.
     */
    private final int size = Config.getDisplaySize() / 5;
    private final float radius = size / 2;
    private Bitmap source;
    private float touchX, touchY;
    private int margin;
    private Matrix canvasMatrix;
    private Rect lensBounds;
    private float offsetX;
    private float offsetY;
    private Matrix sourceMatrix;
    private boolean mirrored;
    /**
     * Copy of the source matrix's nine values, taken in setSourceMatrix; only index 0, the x
     * scale, is read when rendering.
     */
    private float[] matrixValues = new float[9];
	private boolean crosshair;
	private final Matrix scaleMatrix;

    public LensDrawable() {
        bitmapPaint.setAntiAlias(true);
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(1);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(false);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);

        clipPaint = new Paint();
        clipPaint.setAntiAlias(true);
        clipPaint.setDither(true);
        // SRC_IN keeps source pixels only where the destination is already opaque, so the photo
        // shows only inside the white circle drawn first.
        clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		scaleMatrix = new Matrix();
		
        // Allocated once; renderLens reuses it every frame, and release recycles it.
        lensBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        lensCanvas = new Canvas(lensBitmap);
    }

    public void release() {
        if (lensBitmap != null) {
            lensBitmap.recycle();
            lensBitmap = null;
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        // The lens is rebuilt on every draw from the current source and touch point; a null lens
        // means release was called.
        Bitmap lens = renderLens(source);
        if (lens != null) {
            float x = margin;
            float y = margin;
            if (mirrored) {
            	// When mirrored, x puts the lens's right edge margin pixels from the canvas's
            	// right edge.
            	x = canvas.getWidth() - margin - lens.getWidth();
            }
            drawLens(canvas, x, y, lens);
        }
    }

    private void drawLens(Canvas canvas, float x, float y, Bitmap lensBitmap) {
        canvas.save();
        // The lens position and the crosshair are expressed in the coordinates of canvasMatrix, so
        // they move and scale with it.
        canvas.concat(canvasMatrix);
        canvas.drawBitmap(lensBitmap, x, y, null);
        if (crosshair) {
            float cx = x + lensBitmap.getWidth() / 2.0f, cy = y + lensBitmap.getHeight() / 2.0f;
            // Each arm reaches size/10 from the centre: with size 216 that is 21.6 px, drawn in
            // the border colour and width.
            float d = size / 10.0f;
            canvas.drawLine(cx, cy - d, cx, cy + d, borderPaint);
            canvas.drawLine(cx - d, cy, cx + d, cy, borderPaint);
        }
        canvas.restore();
    }

	private Bitmap renderLens(Bitmap source) {
        if (lensBitmap == null) {
            return null;
        }
        // Clearing to transparent each frame removes the previous frame and keeps the corners
        // outside the circle empty.
        lensBitmap.eraseColor(0);

        lensCanvas.drawCircle(radius, radius, radius, circlePaint);
        
        // The zoom is the source's x scale plus source width over lens size. A 1080-wide source, a
        // 216 lens and x scale 1 give 1 + 5 = 6, pivoted at the lens centre.
        float rel = source.getWidth() / (float) size;
        Matrix matrix = new Matrix();
        matrix.setScale(matrixValues[0] + rel, matrixValues[0] + rel, radius, radius);
        
        float sx, sy;
        // The touch point is moved into source coordinates by subtracting the offset given to
        // setOffset.
        sx = touchX - offsetX;
        sy = touchY - offsetY;        
        
        lensCanvas.save();
        lensCanvas.concat(matrix);
        // Shifting by radius minus the point puts source pixel (sx, sy) at the lens centre;
        // because the scale pivots there, that pixel stays centred after zooming.
        lensCanvas.drawBitmap(source, -(sx - radius), -(sy - radius), clipPaint);
        lensCanvas.restore();
        
        // The border stroke is drawn last, on top of the clipped photo.
        lensCanvas.drawCircle(radius, radius, radius, borderPaint);
		return lensBitmap;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	public void setSource(Bitmap source) {
		this.source = source;
	}
	
	public void setTouch(float x, float y) {
		this.touchX = x;
		this.touchY = y;
	}

	public void setBorderWidth(int width) {
		borderPaint.setStrokeWidth(width);
	}

	public void setCanvasMatrix(Matrix m) {
		this.canvasMatrix = m;
	}

	public void setLensBounds(Rect r) {
		lensBounds = r;
	}

	public void setCrosshair(boolean doit) {
		this.crosshair = doit;
	}

	public void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	public void setSourceMatrix(Matrix sourceMatrix) {
		this.sourceMatrix = sourceMatrix;
		// The values are copied now, so later changes to the same matrix affect the zoom only
		// after another call.
		sourceMatrix.getValues(matrixValues);
	}

	public void setMirrored(boolean isMirrored) {
		this.mirrored = isMirrored;
	}

}

/*
 * Renders a scaled photo preview with the mask laid over it as a translucent blue tint.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.utils.MatrixUtils;

public class PreviewRenderer {
	/**
	 * Largest scale that fits the bitmap inside the preview box; for example, 1000x500 into
	 * 400x400 gives min(0.8, 0.4) = 0.4.
	 */
	public static float scaleFactor(Bitmap src, int previewWidth, int previewHeight) {
		float w = src.getWidth();
		return Math.min(previewHeight / (float) src.getHeight(), previewWidth / w);
	}

	public static Bitmap createPreview(PhotoData data, int width) {
		Paint alpha = new Paint();
		alpha.setAlpha(180);
		Bitmap pixels = data.photoBitmap;
		// Height keeps the photo's aspect ratio; for example, 2000x1500 at width 400 gives 300.
		int height = (int) (((float) width / pixels.getWidth()) * pixels.getHeight());
		Rect scaledRect = new Rect(0, 0, width, height);
		Matrix imageMatrix = new Matrix();
        MatrixUtils.fitToRect(pixels.getWidth(), pixels.getHeight(), scaledRect, imageMatrix);

		Bitmap preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(preview);
		backgroundCanvas.setMatrix(imageMatrix);
		backgroundCanvas.drawBitmap(pixels, 0, 0, null);
		Bitmap maskBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		backgroundCanvas.setBitmap(maskBmp);
		// The same imageMatrix maps both the photo and the mask, so the overlay lines up with the
		// photo.
		backgroundCanvas.setMatrix(imageMatrix);
		backgroundCanvas.drawBitmap(data.maskBitmap, 0, 0, null);
		Paint tintedBitmapPaint = new Paint();
		// SRC_IN replaces the mask's colour with the tint but keeps its alpha, so only covered
		// pixels show.
		PorterDuffColorFilter tintedColor = new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN);
		tintedBitmapPaint.setColorFilter(tintedColor);
		backgroundCanvas = new Canvas(maskBmp);
		backgroundCanvas.drawBitmap(maskBmp, 0, 0, tintedBitmapPaint);
		backgroundCanvas = new Canvas(preview);
		// Alpha 180 of 255 lets the photo show through the tint.
		backgroundCanvas.drawBitmap(maskBmp, 0, 0, alpha);
		maskBmp.recycle();
		return preview;
	}
}

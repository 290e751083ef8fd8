// Stand-in for the device's GL pipeline when a picture of the stage is wanted: draws each image and
// quad of the renderer's draw walk into a Bitmap with an android.graphics.Canvas (texture regions
// through their world matrix, alpha, tint and colour matrix as a colour filter, quads with their
// vertex colours). It draws the first frame it gets only, which takePicture() hands out.
package rs.lib.gl.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rs.lib.bitmap.PixelBuffer;
import rs.lib.display.DisplayObject;
import rs.lib.display.Image;
import rs.lib.display.Quad;
import rs.lib.display.Texture;
import rs.lib.geom.Rectangle;
import rs.lib.gl.RenderBackend;

public class CanvasBackend implements RenderBackend {
    private final Map<PixelBuffer, Bitmap> myBufferBitmaps = new WeakHashMap<PixelBuffer, Bitmap>();
    private final Paint myPaint = new Paint();
    private final Matrix myMatrix = new Matrix();
    private final CountDownLatch myPictureLatch = new CountDownLatch(1);
    private Bitmap myBitmap;
    private Canvas myCanvas;
    private volatile Bitmap myPicture;

    @Override
    public void onContextCreated() {
    }

    @Override
    public void beginFrame(int width, int height, int backgroundColor) {
        if (myPicture != null) return;
        width = Math.max(1, width);
        height = Math.max(1, height);
        if (myBitmap == null || myBitmap.getWidth() != width || myBitmap.getHeight() != height) {
            myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            myCanvas = new Canvas(myBitmap);
        }
        myCanvas.drawColor(0xff000000 | backgroundColor);
    }

    @Override
    public void drawImage(Image image, float[] matrix, float alpha) {
        if (myPicture != null) return;
        Texture texture = image.getTexture();
        Bitmap bitmap = getPixels(texture.getBase());
        if (bitmap == null || bitmap.isRecycled() || texture.getWidth() <= 0 || texture.getHeight() <= 0) return;
        Rectangle frame = texture.getFrame();
        Rect src = frame == null ? null : new Rect((int) frame.x, (int) frame.y,
                (int) (frame.x + frame.width), (int) (frame.y + frame.height));
        setUp(image, matrix, alpha);
        myPaint.setFilterBitmap(image.filtering == 1);
        myCanvas.drawBitmap(bitmap, src, new RectF(0, 0, texture.getWidth(), texture.getHeight()), myPaint);
        myCanvas.restore();
    }

    @Override
    public void drawQuad(Quad quad, float[] matrix, float alpha) {
        if (myPicture != null) return;
        float w = quad.getLocalWidth();
        float h = quad.getLocalHeight();
        if (w <= 0 || h <= 0) return;
        setUp(quad, matrix, 1);
        float[] verts = {0, 0, w, 0, w, h, 0, h};
        int[] colors = new int[4];
        for (int i = 0; i < 4; i++) {
            int c = quad.getVertexColor(i);
            colors[i] = (Math.round((c >>> 24) * alpha) << 24) | (c & 0xffffff);
        }
        myCanvas.drawVertices(Canvas.VertexMode.TRIANGLE_FAN, 8, verts, 0, null, 0, colors, 0, null, 0, 0, myPaint);
        myCanvas.restore();
    }

    @Override
    public void endFrame() {
        if (myPicture != null) return;
        myPicture = myBitmap;
        myPictureLatch.countDown();
    }

    /**
     * Waits for the first frame this backend finishes and returns it, or null when none comes in
     * time.
     */
    public Bitmap takePicture(long timeoutMs) throws InterruptedException {
        myPictureLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        return myPicture;
    }

    /**
     * Saves the canvas, maps it by the world matrix and sets the paint's alpha and colour filter:
     * the object's colour matrix, then its tint (images; a quad's tint is in its vertex colours).
     */
    private void setUp(DisplayObject dob, float[] m, float alpha) {
        myCanvas.save();
        myMatrix.setValues(new float[] {m[0], m[2], m[4], m[1], m[3], m[5], 0, 0, 1});
        myCanvas.concat(myMatrix);
        myPaint.reset();
        myPaint.setAlpha(Math.round(alpha * 255));
        float[] values = dob.getColorMatrix();
        int tint = dob instanceof Image ? dob.getColor() : 0xffffff;
        if (values == null && tint == 0xffffff) return;
        ColorMatrix cm = new ColorMatrix();
        if (values != null) {
            cm.set(values);
        }
        ColorMatrix scale = new ColorMatrix();
        scale.setScale(((tint >> 16) & 0xff) / 255f, ((tint >> 8) & 0xff) / 255f, (tint & 0xff) / 255f, 1);
        cm.postConcat(scale);
        myPaint.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * The pixels of a root texture; a PixelBuffer (RGBA rows, as Bitmap.copyPixelsToBuffer writes
     * them) is copied into a Bitmap once.
     */
    private Bitmap getPixels(Texture base) {
        if (base.getBitmap() != null) return base.getBitmap();
        PixelBuffer buffer = base.getPixelBuffer();
        if (buffer == null) return null;
        Bitmap bitmap = myBufferBitmaps.get(buffer);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888);
            buffer.buffer.rewind();
            bitmap.copyPixelsFromBuffer(buffer.buffer);
            buffer.buffer.rewind();
            myBufferBitmaps.put(buffer, bitmap);
        }
        return bitmap;
    }
}

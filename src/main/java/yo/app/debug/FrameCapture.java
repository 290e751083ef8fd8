package yo.app.debug;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import rs.lib.Log2;
import rs.lib.display.Image;
import rs.lib.display.Quad;
import rs.lib.gl.GlRenderer;
import rs.lib.gl.RenderBackend;

/**
 * Saves the frames the renderer draws as PNG files in a folder: the developer tool (menu items
 * "store shots" and "video capture") and the picture that share sends. start() puts it in front of
 * the renderer's backend at the next frame; it reads each finished frame back from the GL surface
 * and writes START_N.png (START = the start time in ms), until frameCount frames are saved, then
 * hands the backend back.
 */
public class FrameCapture implements RenderBackend {
    private final GlRenderer myRenderer;
    private final File myDir;
    private final int myFrameCount;
    private RenderBackend myBackend;
    private long myStartMs;
    private int mySavedCount;
    private int myWidth;
    private int myHeight;
    private File myLastFile;
    /**
     * Run on the GL thread once the last frame is saved.
     */
    public Runnable onFinish;

    public FrameCapture(GlRenderer renderer, File dir, int frameCount) {
        myRenderer = renderer;
        myDir = dir;
        myFrameCount = frameCount;
    }

    /**
     * May be called on any thread; a capture already running goes on.
     */
    public void start() {
        myRenderer.nextFrameQueue.add(new Runnable() {
            @Override
            public void run() {
                if (myBackend != null) {
                    return;
                }
                myStartMs = System.currentTimeMillis();
                mySavedCount = 0;
                myBackend = myRenderer.backend;
                myRenderer.backend = FrameCapture.this;
            }
        });
    }

    @Override
    public void onContextCreated() {
        myBackend.onContextCreated();
    }

    @Override
    public void beginFrame(int width, int height, int backgroundColor) {
        myWidth = width;
        myHeight = height;
        myBackend.beginFrame(width, height, backgroundColor);
    }

    @Override
    public void drawImage(Image image, float[] matrix, float alpha) {
        myBackend.drawImage(image, matrix, alpha);
    }

    @Override
    public void drawQuad(Quad quad, float[] matrix, float alpha) {
        myBackend.drawQuad(quad, matrix, alpha);
    }

    @Override
    public void endFrame() {
        myBackend.endFrame();
        try {
            save(new File(myDir, myStartMs + "_" + mySavedCount + ".png"));
        } catch (IOException e) {
            Log2.severe("FrameCapture, frame not saved: " + e);
        }
        mySavedCount++;
        if (mySavedCount >= myFrameCount) {
            myRenderer.backend = myBackend;
            myBackend = null;
            if (onFinish != null) onFinish.run();
        }
    }

    /**
     * The file of the last frame saved, null before one is.
     */
    public File getLastFile() {
        return myLastFile;
    }

    private void save(File file) throws IOException {
        if (myWidth <= 0 || myHeight <= 0) {
            return;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(myWidth * myHeight * 4);
        GLES20.glReadPixels(0, 0, myWidth, myHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap raw = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.ARGB_8888);
        raw.copyPixelsFromBuffer(pixels);
        // GL rows run from the bottom up
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap bitmap = Bitmap.createBitmap(raw, 0, 0, myWidth, myHeight, flip, false);
        raw.recycle();
        if (!myDir.isDirectory() && !myDir.mkdirs()) {
            throw new IOException("can not create " + myDir);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            myLastFile = file;
        } finally {
            out.close();
            bitmap.recycle();
        }
    }
}

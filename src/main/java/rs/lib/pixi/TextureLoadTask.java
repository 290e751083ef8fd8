/*
 * Loads a texture off the calling thread. doStart spawns a thread that decodes the asset through
 * BitmapSystem, then posts the outcome to myThreadController. There the task builds the Texture
 * and calls done(), fails with the error, or recycles the bitmap if it is no longer running.
 * start() reports the running task to the renderer's task manager, and doFinish drops a texture
 * that exists on cancel.
 */
package rs.lib.pixi;

import android.graphics.Bitmap;

import java.io.IOException;

import rs.lib.Dispatcher;
import rs.lib.bitmap.BitmapSystem;
import rs.lib.display.Texture;
import rs.lib.gl.GlRenderer;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

/**
 * Loads one texture from a PNG in the assets, decoding it on a worker thread; the task finishes
 * on the thread that started it.
 */
public class TextureLoadTask extends Task2 {
    private final GlRenderer myRenderer;
    private final String myPath;
    private Texture myTexture;

    public TextureLoadTask(GlRenderer renderer, String assetPath) {
        myRenderer = renderer;
        myPath = assetPath;
        setName("TextureLoadTask, " + assetPath);
    }

    /**
     * The texture after a successful load, else null.
     */
    public Texture getTexture() {
        return myTexture;
    }

    public Exception getError() {
        return myError;
    }

    @Override
    public void start() {
        // The task manager is told only when a renderer was given and the task is still running
        // after super.start().
        super.start();
        if (isRunning() && myRenderer != null) {
            myRenderer.getTaskManager().taskStarted(this);
        }
    }

    @Override
    protected void doStart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try {
                    // BitmapSystem is initialised here from the Dispatcher's context when it has
                    // not been set up yet.
                    BitmapSystem bitmaps = BitmapSystem.get();
                    if (bitmaps == null) {
                        bitmaps = BitmapSystem.init(Dispatcher.getInstance().getContext());
                    }
                    bitmap = bitmaps.loadAsset(myPath);
                    // A null decode result becomes an IOException, so it goes through the same
                    // errorFinish path as a thrown exception.
                    if (bitmap == null) {
                        error = new IOException("Texture can not be decoded: " + myPath);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Exception loadError = error;
                myThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel during decoding leaves the task not running; the bitmap is then
                        // recycled and neither done nor errorFinish is called.
                        if (!isRunning()) {
                            if (result != null) result.recycle();
                            return;
                        }
                        if (loadError != null) {
                            errorFinish(loadError);
                            return;
                        }
                        myTexture = new Texture(result);
                        myTexture.name = myPath;
                        done();
                    }
                });
            }
        }, "TextureLoadTask " + myPath).start();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        if (isCancelled() && myTexture != null) {
            myTexture.dispose();
            myTexture = null;
        }
    }
}

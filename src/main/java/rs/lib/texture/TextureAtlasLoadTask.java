/*
 * Loads a TextureAtlas, either inside doStart or on a worker thread that posts back to
 * myThreadController. load() prefers the dpi variant and falls back to the plain files.
 * createAtlas decodes the sheet and parses the region list. doFinish disposes the atlas on error
 * or cancel, then hands the final atlas, possibly null, to every listener queued through
 * requestAtlas.
 */
package rs.lib.texture;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;

import rs.lib.Dispatcher;
import rs.lib.bitmap.BitmapSystem;
import rs.lib.display.Texture;
import rs.lib.gl.GlRenderer;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

/**
 * Loads the atlas of the given name from the assets: the sheet atlas/NAME.png and the region
 * list atlas/NAME.txt (see TextureAtlas). With a dpiId set, atlas/NAME_DPIID.* is taken when it
 * exists. loadMode 0 loads inside start(); 1 loads on a worker thread and finishes on the
 * task's thread.
 */
public class TextureAtlasLoadTask extends Task2 {

    public interface ReadyListener {
        /**
         * Gets null when the atlas could not be loaded.
         */
        void onReady(TextureAtlas atlas);
    }

    public int dpiId = -1;
    /**
     * Any value other than 0 takes the worker-thread path.
     */
    public int loadMode = 0;

    private final GlRenderer myRenderer;
    private final String myAtlasName;
    private TextureAtlas myAtlas;
    private ArrayList<ReadyListener> myReadyListeners = new ArrayList<ReadyListener>();

    public TextureAtlasLoadTask(GlRenderer renderer, String name) {
        myRenderer = renderer;
        myAtlasName = name;
        setName("TextureAtlasLoadTask, " + name);
    }

    /**
     * The atlas once the task has finished with success, else null.
     */
    public TextureAtlas getAtlas() {
        return myAtlas;
    }

    /**
     * Calls back with the atlas when the task finishes, or at once if it already has.
     */
    public void requestAtlas(ReadyListener listener) {
        // A listener that asks after the finish is called at once, and gets null when the task
        // failed or was cancelled.
        if (isFinished()) {
            listener.onReady(myAtlas);
            return;
        }
        myReadyListeners.add(listener);
    }

    @Override
    public void start() {
        super.start();
        if (isRunning() && myRenderer != null) {
            myRenderer.getTaskManager().taskStarted(this);
        }
    }

    @Override
    protected void doStart() {
        // In mode 0, done() or errorFinish() is called from inside doStart, before start() returns
        // to its caller.
        if (loadMode == 0) {
            try {
                myAtlas = load();
            } catch (Exception e) {
                errorFinish(e);
                return;
            }
            done();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                TextureAtlas atlas = null;
                Exception error = null;
                try {
                    atlas = load();
                } catch (Exception e) {
                    error = e;
                }
                final TextureAtlas result = atlas;
                final Exception loadError = error;
                myThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel during the load leaves the task not running; the loaded atlas
                        // and its sheet are disposed here and no finish is called.
                        if (!isRunning()) {
                            if (result != null) {
                                result.dispose();
                            }
                            return;
                        }
                        if (loadError != null) {
                            errorFinish(loadError);
                            return;
                        }
                        myAtlas = result;
                        done();
                    }
                });
            }
        }, "TextureAtlasLoadTask " + myAtlasName).start();
    }

    private TextureAtlas load() throws IOException {
        BitmapSystem bitmaps = BitmapSystem.get();
        if (bitmaps == null) {
            bitmaps = BitmapSystem.init(Dispatcher.getInstance().getContext());
        }
        String base = "atlas/" + myAtlasName;
        // The catch covers both the variant's region list and its sheet, so a missing or
        // undecodable variant falls back to the plain atlas. A malformed region list throws
        // IllegalArgumentException, which is not caught here and fails the load.
        if (dpiId != -1) {
            try {
                String data = bitmaps.loadText(base + "_" + dpiId + ".txt");
                return createAtlas(bitmaps, base + "_" + dpiId + ".png", data, dpiId);
            } catch (IOException e) {
                // no variant for this dpi, the plain atlas is taken
            }
        }
        String data = bitmaps.loadText(base + ".txt");
        return createAtlas(bitmaps, base + ".png", data, -1);
    }

    private TextureAtlas createAtlas(BitmapSystem bitmaps, String sheetPath, String data, int sheetDpiId) throws IOException {
        Bitmap bitmap = bitmaps.loadAsset(sheetPath);
        if (bitmap == null) {
            throw new IOException("Atlas sheet can not be decoded: " + sheetPath);
        }
        Texture sheet = new Texture(bitmap);
        sheet.name = myAtlasName;
        // The sheet records the dpi it was loaded for, or -1 for the plain atlas.
        sheet.dpiId = sheetDpiId;
        TextureAtlas atlas = new TextureAtlas(sheet, data);
        atlas.name = myAtlasName;
        return atlas;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        if (myError != null || isCancelled()) {
            if (myAtlas != null) {
                myAtlas.dispose();
                myAtlas = null;
            }
        }
        // The list is swapped before the callbacks, so a listener added during onReady goes into
        // the fresh list instead of the one being iterated.
        ArrayList<ReadyListener> listeners = myReadyListeners;
        myReadyListeners = new ArrayList<ReadyListener>();
        for (ReadyListener listener : listeners) {
            listener.onReady(myAtlas);
        }
    }
}

package rs.lib.gl;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.Log2;
import rs.lib.display.DisplayList;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.Quad;
import rs.lib.display.Texture;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.pixi.GlContext;
import rs.lib.sound.SoundManager;
import rs.lib.task.Task2;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.thread.ThreadController;
import rs.lib.ui.UiManager;

/**
 * The renderer of one GL surface and the owner of its stage (the DisplayList). A frame runs the
 * nextFrameQueue, dispatches the ThreadController's ticker, validates the stage and walks the
 * visible tree, handing each image and quad to the backend. Runs on the GL thread, which it binds
 * to its ThreadController when the surface is created.
 */
public class GlRenderer implements GLSurfaceView.Renderer {
    private static final List<GlRenderer> ourInstances = new CopyOnWriteArrayList<GlRenderer>();

    /**
     * The stage; root and displayList are the same object.
     */
    public final DisplayList root;
    public final DisplayList displayList;
    /**
     * Dispatched on the GL thread each time the surface gets a new GL context; events is the same
     * notifier.
     */
    public final ChangeNotifier onContextCreated = new ChangeNotifier();
    public final ChangeNotifier events = onContextCreated;
    /**
     * Runnables run at the start of the next frame, on the GL thread, then dropped.
     */
    public final List<Runnable> nextFrameQueue = new CopyOnWriteArrayList<Runnable>();
    /**
     * Logs the draw count of each frame.
     */
    public boolean trace = false;
    /**
     * Receives the draw walk.
     */
    public RenderBackend backend = new GlBackend();

    private final ThreadController myThreadController;
    private final String myName;
    private final TaskManager myTaskManager = new TaskManager();
    private GlContext myGlContext;
    private SoundManager mySoundManager;
    private long myFrameIntervalMs = 0;
    private long myLastFrameMs = 0;
    private int myDrawCount = 0;
    private boolean myIsDisposed = false;
    private TextField myFpsText;
    private int myFpsFrames;
    private long myFpsStartMs;

    public GlRenderer(ThreadController threadController, String name) {
        myThreadController = threadController;
        myName = name;
        root = new DisplayList(threadController);
        root.name = name;
        displayList = root;
        threadController.setRenderer(this);
        ourInstances.add(this);
    }

    /**
     * The renderer whose GL thread is the current thread, or null.
     */
    public static GlRenderer getInstance() {
        Thread thread = Thread.currentThread();
        for (GlRenderer r : ourInstances) {
            if (r.myThreadController.getThread() == thread) return r;
        }
        return null;
    }

    public DisplayList getStage() {
        return root;
    }

    public UiManager getUiManager() {
        return root.getUiManager();
    }

    public ThreadController getThreadController() {
        return myThreadController;
    }

    /**
     * The current GL context, null before the surface is created.
     */
    public GlContext getGlContext() {
        return myGlContext;
    }

    public GlContext getRenderContext() {
        return myGlContext;
    }

    public TaskManager getTaskManager() {
        return myTaskManager;
    }

    /**
     * A new empty texture of this renderer, to be filled by a load task.
     */
    public Texture getTexture() {
        return new Texture();
    }

    public void setSoundManager(SoundManager value) {
        mySoundManager = value;
    }

    public SoundManager getSoundManager() {
        return mySoundManager;
    }

    /**
     * Caps the frame rate of a continuously rendering surface; 0 for no cap.
     */
    public void setFps(int fps) {
        myFrameIntervalMs = fps <= 0 ? 0 : 1000 / fps;
    }

    /**
     * Asks the surface for a frame.
     */
    public void requestRender() {
        myThreadController.update();
    }

    /**
     * The number of images and quads handed to the backend in the last frame.
     */
    public int getDrawCount() {
        return myDrawCount;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        myThreadController.bindThread();
        myGlContext = new GlContext(this);
        backend.onContextCreated();
        onContextCreated.dispatch(new Event("contextCreated"));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        root.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (myIsDisposed) return;
        throttle();
        if (!nextFrameQueue.isEmpty()) {
            ArrayList<Runnable> queue = new ArrayList<Runnable>(nextFrameQueue);
            nextFrameQueue.removeAll(queue);
            for (Runnable r : queue) {
                r.run();
            }
        }
        myThreadController.getTicker().dispatch(null);
        updateFpsCounter();
        root.validate();

        myDrawCount = 0;
        backend.beginFrame((int) root.getWidth(), (int) root.getHeight(), root.getBackgroundColor());
        float[] identity = {1, 0, 0, 1, 0, 0};
        drawChildren(root, identity, root.getAlpha());
        backend.endFrame();
        if (trace) {
            Log2.log("GlRenderer " + myName + ", frame, draws=" + myDrawCount);
        }
    }

    private void throttle() {
        if (myFrameIntervalMs == 0) return;
        long now = System.currentTimeMillis();
        long wait = myLastFrameMs + myFrameIntervalMs - now;
        if (wait > 0 && wait <= myFrameIntervalMs) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        myLastFrameMs = System.currentTimeMillis();
    }

    /**
     * While Log2.fpsCounter is on, the stage shows over all else the frames of the last second,
     * counted anew once a second.
     */
    private void updateFpsCounter() {
        if (!Log2.fpsCounter) {
            if (myFpsText != null) {
                myFpsText.dispose();
                myFpsText = null;
            }
            return;
        }
        long now = System.currentTimeMillis();
        if (myFpsText == null) {
            myFpsText = new TextField(new FontStyle("sans-serif", 30 * root.getUiManager().dpiScale));
            myFpsText.name = "fps";
            myFpsFrames = 0;
            myFpsStartMs = now;
        }
        if (root.children.indexOf(myFpsText) != root.children.size() - 1) {
            root.addChild(myFpsText);
        }
        myFpsFrames++;
        if (now - myFpsStartMs >= 1000) {
            myFpsText.setText(Math.round(myFpsFrames * 1000f / (now - myFpsStartMs)) + " fps");
            myFpsFrames = 0;
            myFpsStartMs = now;
        }
    }

    private void drawChildren(DisplayObjectContainer container, float[] matrix, float alpha) {
        List<DisplayObject> children = container.children;
        for (int i = 0; i < children.size(); i++) {
            draw(children.get(i), matrix, alpha);
        }
    }

    private void draw(DisplayObject dob, float[] parentMatrix, float parentAlpha) {
        if (!dob.isVisible()) return;
        float alpha = parentAlpha * dob.getAlpha();
        if (alpha <= 0) return;
        float[] local = dob.getLocalMatrix(new float[6]);
        float[] p = parentMatrix;
        float[] m = {
                p[0] * local[0] + p[2] * local[1],
                p[1] * local[0] + p[3] * local[1],
                p[0] * local[2] + p[2] * local[3],
                p[1] * local[2] + p[3] * local[3],
                p[0] * local[4] + p[2] * local[5] + p[4],
                p[1] * local[4] + p[3] * local[5] + p[5]};
        if (dob instanceof Image) {
            Image image = (Image) dob;
            if (image.getTexture() != null) {
                backend.drawImage(image, m, alpha);
                myDrawCount++;
            }
        } else if (dob instanceof Quad) {
            backend.drawQuad((Quad) dob, m, alpha);
            myDrawCount++;
        }
        if (dob instanceof DisplayObjectContainer) {
            drawChildren((DisplayObjectContainer) dob, m, alpha);
        }
    }

    public void dispose() {
        if (myIsDisposed) return;
        myIsDisposed = true;
        ourInstances.remove(this);
        nextFrameQueue.clear();
        root.dispose();
        myThreadController.setRenderer(null);
    }

    /**
     * Reports the tasks that load for this renderer (atlases, textures) as they start, e.g. to a
     * wait screen.
     */
    public static class TaskManager {
        public final ChangeNotifier onStartSignal = new ChangeNotifier();
        private Task2 myCurrentTask;

        /**
         * The task whose start was reported last.
         */
        public Task2 getCurrentTask() {
            return myCurrentTask;
        }

        public void taskStarted(Task2 task) {
            myCurrentTask = task;
            onStartSignal.dispatch(new Event("start"));
        }
    }
}

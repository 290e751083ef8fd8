// Stand-in for the GPU/EGL host: under Robolectric a GLSurfaceView cannot start its EGL thread, so
// this shadow runs the renderer's onSurfaceCreated/onSurfaceChanged/onDrawFrame callbacks on a
// thread of its own, with no GL context (GL10 and EGLConfig are null). As on a device, where the
// surface comes only after the view is laid out in its window, the surface is created once the
// thread that set the renderer has finished its current work (is waiting or sleeping).
package rs.lib.gl.host;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    private static final long CONTINUOUS_FRAME_MS = 16;
    private static final long OWNER_WAIT_MS = 10000;
    private static final long EXIT_WAIT_MS = 5000;

    @RealObject
    private GLSurfaceView myView;

    private final Object myLock = new Object();
    private final ArrayList<Runnable> myEvents = new ArrayList<Runnable>();
    private GLSurfaceView.Renderer myRenderer;
    private Thread myThread;
    private int myRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean myIsRenderRequested = true;
    private boolean myIsPaused = false;
    private boolean myIsExit = false;
    private DisplayMetrics myDisplayMetrics;
    private Thread myOwner;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (myThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        myRenderer = renderer;
        myOwner = Thread.currentThread();
        // A view that was never laid out gets the display size.
        myDisplayMetrics = myView.getResources().getDisplayMetrics();
        myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "GLThread (stand-in)");
        myThread.setDaemon(true);
        myThread.start();
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setDebugFlags(int flags) {
    }

    @Implementation
    protected void setRenderMode(int mode) {
        synchronized (myLock) {
            myRenderMode = mode;
            myLock.notifyAll();
        }
    }

    @Implementation
    protected int getRenderMode() {
        synchronized (myLock) {
            return myRenderMode;
        }
    }

    @Implementation
    protected void requestRender() {
        synchronized (myLock) {
            myIsRenderRequested = true;
            myLock.notifyAll();
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        synchronized (myLock) {
            myEvents.add(r);
            myLock.notifyAll();
        }
    }

    @Implementation
    protected void onPause() {
        synchronized (myLock) {
            myIsPaused = true;
        }
    }

    @Implementation
    protected void onResume() {
        synchronized (myLock) {
            myIsPaused = false;
            myIsRenderRequested = true;
            myLock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        requestRender();
    }

    /**
     * As on a device, the thread is asked to exit and waited for, so no frame is drawn after the
     * view has left its window (a bounded wait here, where a device would wait on).
     */
    @Implementation
    protected void onDetachedFromWindow() {
        synchronized (myLock) {
            myIsExit = true;
            myLock.notifyAll();
        }
        if (myThread != null && myThread != Thread.currentThread()) {
            try {
                myThread.join(EXIT_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        long end = System.currentTimeMillis() + OWNER_WAIT_MS;
        while (isBusy(myOwner) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
        synchronized (myLock) {
            if (myIsExit) {
                return;
            }
        }
        myRenderer.onSurfaceCreated(null, null);
        int width = -1;
        int height = -1;
        while (true) {
            ArrayList<Runnable> events;
            boolean draw;
            synchronized (myLock) {
                while (!myIsExit && myEvents.isEmpty()
                        && (myIsPaused || !myIsRenderRequested && myRenderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                    try {
                        myLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (myIsExit) {
                    return;
                }
                events = new ArrayList<Runnable>(myEvents);
                myEvents.clear();
                draw = !myIsPaused && (myIsRenderRequested || myRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                myIsRenderRequested = false;
            }
            for (Runnable r : events) {
                r.run();
            }
            if (!draw) {
                continue;
            }
            int w = myView.getWidth();
            int h = myView.getHeight();
            if (w <= 0 || h <= 0) {
                w = myDisplayMetrics.widthPixels;
                h = myDisplayMetrics.heightPixels;
            }
            if (w != width || h != height) {
                width = w;
                height = h;
                myRenderer.onSurfaceChanged(null, w, h);
            }
            myRenderer.onDrawFrame(null);
            if (myRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                try {
                    Thread.sleep(CONTINUOUS_FRAME_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static boolean isBusy(Thread thread) {
        Thread.State state = thread.getState();
        return state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED;
    }
}

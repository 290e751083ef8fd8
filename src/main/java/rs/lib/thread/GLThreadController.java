package rs.lib.thread;

import android.opengl.GLSurfaceView;

/**
 * The ThreadController of a GLSurfaceView: posts go through the view's queueEvent.
 */
public class GLThreadController extends ThreadController
{
    public GLThreadController(final GLSurfaceView view)
    {
        super(new GlQueue()
        {
            @Override
            public void queueEvent(Runnable r)
            {
                view.queueEvent(r);
            }

            @Override
            public void requestRender()
            {
                view.requestRender();
            }
        });
    }
}

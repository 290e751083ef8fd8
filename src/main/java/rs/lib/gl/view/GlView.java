package rs.lib.gl.view;

/**
 * A surface that GL frames are drawn on: a GLSurfaceView or a wallpaper engine. Runnables given
 * to queueEvent run on its GL thread before the next frame.
 */
public interface GlView {

    void queueEvent(Runnable r);

    void requestRender();
}

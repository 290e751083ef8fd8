package rs.lib.texture;

import rs.lib.display.Texture;
import rs.lib.gl.GlRenderer;
import rs.lib.task.Task2;

/**
 * Fills a texture with pixels; subclasses load them in doStart() and hand them to myBaseTexture
 * in doFinish(). The start is reported to the task manager of the current thread's renderer.
 */
public abstract class BaseTextureLoadTask extends Task2 {

    /**
     * Makes a new load task for a texture, so the texture can be loaded again (e.g. after its GL
     * context was lost).
     */
    public static abstract class Builder {
        public abstract BaseTextureLoadTask create();
    }

    protected Texture myBaseTexture;

    protected BaseTextureLoadTask(Texture texture) {
        myBaseTexture = texture;
    }

    public Texture getTexture() {
        return myBaseTexture;
    }

    @Override
    public void start() {
        super.start();
        GlRenderer renderer = GlRenderer.getInstance();
        if (isRunning() && renderer != null) {
            renderer.getTaskManager().taskStarted(this);
        }
    }
}

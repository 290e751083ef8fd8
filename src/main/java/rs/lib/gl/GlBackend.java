package rs.lib.gl;

import android.opengl.GLES20;

import rs.lib.display.Image;
import rs.lib.display.Quad;

/**
 * The backend of a real GL surface: sets the viewport and clears it with the stage background.
 * Shading the images and quads is the device's GL pipeline, which this build does not carry.
 */
public class GlBackend implements RenderBackend {

    @Override
    public void onContextCreated() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void beginFrame(int width, int height, int backgroundColor) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(((backgroundColor >> 16) & 0xff) / 255f,
                ((backgroundColor >> 8) & 0xff) / 255f, (backgroundColor & 0xff) / 255f, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void drawImage(Image image, float[] matrix, float alpha) {
    }

    @Override
    public void drawQuad(Quad quad, float[] matrix, float alpha) {
    }

    @Override
    public void endFrame() {
    }
}

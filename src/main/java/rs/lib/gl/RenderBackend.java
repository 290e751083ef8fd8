package rs.lib.gl;

import rs.lib.display.Image;
import rs.lib.display.Quad;

/**
 * Receives one frame of the draw walk, on the GL thread. Matrices are {a, b, c, d, tx, ty} from
 * the object's local pixels to surface pixels (see DisplayObject.getLocalMatrix); alpha is the
 * object's alpha multiplied along its parents.
 */
public interface RenderBackend {

    void onContextCreated();

    void beginFrame(int width, int height, int backgroundColor);

    void drawImage(Image image, float[] matrix, float alpha);

    void drawQuad(Quad quad, float[] matrix, float alpha);

    void endFrame();
}

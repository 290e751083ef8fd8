package rs.lib.bitmap;

import java.nio.ByteBuffer;

/**
 * Raw RGBA pixels (4 bytes per pixel, rows top to bottom), ready to hand to a texture.
 */
public class PixelBuffer {
    public final int width;
    public final int height;
    public final ByteBuffer buffer;

    public PixelBuffer(int width, int height, ByteBuffer buffer) {
        this.width = width;
        this.height = height;
        this.buffer = buffer;
    }
}

package rs.lib.gl;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import rs.lib.bitmap.PixelBuffer;

public class TextureUtil {

    /**
     * Copies the bitmap's pixels into a new buffer; the bitmap may be recycled afterwards.
     */
    public static PixelBuffer createPixelBuffer(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return new PixelBuffer(w, h, buffer);
    }
}

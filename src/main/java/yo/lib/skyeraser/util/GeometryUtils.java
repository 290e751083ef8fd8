package yo.lib.skyeraser.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class GeometryUtils {

    /**
     * Cuts rect down to the part that lies inside frame; empty when they do not overlap.
     */
    public static void alignToFrame(RectF rect, RectF frame) {
        if (!rect.intersect(frame)) rect.setEmpty();
    }

    /**
     * Sets matrix to scale a width x height bitmap to the width of dst and to put its bottom edge
     * on the bottom of dst, horizontally inside dst: the landscape's ground stays in the frame.
     */
    public static void fitMatrix(int width, int height, Rect dst, Matrix matrix) {
        float scale = dst.width() / (float) width;
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(dst.left, dst.bottom - height * scale);
    }
}

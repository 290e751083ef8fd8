package yo.lib.skyeraser.utils;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class MatrixUtils {

    /**
     * Sets matrix to map a width x height bitmap onto rect, stretching each axis to fill it.
     */
    public static void fitToRect(int width, int height, Rect rect, Matrix matrix) {
        matrix.setRectToRect(new RectF(0, 0, width, height), new RectF(rect), Matrix.ScaleToFit.FILL);
    }
}

package rs.lib.display;

/**
 * A colour transform as a 4x5 matrix, row major like android.graphics.ColorMatrix: the rows give
 * R', G', B', A' from (R, G, B, A, 1), channels in 0..255.
 */
public class ColorTransform {
    public float[] values = identity(new float[20]);

    public ColorTransform() {
    }

    public static float[] identity(float[] out) {
        for (int i = 0; i < 20; i++) {
            out[i] = 0;
        }
        out[0] = 1;
        out[6] = 1;
        out[12] = 1;
        out[18] = 1;
        return out;
    }
}

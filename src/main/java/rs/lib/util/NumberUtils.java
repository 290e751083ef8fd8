package rs.lib.util;

public class NumberUtils {

    /** The fractional part of v, with the sign of v. */
    public static float fraction(float v) {
        return v - (int) v;
    }

    /**
     * Maps v linearly from [a, b] to [c, d], clamped to [c, d]. a may be greater than b, and c
     * greater than d.
     */
    public static float map(float v, float a, float b, float c, float d) {
        if (a == b) {
            return v < a ? c : d;
        }
        float t = (v - a) / (b - a);
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        return c + t * (d - c);
    }

    public static float mapRange(float v, float a, float b, float c, float d) {
        return map(v, a, b, c, d);
    }
}

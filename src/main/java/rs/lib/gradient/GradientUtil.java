package rs.lib.gradient;

import java.util.ArrayList;

import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtil;

/**
 * Reads colours off gradients (stops in ascending ratio).
 */
public class GradientUtil {

    /**
     * The colour at ratio, split into out's RGB colour and alpha (top byte / 255). Outside the
     * stops the end colours hold. Returns out, or null for an empty gradient.
     */
    public static AlphaColor interpolate(ArrayList<GradientPoint> gradient, float ratio, AlphaColor out) {
        if (gradient == null || gradient.isEmpty()) return null;
        int c = colorAt(gradient, ratio);
        out.color = c & 0xFFFFFF;
        out.alpha = (c >>> 24) / 255f;
        return out;
    }

    static int colorAt(ArrayList<GradientPoint> gradient, float ratio) {
        GradientPoint a = gradient.get(0);
        if (ratio <= a.ratio) return a.color;
        int n = gradient.size();
        for (int i = 1; i < n; i++) {
            GradientPoint b = gradient.get(i);
            if (ratio <= b.ratio) {
                return ColorUtil.mix(a.color, b.color, (ratio - a.ratio) / (b.ratio - a.ratio));
            }
            a = b;
        }
        return a.color;
    }
}

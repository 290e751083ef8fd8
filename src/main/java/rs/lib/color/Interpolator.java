package rs.lib.color;

import rs.lib.InterpolationPoint;

/**
 * Colours keyed by ascending x; get() mixes the two keys around x and holds the end colours
 * outside the keys.
 */
public class Interpolator {
    private InterpolationPoint<Integer>[] myPoints;

    public Interpolator(InterpolationPoint<Integer>[] points) {
        myPoints = points;
    }

    public int get(float x) {
        InterpolationPoint<Integer>[] p = myPoints;
        if (x <= p[0].x) return p[0].value;
        int last = p.length - 1;
        if (x >= p[last].x) return p[last].value;
        int i = 1;
        while (p[i].x < x) i++;
        InterpolationPoint<Integer> a = p[i - 1];
        InterpolationPoint<Integer> b = p[i];
        return ColorUtil.mix(a.value, b.value, (x - a.x) / (b.x - a.x));
    }
}

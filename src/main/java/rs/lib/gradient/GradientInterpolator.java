package rs.lib.gradient;

import java.util.ArrayList;
import java.util.TreeSet;

import rs.lib.InterpolationPoint;
import rs.lib.color.ColorUtil;

/**
 * Gradients keyed by ascending x. Keys may hold different stops, so a gradient between two keys
 * is sampled at the union of their ratios (ascending, so the 0xFF stop stays last).
 */
public class GradientInterpolator {
    private InterpolationPoint<ArrayList<GradientPoint>>[] myPoints;

    public GradientInterpolator(InterpolationPoint<ArrayList<GradientPoint>>[] points) {
        myPoints = points;
    }

    /**
     * A new gradient for x; outside the keys the end gradients hold.
     */
    public ArrayList<GradientPoint> getCopy(float x) {
        InterpolationPoint<ArrayList<GradientPoint>>[] p = myPoints;
        int last = p.length - 1;
        if (x <= p[0].x) return mix(p[0].value, p[0].value, 0);
        if (x >= p[last].x) return mix(p[last].value, p[last].value, 0);
        int i = 1;
        while (p[i].x < x) i++;
        return mix(p[i - 1].value, p[i].value, (x - p[i - 1].x) / (p[i].x - p[i - 1].x));
    }

    private static ArrayList<GradientPoint> mix(ArrayList<GradientPoint> a, ArrayList<GradientPoint> b, float ratio) {
        TreeSet<Float> ratios = new TreeSet<Float>();
        for (GradientPoint gp : a) ratios.add(gp.ratio);
        for (GradientPoint gp : b) ratios.add(gp.ratio);
        ArrayList<GradientPoint> result = new ArrayList<GradientPoint>();
        for (float r : ratios) {
            int color = ColorUtil.mix(GradientUtil.colorAt(a, r), GradientUtil.colorAt(b, r), ratio);
            result.add(new GradientPoint(color, r));
        }
        return result;
    }

    public ArrayList<Float> getXVector() {
        ArrayList<Float> result = new ArrayList<Float>();
        for (InterpolationPoint<ArrayList<GradientPoint>> point : myPoints) result.add(point.x);
        return result;
    }

    /**
     * The key gradients themselves, not copies.
     */
    public ArrayList<Object> getYVector() {
        ArrayList<Object> result = new ArrayList<Object>();
        for (InterpolationPoint<ArrayList<GradientPoint>> point : myPoints) result.add(point.value);
        return result;
    }
}

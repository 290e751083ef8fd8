package rs.lib.gradient;

/**
 * A colour stop of a vertical gradient. ratio runs 0..255 (0 the top); color is 0xAARRGGBB, and
 * its top byte is the alpha that GradientUtil.interpolate reports.
 */
public class GradientPoint {
    public int color;
    public float ratio;

    public GradientPoint(int color, float ratio) {
        this.color = color;
        this.ratio = ratio;
    }
}

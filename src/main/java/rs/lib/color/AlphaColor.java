package rs.lib.color;

/**
 * An RGB colour (0xRRGGBB) with a separate alpha in 0..1.
 */
public class AlphaColor {
    public int color;
    public float alpha;
}

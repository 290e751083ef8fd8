package rs.lib.ui;

/**
 * A drop shadow under text: colour (0xRRGGBB), alpha (0..1) and an offset in pixels.
 */
public class TextShadow {
    public int color;
    public float alpha;
    public float offsetX = 1;
    public float offsetY = 1;

    public TextShadow(int color, float alpha) {
        this.color = color;
        this.alpha = alpha;
    }
}

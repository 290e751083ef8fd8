package rs.lib.color;

/**
 * Colour arithmetic on packed ints (0xAARRGGBB; plain 0xRRGGBB colours keep a zero top byte).
 */
public class ColorUtil {

    /**
     * Mixes every channel, alpha included, from c1 (ratio 0) to c2 (ratio 1).
     */
    public static int mix(int c1, int c2, float ratio) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (c1 >>> shift) & 0xFF;
            int b = (c2 >>> shift) & 0xFF;
            int v = Math.round(a + (b - a) * ratio);
            v = v < 0 ? 0 : (v > 0xFF ? 0xFF : v);
            result |= v << shift;
        }
        return result;
    }

    /**
     * Multiplies the RGB channels (as 0..1 values); the alpha byte of c1 is kept.
     */
    public static int multiply(int c1, int c2) {
        int result = c1 & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = (c1 >>> shift) & 0xFF;
            int b = (c2 >>> shift) & 0xFF;
            result |= Math.round(a * b / 255f) << shift;
        }
        return result;
    }

    /**
     * Fills out with the hue, saturation and brightness of the RGB part of color.
     */
    public static void toHsb(int color, ColorHolder out) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        out.brightness = max / 255f;
        out.saturation = max == 0 ? 0 : delta / max;
        float hue = 0;
        if (delta != 0) {
            if (max == r) hue = (g - b) / delta;
            else if (max == g) hue = 2 + (b - r) / delta;
            else hue = 4 + (r - g) / delta;
            hue /= 6;
            if (hue < 0) hue += 1;
        }
        out.hue = hue;
    }

    /**
     * The 0xRRGGBB colour of h; saturation and brightness are clamped to 0..1.
     */
    public static int fromHsb(ColorHolder h) {
        float s = Math.max(0, Math.min(1, h.saturation));
        float v = Math.max(0, Math.min(1, h.brightness));
        float hue = (h.hue - (float)Math.floor(h.hue)) * 6;
        int sector = (int)Math.floor(hue);
        float f = hue - sector;
        float p = v * (1 - s);
        float q = v * (1 - s * f);
        float t = v * (1 - s * (1 - f));
        float r, g, b;
        switch (sector) {
            case 0: r = v; g = t; b = p; break;
            case 1: r = q; g = v; b = p; break;
            case 2: r = p; g = v; b = t; break;
            case 3: r = p; g = q; b = v; break;
            case 4: r = t; g = p; b = v; break;
            default: r = v; g = p; b = q; break;
        }
        return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }

    /**
     * Sets a 4x5 colour transform (see rs.lib.display.ColorTransform) that moves the RGB channels
     * towards color by amount (0 keeps them, 1 replaces them); alpha is kept.
     */
    public static void tint(float[] transform, int color, float amount) {
        for (int i = 0; i < 20; i++) {
            transform[i] = 0;
        }
        float keep = 1 - amount;
        transform[0] = keep;
        transform[4] = ((color >> 16) & 0xFF) * amount;
        transform[6] = keep;
        transform[9] = ((color >> 8) & 0xFF) * amount;
        transform[12] = keep;
        transform[14] = (color & 0xFF) * amount;
        transform[18] = 1;
    }
}

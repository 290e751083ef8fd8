package rs.lib.color;

/**
 * A colour as hue, saturation and brightness, each 0..1, filled by ColorUtil.toHsb.
 */
public class ColorHolder {
    float hue;
    float saturation;
    float brightness;

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float value) {
        saturation = value;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float value) {
        brightness = value;
    }
}

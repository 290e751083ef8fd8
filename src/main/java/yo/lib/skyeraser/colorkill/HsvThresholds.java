/*
 * Derives HSV acceptance ranges around a picked colour. setColor converts the pixel to HSV and
 * stores min and max arrays, which getMinHsv and getMaxHsv return until the next setColor; both
 * are null before the first call.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Color;

import java.util.Arrays;

import rs.lib.Log2;

public class HsvThresholds {
    private float[] minHsv;
    private float[] maxHsv;

    private final float scale;
    private float minSizeFactor;
    private float midThreshold;
    private float lowThreshold;

    private final float lowSatThreshold = 0.07f;
    private final float highSatThreshold = 0.2f;
    private final float satCap = 0.85f;

    private final float valueMax = 1.0f;
    private final float valueMin = 0.0f;

    private final float satMax = 1.0f;
    private final float satMin = 0.0f;

    private final float hueMax = 360.0f;
    private final float hueMin = 0.0f;
    private final float hueSlack = 10.0f;


    public HsvThresholds(int tolerance) {
        scale = (float)tolerance/100.0f;
        minSizeFactor = 50;
        midThreshold = 0.5f*scale;
        lowThreshold = 0.2f;
    }

    public void setColor(int pixel) {
        // compute thresholds for given value
        computeThresholds(pixel);
    }

    /**
     * Below saturation 0.2, hue spans ±40 and saturation ±0.05. For example, h=200, s=0.1 and
     * v=0.5 give min [160, 0.05, 0.35] and max [240, 0.15, 0.65].
     */
    private void computeThresholds(int pixel) {
        /* Get HSV values */
        float[] hsv = new float[3];
        Color.colorToHSV(pixel, hsv);
        float h = hsv[0];
        float s = hsv[1];
        float v = hsv[2];

        float huediff = 20;
        float v_delta = 0.15f;
        float sat_delta = highSatThreshold;

        // NaN marks a bound that no saturation case has set, so the delta fallback below fills it.
        float myMinSat = Float.NaN;
        float myMaxSat = Float.NaN;

        Log2.debug("pixel h=" + h + ", s=" + s + ", v=" + v);

        // the less saturated the pixel, the wider the hue range
        if (s < 0.3) {
            huediff = 20;
        }

        if (s < 0.2) {
            huediff = 40;
            sat_delta = 0.05f;
        }

        // Near-grey pixels accept any hue, since h±360 clamps to 0..360, and any saturation from 0
        // up to s+0.06.
        if (s < 0.06) {
            huediff = 360;
            sat_delta = 0.06f;
            myMinSat = 0;
        }

        if (Float.isNaN(myMinSat)) {
            myMinSat = s - sat_delta;
        }

        if (Float.isNaN(myMaxSat)) {
            myMaxSat = s + sat_delta;
        }

        /* Set values */
        minHsv = new float[3];
        minHsv[0] = Math.max(hueMin, h - huediff);
        minHsv[1] = Math.max(satMin, myMinSat);
        minHsv[2] = Math.max(valueMin, v - v_delta);

        maxHsv = new float[3];
        maxHsv[0] = Math.min(hueMax, h + huediff);
        maxHsv[1] = Math.min(satMax, myMaxSat);
        maxHsv[2] = Math.min(valueMax, v + v_delta);

        Log2.debug("myMinHsv=" + Arrays.toString(minHsv));
        Log2.debug("myMaxHsv=" + Arrays.toString(maxHsv));
    }

    public float[] getMinHsv() {
        return minHsv;
    }

    public float[] getMaxHsv() {
        return maxHsv;
    }
}

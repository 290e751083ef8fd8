/*
 * Static colour-matching helpers: a per-channel tolerance test used by BrushEraser, a top-row
 * average colour and a breadth-first flood fill. The fill reads the HSV ranges last passed to
 * setThresholds, which ColorKiller.setPickedColor supplies. Its visited array and queue are static
 * fields shared by every call and replaced at the start of each fill.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.util.LinkedList;
import java.util.Queue;

public class FloodFiller {
    private static int[] channels = new int[4];
    private static int[] channelsTemp = new int[4];

    private static boolean[] visited;

    private static Queue<Integer> queue;

    /**
     * Largest per-channel difference that matchesWithin accepts; it also sets the width of the
     * default thresholds.
     */
    private static int tolerance = 15;

    /**
     * Its ranges stay null until setColor is called on it, so floodFill needs setThresholds with a
     * coloured instance first.
     */
    private static HsvThresholds thresholds = new HsvThresholds(tolerance);

    public static void splitChannels(int color, int[] channels) {
        channels[0] = color & 0xFF; // Blue
        channels[1] = color >> 8 & 0xFF; // Green
        channels[2] = color >> 16 & 0xFF; // Red
        channels[3] = color >> 24 & 0xFF; // Alpha
    }

    /**
     * Returns 255 when the largest channel difference is within tolerance and 0 otherwise, with
     * alpha counted as a channel. For example, red 100 against 112 differs by 12, which is under
     * 15, so it matches.
     */
    public static int matchesWithin(int[] x, int[] y) {
        int maxd = 0;
        for (int i = 0; i < x.length; i++) {
            int d = Math.abs(x[i] - y[i]);
            if (d > maxd) {
                maxd = d;
            }
        }
        return (maxd <= tolerance ? 255 : 0);
    }

    /**
     * Averages only the top row of the bitmap, using integer division; a bitmap without alpha
     * gives an opaque result.
     */
    public static int averageColor(Bitmap bmp) {
        boolean alpha = bmp.hasAlpha();
        int[] pixels = new int[bmp.getWidth()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), 1);

        int bucket = 0;
        int red = 0, green = 0, blue = 0, c = 0, a = 0;
        while (bucket < pixels.length) {
            c += 1;
            red += pixels[bucket] >> 16 & 0xFF;
            green += pixels[bucket] >> 8 & 0xFF;
            blue += pixels[bucket] & 0xFF;
            if (alpha) {
                a += pixels[bucket] >>> 24;
            }
            bucket += 1;
        }

        return Color.argb(alpha ? (a / c) : 255, red / c, green / c, blue / c);
    }

    /**
     * Marking a pixel when it is enqueued keeps it from entering the queue twice, so a fill takes
     * at most w*h steps.
     */
    private static void enqueuePixel(int q) {
        if (!visited[q]) {
            queue.add(q);
            visited[q] = true;
        }
    }

    /**
     * targetBmp and maskBmp must be at least srcBmp's size, and pt must lie inside it. Matched
     * pixels with a zero mask are set to fillColor.
     */
    public static void floodFill(Point pt, Bitmap srcBmp, Bitmap targetBmp, Bitmap maskBmp, int fillColor) {
        int w = srcBmp.getWidth();
        int h = srcBmp.getHeight();

        int[] srcPixels = new int[srcBmp.getWidth() * srcBmp.getHeight()];
        srcBmp.getPixels(srcPixels, 0, w, 0, 0, w, h);
        int[] targetPixels = new int[srcPixels.length];
        // Starting from a transparent target means every pixel the fill does not reach stays 0.
        targetBmp.eraseColor(0);
        targetBmp.getPixels(targetPixels, 0, w, 0, 0, w, h);
        int[] maskPixels = new int[srcBmp.getWidth() * srcBmp.getHeight()];
        maskBmp.getPixels(maskPixels, 0, w, 0, 0, w, h);

        visited = new boolean[srcPixels.length];
        queue = new LinkedList<Integer>();

        int firstColor = srcPixels[pt.y * w + pt.x];
        float[] hsv1 = new float[3];
        float[] hsv2 = new float[3];
        Color.colorToHSV(firstColor, hsv1);

        enqueuePixel(pt.y * w + pt.x);
        while (!queue.isEmpty()) {
            int q = queue.remove();

            Color.colorToHSV(srcPixels[q], hsv2);
            // Only matching pixels spread to their four neighbours, so the non-matching ones form
            // the fill's boundary.
            if (inThresholdRange(hsv2, hsv1)) {
                int row = q / w;
                int col = q % w;

                if (row - 1 >= 0) {
                    enqueuePixel(q - w);
                }

                if (col - 1 >= 0) {
                    enqueuePixel(q - 1);
                }

                if (col + 1 < w) {
                    enqueuePixel(q + 1);
                }

                if (row + 1 < h) {
                    enqueuePixel(q + w);
                }

                // Masked pixels still let the fill pass through but stay transparent.
                if (maskPixels[q] == 0) {
                    targetPixels[q] = fillColor;
                }
            }
        }

        targetBmp.setPixels(targetPixels, 0, w, 0, 0, w, h);
    }

    /**
     * Inclusive min..max test on each HSV component; hue is compared without wrapping at 360.
     */
    private static boolean inThresholdRange(float[] hsv2, float[] hsv1) {
        HsvThresholds tt = thresholds;
        return (hsv2[0] >= tt.getMinHsv()[0] && hsv2[0] <= tt.getMaxHsv()[0]) &&
        (hsv2[1] >= tt.getMinHsv()[1] && hsv2[1] <= tt.getMaxHsv()[1]) &&
        (hsv2[2] >= tt.getMinHsv()[2] && hsv2[2] <= tt.getMaxHsv()[2]);
    }

    public static void setThresholds(HsvThresholds hsvThresholds) {
        thresholds = hsvThresholds;
    }
}

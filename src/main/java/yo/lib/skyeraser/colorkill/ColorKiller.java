package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Erases pixels close in colour to a touched point. The result marks them opaque in KILL_COLOR, as
 * the editor's masks are read by their alpha.
 */
public class ColorKiller {
    public final static int[] thresholds = new int[]{40, 10, 10};
    private final static String CLASS_NAME = ColorKiller.class.getCanonicalName();
    /**
     * DrawingView's mask colour (getMaskColor): the pick shows in it until the brush marks it.
     */
    private final static int KILL_COLOR = 0xFFFFFF00;

    /* DATA */
    private float hueRange = 70;
    private float saturationRange = 0.15f;
    private float valueRange = 70;
    private int tolerance = 50;
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private Bitmap maskBitmap;
    /**
     * minHsv and maxHsv stay null until setPickedColor runs, so setPickedColor must come before
     * floodKill and killColorAt.
     */
    private HsvThresholds hsvThresholds = new HsvThresholds(tolerance);
    private float[] minHsv;
    private float[] maxHsv;


    private final int mode;

    /* Constructors */
    public ColorKiller(int mode) {
        this.mode = mode;
        // Sets the initial ranges for processHsv.
        updateThresholds();
    }

    /* public methods */
    public boolean killColorAt(float clickX, float clickY) {
        if (sourceBitmap == null) {
            return false;
        }

        int height = sourceBitmap.getHeight();
        int width = sourceBitmap.getWidth();

        // Casting truncates, so the click must already be in bitmap pixel coordinates.
        int pyf = (int) clickY;
        int pxf = (int) clickX;

        if (pyf < 0 || pyf >= height || pxf < 0 || pxf >= width) {
            return false;
        }

        resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // processHsv gets no mask. The mask is applied afterwards.
        processHsv(sourceBitmap, resultBitmap, null, pyf, pxf, mode);

        if (maskBitmap != null) {
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            // DST_OUT clears result pixels wherever the mask is opaque.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
        }

        return true;
    }

    public void floodKill(Point point) {
        // Requires a non-null mask, which floodFill reads.
        resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        FloodFiller.floodFill(point, sourceBitmap, resultBitmap, maskBitmap, KILL_COLOR);
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    public float getHueRange() {
        return hueRange;
    }

    public float getSaturationRange() { return saturationRange; }

    public float getValueRange() {
        return valueRange;
    }



    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
    }

    /**
     * Replaces FloodFiller's static thresholds, which are shared by all instances, and sends the
     * same ranges for processHsv.
     */
    public void setPickedColor(int color) {
        hsvThresholds.setColor(color);
        FloodFiller.setThresholds(hsvThresholds);
        updateHSVThresholds(
                hsvThresholds.getMinHsv()[0],
                hsvThresholds.getMaxHsv()[0],
                hsvThresholds.getMinHsv()[1],
                hsvThresholds.getMaxHsv()[1],
                hsvThresholds.getMinHsv()[2],
                hsvThresholds.getMaxHsv()[2]
        );
    }

    public void recycleBitmaps() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }

        // Nulled after recycling, so getResultBitmap returns null afterwards.
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
    }

    /* private methods */
    /**
     * Process image and kill hue specifically: a pixel inside the thresholds and within the ranges
     * of the clicked pixel's HSV is set to KILL_COLOR, as FloodFiller's fill is, unless the mask
     * covers it; all others become transparent. Hue is not wrapped; valueRange is on the 0..255
     * channel scale.
     *
     * @param resultBitmap  Bitmap to store the resulting image
     * @param pixelRow      Pixel row of clicked colour
     * @param pixelColumn   Pixel column of clicked colour
     * @param mode          Mode to apply
     */
    private void processHsv(Bitmap sourceBitmap, Bitmap resultBitmap, Bitmap maskBitmap, int pixelRow, int pixelColumn, int mode) {
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();
        int[] pixels = new int[w * h];
        sourceBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] clicked = new float[3];
        float[] hsv = new float[3];
        Color.colorToHSV(pixels[pixelRow * w + pixelColumn], clicked);
        for (int i = 0; i < pixels.length; i++) {
            Color.colorToHSV(pixels[i], hsv);
            boolean kill = maskBitmap == null || maskBitmap.getPixel(i % w, i / w) == 0;
            for (int c = 0; c < 3; c++) {
                kill &= hsv[c] >= minHsv[c] && hsv[c] <= maxHsv[c];
            }
            kill &= Math.abs(hsv[0] - clicked[0]) <= hueRange && Math.abs(hsv[1] - clicked[1]) <= saturationRange
                    && Math.abs(hsv[2] - clicked[2]) * 255 <= valueRange;
            pixels[i] = kill ? KILL_COLOR : 0;
        }
        resultBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private void updateThresholdValues(float hueRange, float saturationRange, float valueRange) {
        this.hueRange = hueRange;
        this.saturationRange = saturationRange;
        this.valueRange = valueRange;
    }

    private void updateHSVThresholds(float minHue, float maxHue, float minSat, float maxSat, float minVal, float maxVal) {
        minHsv = new float[]{minHue, minSat, minVal};
        maxHsv = new float[]{maxHue, maxSat, maxVal};
    }

    private void updateThresholds() {
        updateThresholdValues(getHueRange(), getSaturationRange(), getValueRange());
    }
}

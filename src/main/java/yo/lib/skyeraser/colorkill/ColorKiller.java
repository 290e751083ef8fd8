package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Erases pixels close in colour to a touched point, using the native "hsv" library. mode is passed
 * unchanged to native code and to FloodFiller.
 */
public class ColorKiller {
    public final static int[] thresholds = new int[]{40, 10, 10};
    private final static String CLASS_NAME = ColorKiller.class.getCanonicalName();

    /* DATA */
    private float hueRange = 70;
    private float saturationRange = 0.15f;
    private float valueRange = 70;
    private int tolerance = 50;
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private Bitmap maskBitmap;
    /**
     * minHsv and maxHsv stay null until setTolerance runs, so setTolerance must come before
     * floodKill.
     */
    private HsvThresholds hsvThresholds = new HsvThresholds(tolerance);


    private final int mode;

    /* Constructors */
    public ColorKiller(int mode) {
        this.mode = mode;
        // Pushes the initial ranges to native code. The static block has already loaded the
        // library.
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

        // Native code gets no mask. The mask is applied afterwards.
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
        // Requires an earlier successful killColorAt, which creates resultBitmap, and a non-null
        // mask, which floodFill reads.
        resultBitmap = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        FloodFiller.floodFill(point, sourceBitmap, resultBitmap, maskBitmap, mode);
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
     * same ranges to native code.
     */
    public void setTolerance(int tolerance) {
        hsvThresholds.setColor(tolerance);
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
    static {
        // Loaded when the class initializes, before any native call.
        System.loadLibrary("hsv");
    }

    /**
     * Process image and kill hue specifically
     *
     * @param resultBitmap  Bitmap to store the resulting image
     * @param pixelRow      Pixel row of clicked colour
     * @param pixelColumn   Pixel column of clicked colour
     * @param mode          Mode to apply
     */
    private native void processHsv(Bitmap sourceBitmap, Bitmap resultBitmap, Bitmap maskBitmap, int pixelRow, int pixelColumn, int mode);
    private native void updateThresholdValues(float hueRange, float saturationRange, float valueRange);
    private native void updateHSVThresholds(float minHue, float maxHue, float minSat, float maxSat, float minVal, float maxVal);

    private void updateThresholds() {
        updateThresholdValues(getHueRange(), getSaturationRange(), getValueRange());
    }
}

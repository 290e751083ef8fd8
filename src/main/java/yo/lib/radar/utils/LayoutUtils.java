package yo.lib.radar.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Layout utilities class.
 */
public class LayoutUtils {

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param context    the context wrapper
     * @param dipInteger A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertDipToPixels(Context context, int dipInteger) {
        // The cast truncates toward zero, so fractions are dropped: 1 dp at density 2.75 gives
        // 2.75, returned as 2.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dipInteger, context.getResources().getDisplayMetrics());
    }

	/**
	 * Uses scaled pixels, so the result follows both the display density and the user's font
	 * scale, and is truncated like the dp conversion.
	 */
	public static int convertSPToPixels(Context context, int sp) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param context       the context wrapper
     * @param pixelsInteger A value in px (pixels) unit. Which we need to convert into dp
     * @return A int value to represent dp equivalent to px value
     */
    public static int convertPixelsToDip(Context context, int pixelsInteger) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by the density, then truncates: 100 px at density 2.0 gives 50.
        return (int) (pixelsInteger / metrics.density);
    }

    /**
     * Check if layout is right-to-left
     */
    public static boolean isRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Performs integers addition depending if layout is RTL or not
     *
     * @param isRtl        check if layout is rtl
     * @param integerArray values to perform addition on
     * @return addition result
     */
    public static int performRtlDependantAddition(boolean isRtl, int... integerArray) {
        int result = 0;
        // A null array yields 0.
        if (integerArray != null) {
            for (int integer : integerArray) {
                // In RTL every value is negated, so the result is the negated sum: (true, 3, 5)
                // gives -8.
                result += isRtl ? integer * -1 : integer;
            }
        }
        return result;
    }
}

// Stand-in for the banner size of Google Mobile Ads, which no registry serves.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    /**
     * Full screen width; the height depends on the screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    /**
     * The smart banner height: 32 dp on screens up to 400 dp high, 50 dp up to 720 dp, else 90 dp.
     */
    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenHeight = metrics.heightPixels / metrics.density;
        int height = screenHeight <= 400 ? 32 : (screenHeight <= 720 ? 50 : 90);
        return Math.round(height * metrics.density);
    }
}

package rs.lib.ui;

import android.os.Build;
import android.widget.PopupWindow;

public class UiUtils {

    /**
     * Sets the popup's shadow elevation in dp, where the platform has elevation.
     */
    public static void setElevation(PopupWindow popup, float dp) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        float density = popup.getContentView() != null
                ? popup.getContentView().getResources().getDisplayMetrics().density
                : android.content.res.Resources.getSystem().getDisplayMetrics().density;
        popup.setElevation(dp * density);
    }
}

package rs.lib.ui;

import android.app.Activity;
import android.view.View;

import rs.lib.locale.LocaleManager;

public class ViewUtil {

    /**
     * Lays the activity's root view out in the direction of the app's language.
     */
    public static void setupLayout(Activity activity, View root) {
        root.setLayoutDirection(LocaleManager.rightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }
}

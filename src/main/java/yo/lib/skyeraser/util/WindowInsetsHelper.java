package yo.lib.skyeraser.util;

import android.app.Activity;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.view.View;
import android.view.ViewGroup;

public class WindowInsetsHelper {

    /**
     * Pads the activity's content by the system window insets that reach it, top and/or bottom,
     * so the screens under root are not drawn under the status or navigation bar when the window
     * lays out behind them.
     */
    public static void apply(Activity activity, ViewGroup root, final boolean top, final boolean bottom) {
        final View content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                content.setPadding(content.getPaddingLeft(), top ? insets.getSystemWindowInsetTop() : content.getPaddingTop(),
                        content.getPaddingRight(), bottom ? insets.getSystemWindowInsetBottom() : content.getPaddingBottom());
                return insets;
            }
        });
        ViewCompat.requestApplyInsets(root);
    }
}

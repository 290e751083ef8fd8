/*
 * Draws the nano widget through the shared bindWidget, picking the layout from the widget's
 * reported minimum height.
 */
package yo.widget.small;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import yo.app.R;
import yo.widget.WidgetState;

public class NanoWidgetController extends SmallWidgetController {

    public NanoWidgetController(Context context, WidgetState state) {
        super(context, state);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void updateViews() {
        int layoutId = R.layout.nano_widget_layout;
        // The minimum height is read from the widget options only on API 16 and later. Example: 60
        // selects nano_widget_layout_58, while 57 keeps the default. Older APIs always use the
        // default, and minWidth is read but not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Bundle options = appWidgetManager.getAppWidgetOptions(model.getWidgetInfo().id);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // taller widgets get their own layout
            if (minHeight >= 58) {
                layoutId = R.layout.nano_widget_layout_58;
            }
        }
        bindWidget(layoutId, R.id.widget_background, R.id.location_name, R.id.temperature, R.id.weather_icon, R.drawable.weather_icons_color_large_00);
    }
}

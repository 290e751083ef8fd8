/*
 * Draws the mini widget through the shared bindWidget, using a fixed mini layout and the standard
 * view ids, with no size-dependent choice.
 */
package yo.widget.small;

import android.content.Context;

import yo.app.R;
import yo.widget.WidgetState;

public class MiniWidgetController extends SmallWidgetController {

    public MiniWidgetController(Context context, WidgetState state) {
        super(context, state);
    }

    @Override
    protected void updateViews() {
        bindWidget(R.layout.mini_widget_layout, R.id.widget_background, R.id.location_name, R.id.temperature, R.id.weather_icon, R.drawable.weather_icons_color_large_00);
    }
}

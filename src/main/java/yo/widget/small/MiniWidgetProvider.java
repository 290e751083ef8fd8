/*
 * Widget provider passing 1 to BaseWidgetProvider, matching its configuration activity.
 */
package yo.widget.small;

import yo.widget.BaseWidgetProvider;

public class MiniWidgetProvider extends BaseWidgetProvider {

    public MiniWidgetProvider() {
        super(1);
    }
}

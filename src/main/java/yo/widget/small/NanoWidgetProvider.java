/*
 * Widget provider passing 2 to BaseWidgetProvider, matching its configuration activity.
 */
package yo.widget.small;

import yo.widget.BaseWidgetProvider;

public class NanoWidgetProvider extends BaseWidgetProvider {

    public NanoWidgetProvider() {
        super(2);
    }
}

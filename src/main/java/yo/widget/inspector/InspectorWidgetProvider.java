/*
 * Widget provider that passes 4 to BaseWidgetProvider, as its configuration activity does.
 */
package yo.widget.inspector;

import yo.widget.BaseWidgetProvider;

public class InspectorWidgetProvider extends BaseWidgetProvider {

    public InspectorWidgetProvider() {
        super(4);
    }
}

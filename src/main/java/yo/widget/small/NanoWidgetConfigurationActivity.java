/*
 * Configuration activity passing 2 to its parent, as NanoWidgetProvider does.
 */
package yo.widget.small;

import yo.widget.WidgetConfigurationActivity;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {

    public NanoWidgetConfigurationActivity() {
        super(2);
    }
}

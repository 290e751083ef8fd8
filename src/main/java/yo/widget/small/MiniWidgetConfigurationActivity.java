/*
 * Configuration activity passing 1 to its parent, as MiniWidgetProvider does.
 */
package yo.widget.small;

import yo.widget.WidgetConfigurationActivity;

public class MiniWidgetConfigurationActivity extends WidgetConfigurationActivity {

    public MiniWidgetConfigurationActivity() {
        super(1);
    }
}

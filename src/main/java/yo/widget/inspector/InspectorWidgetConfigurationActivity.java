/*
 * Configuration activity that passes 4 to its parent, the same value InspectorWidgetProvider
 * passes, and turns controls on.
 */
package yo.widget.inspector;

import yo.widget.WidgetConfigurationActivity;

public class InspectorWidgetConfigurationActivity extends WidgetConfigurationActivity {

    public InspectorWidgetConfigurationActivity() {
        super(4);
        setShowControls(true);
    }
}

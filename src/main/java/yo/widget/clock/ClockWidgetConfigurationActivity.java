/*
 * Configuration screen for the clock widget that passes 5 to the base class and turns the controls
 * option on.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;

public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {

	public ClockWidgetConfigurationActivity()
	{
		super(5);
		setShowControls(true);
	}
}

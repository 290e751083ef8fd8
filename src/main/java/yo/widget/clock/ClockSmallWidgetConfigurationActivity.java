/*
 * Configuration screen for the small clock widget that passes 6 to the base class and turns the
 * controls option on.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;

public class ClockSmallWidgetConfigurationActivity extends WidgetConfigurationActivity {

	public ClockSmallWidgetConfigurationActivity()
	{
		super(6);
		setShowControls(true);
	}
}

/*
 * Configuration screen for the forecast widget that passes 3 to the base class and turns the
 * controls option on.
 */
package yo.widget.forecast;

import yo.widget.WidgetConfigurationActivity;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {

	public ForecastWidgetConfigurationActivity()
	{
		super(3);
		setShowControls(true);
	}
}

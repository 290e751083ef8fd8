/*
 * Widget provider for the forecast widget that passes 3 to the base provider.
 */
package yo.widget.forecast;

import yo.widget.BaseWidgetProvider;

public class ForecastWidgetProvider extends BaseWidgetProvider {

	public ForecastWidgetProvider()
	{
		super(3);
	}
}

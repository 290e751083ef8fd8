/*
 * Widget provider for the clock widget that passes 5 to the base provider.
 */
package yo.widget.clock;

import yo.widget.BaseWidgetProvider;

public class ClockWidgetProvider extends BaseWidgetProvider {

	public ClockWidgetProvider()
	{
		super(5);
	}
}

/*
 * Widget provider for the small clock widget that passes 6 to the base provider.
 */
package yo.widget.clock;

import yo.widget.BaseWidgetProvider;

public class ClockSmallWidgetProvider extends BaseWidgetProvider {

	public ClockSmallWidgetProvider()
	{
		super(6);
	}
}

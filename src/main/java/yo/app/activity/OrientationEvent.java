/*
 * Wraps a Configuration in an event of type "configurationChange", so listeners of the change
 * notifier read the new configuration from the event itself.
 */
package yo.app.activity;

import android.content.res.Configuration;

import rs.lib.event.Event;

/**
 * Dispatched by MainActivity.onConfigurationChange with the new configuration.
 */
public class OrientationEvent extends Event {
	public Configuration configuration;

	public OrientationEvent(Configuration configuration) {
		super("configurationChange");
		this.configuration = configuration;
	}
}

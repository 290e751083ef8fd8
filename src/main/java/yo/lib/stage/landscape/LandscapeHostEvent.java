/*
 * An event identified by a type string; OPEN_ALARM_CLOCK is the only type constant defined here.
 */
package yo.lib.stage.landscape;

import rs.lib.event.Event;

public class LandscapeHostEvent extends Event {
	public final static String OPEN_ALARM_CLOCK = "openAlarmClock";

	public LandscapeHostEvent(String type) {
		super(type);
	}

}

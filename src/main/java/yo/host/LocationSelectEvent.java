package yo.host;

import rs.lib.time.Moment;

/**
 * A location selected, with its moment.
 */
public class LocationSelectEvent extends MomentEvent {

	public LocationSelectEvent(String locationId, Moment moment) {
		super("locationSelect", locationId, moment);
	}
}

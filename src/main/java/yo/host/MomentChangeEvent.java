package yo.host;

import rs.lib.time.Moment;

/**
 * The moment of a location changed.
 */
public class MomentChangeEvent extends MomentEvent {

	public MomentChangeEvent(String locationId, Moment moment) {
		super("momentChange", locationId, moment);
	}
}

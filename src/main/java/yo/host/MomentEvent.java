/*
 * Event base that carries a location id with its moment; LocationSelectEvent and MomentChangeEvent
 * subclass it, each passing a fixed type string.
 */
package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

/**
 * A moment chosen for a location.
 */
public class MomentEvent extends Event {
	public String locationId;
	public Moment moment;

	/**
	 * The moment is kept as passed, not copied, so SecondaryHelper gives each event its own copy.
	 */
	public MomentEvent(String type, String locationId, Moment moment) {
		super(type);
		this.locationId = locationId;
		this.moment = moment;
	}
}

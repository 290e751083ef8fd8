package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

/**
 * The moment data of a location changed; listeners showing that location take the data.
 */
public class LocationChangeEvent extends Event {
	public String locationId;
	public Moment data;

	public LocationChangeEvent(String locationId, Moment data) {
		super("locationChange");
		this.locationId = locationId;
		this.data = data;
	}
}

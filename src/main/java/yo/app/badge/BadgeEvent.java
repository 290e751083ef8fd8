/*
 * Event named "badge" carrying the badge that raised it.
 */
package yo.app.badge;

import rs.lib.event.Event;

public class BadgeEvent extends Event {
	public Badge badge;

	public BadgeEvent(Badge badge) {
		super("badge");
		this.badge = badge;
	}
	
}

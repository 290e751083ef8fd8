/*
 * Readiness event carrying an ad error code, which stays -1 unless set.
 */
package yo.app.ads;

import rs.lib.event.Event;

public class AdLoadEvent extends Event {
    public int errorCode = -1;

    public AdLoadEvent() {
        super("AdLoadEvent");
    }
}

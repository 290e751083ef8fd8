/*
 * Carries a loader event type plus either a loaded and total byte count pair or the error that
 * failed the load; fields a constructor does not set stay 0 or null.
 */
package rs.lib.net;

import rs.lib.event.Event;

public class LoaderEvent extends Event {

    private Exception error;
    private int total;
    private int loaded;

    public LoaderEvent(String type) {
        super(type);
    }

    public LoaderEvent(String type, int loaded, int total) {
        super(type);
        this.loaded = loaded;
        this.total =  total;
    }

    public LoaderEvent(String type, Exception error) {
        super(type);
        this.error = error;
    }

    public Exception getError() {
        return error;
    }

    public int getTotal() {
        return total;
    }

    public int getLoaded() {
        return loaded;
    }
}

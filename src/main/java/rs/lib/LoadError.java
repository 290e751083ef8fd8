package rs.lib;

/**
 * A load failure with an id the UI can switch on (for example "internetAccessLocked") and a message.
 */
public class LoadError extends Exception {

    private final String myId;

    public LoadError(String id, String message) {
        super(message);
        myId = id;
    }

    public String getId() {
        return myId;
    }

    public String getCode() {
        return myId;
    }
}

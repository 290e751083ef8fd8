package yo.host.ui.location;

import java.io.Serializable;

/**
 * The global location context (settings that apply to all locations) handed to the location
 * screens: id, name and info (JSON text), any of them null when not stored.
 */
public class LocationContext implements Serializable {
    public String id;
    public String name;
    public String info;
}

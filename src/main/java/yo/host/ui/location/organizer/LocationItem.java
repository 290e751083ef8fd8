/*
 * Holds one location id with a checked flag for the organizer list; its text form is looked up by
 * id in the shared location info collection.
 */
package yo.host.ui.location.organizer;

import java.io.Serializable;

import rs.lib.Log2;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class LocationItem implements Serializable {
    public String locationId;
    public String name = null;
    public boolean checked = false;

    public LocationItem(String id) {
        locationId = id;
    }

    @Override
    public String toString() {
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        String res;
        // An unknown id logs a warning and shows a fixed placeholder instead of failing.
        if (info == null) {
            Log2.warning("LocationInfo not found, id=" + locationId);
            res = "no info";
        }
        else {
            res = info.getName();
        }

        return res;
    }
}

package rs.lib.geo;

/**
 * The position of a location, as read from its server info (latitude, longitude in degrees).
 */
public class EarthPosition extends GeoPoint {

    public EarthPosition(double latitude, double longitude) {
        super(latitude, longitude);
    }
}

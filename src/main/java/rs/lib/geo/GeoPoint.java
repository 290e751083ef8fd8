package rs.lib.geo;

/**
 * A point on the earth in degrees, latitude north positive and longitude east positive.
 */
public class GeoPoint {
    private double myLatitude;
    private double myLongitude;

    public GeoPoint(double latitude, double longitude) {
        myLatitude = latitude;
        myLongitude = longitude;
    }

    public double getLatitude() {
        return myLatitude;
    }

    public double getLongitude() {
        return myLongitude;
    }

    @Override
    public String toString() {
        return myLatitude + ", " + myLongitude;
    }
}

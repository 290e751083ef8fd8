package rs.lib.astro;

/**
 * Where a body stands in the sky of an observer, in degrees. Elevation is above the horizon
 * (negative below it); azimuth is counted from north through east, so south is 180.
 */
public class PlanetPosition {
    public double elevation;
    public double azimuth;

    @Override
    public String toString() {
        return "elevation " + elevation + "\nazimuth " + azimuth;
    }
}

package yo.lib.model.location;

/**
 * What changed in a LocationInfo (or GeoLocationInfo) since the last apply().
 */
public class LocationInfoDelta {
	public boolean all = false;
	public boolean landscape = false;
	public boolean server = false;
	public boolean stationInfo = false;
}

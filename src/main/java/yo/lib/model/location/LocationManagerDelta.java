package yo.lib.model.location;

/**
 * What changed in LocationManager since the last apply().
 */
public class LocationManagerDelta {
	public boolean all = false;
	public boolean home = false;
}

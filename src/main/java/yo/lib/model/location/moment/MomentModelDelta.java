package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * What changed in a MomentModel since the last apply(). location holds the location's own delta
 * when the location changed, otherwise null.
 */
public class MomentModelDelta {
	public boolean all = false;
	public boolean day = false;
	public boolean weather = false;
	public boolean moment = false;
	public boolean astro = false;
	public LocationDelta location = null;
}

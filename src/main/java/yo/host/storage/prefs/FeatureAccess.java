package yo.host.storage.prefs;

import yo.host.Host;

/**
 * Access to licensed features (the inspector panel). They are available once the edition is no
 * longer free.
 */
public class FeatureAccess {

	public static boolean isAvailable() {
		return !Host.getInstance().getAppSettings().getEditionState().isFree();
	}
}

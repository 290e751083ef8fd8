package yo.host.model.options;

import yo.host.Host;

/**
 * Restrictions of the free edition: active until the edition is unlocked.
 */
public class Restrictions {

	public static boolean isActive() {
		return Host.getInstance().getAppSettings().getEditionState().isFree();
	}
}

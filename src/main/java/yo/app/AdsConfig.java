package yo.app;

/**
 * The answer to a location permission request (AppController.requestLocationPermission). onResult is
 * called once, with true when the permission is granted.
 */
public abstract class AdsConfig {

	public abstract void onResult(boolean isGranted);

	/**
	 * A host that asks no permission disables the request; it is then answered as not granted, so
	 * whatever waits for the answer goes on.
	 */
	public void setDisabled(boolean disabled) {
		if (disabled) {
			onResult(false);
		}
	}
}

package yo.host.config;

import yo.host.model.AppSettings;

/**
 * The store this build is made for.
 */
public class StoreInfo {
	public static AppSettings.Store store = AppSettings.Store.GOOGLE_PLAY;
	public static boolean debug = false;
}

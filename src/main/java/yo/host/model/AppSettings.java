package yo.host.model;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtils;
import rs.lib.util.UriUtils;

import yo.host.config.EditionState;
import yo.host.config.StoreInfo;
import yo.host.state.HostState;
import yo.host.storage.Options;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.FavoriteLandscapes;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetRegistry;

/**
 * The host's model: the user's locations, favorite landscapes, widgets and licence, plus the
 * build-wide edition and store settings.
 */
public class AppSettings {

	public enum Edition {
		FREE, UNLIMITED
	}

	public enum Store {
		GOOGLE_PLAY, AMAZON, BETA
	}

	public static Edition edition = Edition.FREE;
	public static boolean disableRate = false;
	public static boolean noAds = false;
	public static boolean allowClip = true;

	/**
	 * Set by Options when the favorite locations are read: true when a home id exists.
	 */
	public boolean homeLocationSet = false;

	private LocationManager myLocationManager;
	private FavoriteLandscapes myFavoriteLandscapes = new FavoriteLandscapes();
	private WidgetRegistry myWidgetRegistry = new WidgetRegistry();
	private EditionState myEditionState = new EditionState();
	private HostState myHostState = new HostState();
	private WeatherIconPicker myWeatherIconPicker = new WeatherIconPicker();
	private LandscapeSettings myLandscapeSettings = new LandscapeSettings();
	private PromotionSettings myPromotionSettings = new PromotionSettings();

	public AppSettings(Context context) {
		myLocationManager = new LocationManager(context);
	}

	/**
	 * Google services are missing on Amazon devices.
	 */
	public static boolean hasGoogleServices() {
		return StoreInfo.store != Store.AMAZON;
	}

	/**
	 * Only the free edition carries ads.
	 */
	public static boolean isAdsAllowed() {
		return edition == Edition.FREE;
	}

	/**
	 * No HockeyApp app id is configured for this build.
	 */
	public static String getHockeyAppId() {
		return null;
	}

	/**
	 * The store page of this app, in the store's own scheme.
	 */
	public static String getStoreUrl() {
		String packageName = Dispatcher.getInstance().getContext().getPackageName();
		if (StoreInfo.store == Store.AMAZON) return "amzn://apps/android?p=" + packageName;
		return "market://details?id=" + packageName;
	}

	/**
	 * The store page on the web, where the user votes.
	 */
	public static String getVoteUrl() {
		String packageName = Dispatcher.getInstance().getContext().getPackageName();
		if (StoreInfo.store == Store.AMAZON) return "https://www.amazon.com/gp/mas/dl/android?p=" + packageName;
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	/**
	 * The ids whose infos Options stores: the list, and the current location's place, so that it
	 * has its info after a restart.
	 */
	public ArrayList<String> getLocationIds() {
		ArrayList<String> ids = myLocationManager.getIds();
		String geoId = myLocationManager.getLastGeoLocationId();
		if (geoId != null && !ids.contains(geoId)) ids.add(geoId);
		return ids;
	}

	public FavoriteLandscapes getFavoriteLandscapes() {
		return myFavoriteLandscapes;
	}

	public WidgetRegistry getWidgetRegistry() {
		return myWidgetRegistry;
	}

	public EditionState getEditionState() {
		return myEditionState;
	}

	public HostState getHostState() {
		return myHostState;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		return myWeatherIconPicker;
	}

	/**
	 * The landscape shown for the location: the location's own one, else the default favorite.
	 * A built-in landscape this build does not have (the demo locations name some) counts as none.
	 */
	public String getLocationLandscape(String locationId) {
		String id = myLocationManager.resolveId(locationId);
		LocationInfo info = id == null ? null : LocationInfoCollection.geti().get(id);
		String landscape = info == null ? null : info.getLandscapeString();
		if (landscape != null && !landscape.startsWith("/") && !UriUtils.isUrl(landscape) && LandscapeInfoCollection.geti().get(landscape) == null) {
			landscape = null;
		}
		if (landscape == null) landscape = myFavoriteLandscapes.getDefaultId();
		return landscape;
	}

	public LandscapeSettings getLandscapeSettings() {
		return myLandscapeSettings;
	}

	public PromotionSettings getPromotionSettings() {
		return myPromotionSettings;
	}

	public static class LandscapeSettings {
		/**
		 * A demo landscape is one shown by a demo location.
		 */
		public boolean isDemo(String landscapeId) {
			LocationInfoCollection collection = LocationInfoCollection.geti();
			for (String id : collection.cloneCollectedIds()) {
				LocationInfo info = collection.get(id);
				if (info != null && info.isDemo() && StringUtils.equal(info.getLandscapeString(), landscapeId)) return true;
			}
			return false;
		}
	}

	/**
	 * Promotions (the widgets offer) are switched off by "disabled" under "promotion" in the
	 * Options JSON.
	 */
	public static class PromotionSettings {
		public boolean isDisabled() {
			JSONObject json = JsonUtil.getJsonObject(Options.getInstance().getJson(), "promotion", false);
			return JsonUtil.getBoolean(json, "disabled", false);
		}
	}
}

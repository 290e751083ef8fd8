/*
 * Holds the app's settings as one JSON tree and moves them between storage and the live model
 * objects. load reads the tree from an asset or a file, then readSections copies locations, unit
 * system, favorite locations, landscapes and widgets into their managers. The write methods
 * rebuild nodes from those managers, and doValidate writes the unit system and widgets before
 * starting a background JsonSaveTask. Saves run one at a time, with at most one more waiting. A
 * single instance is created lazily, and most entry points insist on the Dispatcher main thread.
 */
package yo.host.storage;

import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonData;
import rs.lib.json.JsonSaveTask;
import rs.lib.json.JsonUtil;
import rs.lib.unit.NumberFormatter;
import rs.lib.unit.UnitSystem;
import rs.lib.util.StringUtils;
import rs.lib.util.UriUtil;

import yo.host.Host;
import yo.host.model.AppSettings;
import yo.lib.landscapes.BuiltInLandscapes;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.stage.landscape.FavoriteLandscapes;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.widget.WidgetRegistry;

public class Options extends JsonData {
	/**
	 * The file that load reads and every save writes. While it is null, load throws and startSave
	 * logs and skips.
	 */
	public String path = null;
	/**
	 * When set, load reads the asset at this path instead of the file at path, but saves still go
	 * to path.
	 */
	public String assetPath = null;

	private JsonSaveTask saveTask;
	/**
	 * Set when a save is requested while another is running. Several such requests collapse into
	 * one follow-up save.
	 */
	private boolean saveQueued;

	private EventListener onSaveFinished = new EventListener() {
		@MainThread
		public void onEvent (Event e) {
			// Runs when a save ends. It detaches and clears the finished task, and if a request
			// came in meanwhile, it starts one new save with the JSON as it is now.
			saveTask.onFinishSignal.remove(onSaveFinished);
			saveTask = null;

			if (saveQueued) {
				saveQueued = false;
				saveTask = new JsonSaveTask(path, myJson);
				saveTask.onFinishSignal.add(onSaveFinished);
				saveTask.start();
			}
		}
	};

	public Options() {
		// A second creation is only logged and the new object is still built, while getInstance
		// keeps returning the first one.
		if (instance != null) {
			//error
			Log2.severe("Options already created");
		}
	}

	@Override
	@MainThread
	protected void doValidate() {
		if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		// Writes sections from the model into the tree before saving, so the file carries the
		// current unit and widget state.
		writeSections();
		startSave();
	}

	@MainThread
	private void startSave() {
		if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		// There are three cases: with no path it logs and skips, while a save is running it only
		// sets saveQueued, and otherwise a new task saves myJson and reports back to
		// onSaveFinished.
		if (path == null) {
			Log2.severe("Options.save(), path missing, skipped");
		}
		else if (saveTask != null) {
			Log2.info("Options.save(), Attemt to save while saving");
			saveQueued = true;
		}
		else {
			saveTask = new JsonSaveTask(path, myJson);
			saveTask.onFinishSignal.add(onSaveFinished);
			saveTask.start();
		}

	}

	/**
	 * Always returns null. Failures are logged, or thrown when Log2.debug is set, and the model
	 * sections are read and applied whether or not any JSON was parsed.
	 */
	public Error load () {

		if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}

		if (path == null) {
			throw new RuntimeException("Options.load(), path missing, skipped");
		}

		JSONObject jsonObject = null;

		if (assetPath != null)
		{
			InputStream is = null;
			try {
				is = Dispatcher.getInstance().getAssets().open(assetPath);
				// Reads the asset into a buffer of available() bytes and decodes it as UTF-8. A
				// parse error only prints its stack trace and leaves jsonObject null.
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				String text = new String(buffer, "UTF-8");

				try {
					jsonObject = new JSONObject(text);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (is != null) {
					is.close();
				}
			}
			catch (IOException e) {
				Log2.logException(e);
			}
			finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log2.logException(e);
					}
				}
			}
		}
		else {

			File file = new File(path);
			if (!file.exists()) {
				// Falls back to path + ".oldFile" when the main file is missing, so settings.json
				// would become settings.json.oldFile.
				file = new File(path + ".oldFile");
			}

			if (file.exists()) {
				String text = null;
				FileReader fileReader = null;
				try {
					fileReader = new FileReader(file);
					char[] buffer = new char[(int) file.length()];
					int total = 0;
					int n;
					// read may return fewer chars than asked, so the loop keeps filling from the
					// current offset until the buffer is full or the reader reports end of stream.
					// text keeps only the chars actually read.
					while (total < buffer.length && (n = fileReader.read(buffer, total, buffer.length - total)) != -1) {
						total += n;
					}
					text = new String(buffer, 0, total);
					fileReader.close();
				} catch (FileNotFoundException e) {
					if (Log2.debug) {
						throw new RuntimeException(e);
					}
					Log2.logException(e);
				} catch (IOException e) {
					if (Log2.debug) {
						throw new RuntimeException(e);
					}
					else Log2.logException(e);
				} finally {
					if (fileReader != null) {
						try {
							fileReader.close();
						} catch (IOException e) {
							Log2.logException(e);
						}
					}
				}

				// An empty file throws when Log2.debug is set and is only warned about otherwise.
				// Either way the tree stays as it was.
				if ("".equals(text)) {
					//error
					if (Log2.debug) {
						throw new RuntimeException("Options, text is \"\"\n");
					}
					else Log2.warning("Options, text is \"\"\n");
				}
				else if (text != null) {
					try {
						jsonObject = new JSONObject(text);
					} catch (JSONException e) {
						if (Log2.debug) {
							throw new RuntimeException(e + ", text...\n" + text);
						}
						else Log2.logException(e);
					}
				}
			}
		}

		// Without parsed JSON the existing tree is kept, and the section readers fall back to
		// their built-in defaults where they have them.
		if (jsonObject != null) setJson(jsonObject);
		readSections();
		apply();
		return null;
	}

	/**
	 * Subscribes onLocationManagerChange, so later location manager changes rewrite the location
	 * nodes and invalidate the tree.
	 */
	public void registerChangeListener() {
		AppSettings appSettings = Host.getInstance().getAppSettings();
		appSettings.getLocationManager().onChange.add(onLocationManagerChange);
	}

	public String toString() {
		return JsonUtil.stringify(myJson);
	}

	private void readSections() {
		try {
			// All sections share one try, so a JSONException in one section skips every section
			// after it. Locations are read before favorite locations.
			readLocations();
			readUnitSystem();
			readFavoriteLocations();
			readLandscapes();
			readWidgets();
		} catch (JSONException e) {
			Log2.severe(StringUtils.getStackTrace(e));
		}
	}

	private void writeSections() {
		try {
			// Only the unit system and widgets are rewritten here. Locations and favorites are
			// written by the location change listener.
			writeUnitSystem();
			writeWidgets();
		} catch (JSONException e) {
			Log2.severe(StringUtils.getStackTrace(e));
		}
	}

	private void readLocations() throws JSONException {
		JSONArray jarr = JsonUtil.findArray(myJson, "locations/location");
		// When no locations/location array is stored, a built-in list of six demo locations is
		// used.
		if (jarr == null) jarr = new JSONObject("{\n" +
				"\t\t\"location\" :[\n" +
				"\t\t{\n" +
				"         \"landscape\": \"com.yowindow.town\",\n" +
				"\t\t  \"demo\": \"true\",\n" +
					"         \"server\": {\n" +
				"             \"id\": \"gn:3067696\",\n" +
				"             \"name\": \"Prague\",\n" +
				"             \"path\": \"3077311/3067695/3067696\",\n" +
				"             \"latitude\": \"50.09\",\n" +
				"             \"longitude\": \"14.42\",\n" +
				"             \"e_time_zone\": \"2:00\",\n" +
				"             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n" +
				"             \"icao_id\": \"LKKB\",\n" +
				"             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n" +
				"            }\n" +
				"        },\n" +
				"        {\n" +
				"           \"landscape\": \"com.yowindow.airport\",\n" +
				"\t\t    \"demo\": \"true\",\n" +
				"\t\t    \"server\": {\n" +
				"                \"id\": \"gn:5128581\",\n" +
				"                \"name\": \"New York City\",\n" +
				"                \"path\": \"6252001/5128638/5128581\",\n" +
				"                \"latitude\": \"40.71\",\n" +
				"                \"longitude\": \"-74.01\",\n" +
				"                \"e_time_zone\": \"-5:00\",\n" +
				"                \"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n" +
				"                \"icao\": \"KNYC\",\n" +
				"                \"e_digest\": \"e9d8000d36815add5791c344fb185d57_-5:00\"\n" +
				"            }\n" +
				"        },\n" +
				"         {\n" +
				"             \"landscape\": \"com.yowindow.valley\",\n" +
				"\t\t      \"demo\": \"true\",\n" +
					"             \"server\": {\n" +
				"                 \"id\": \"gn:2775220\",\n" +
				"                 \"name\": \"Innsbruck\",\n" +
				"                 \"path\": \"2782113/2763586/2775220\",\n" +
				"                 \"latitude\": \"47.26\",\n" +
				"                 \"longitude\": \"11.39\",\n" +
				"                 \"e_time_zone\": \"2:00\",\n" +
				"                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n" +
				"                 \"icao_id\": \"LOWI\",\n" +
				"                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n" +
				"                 \"currentProviderId\": \"metar\",\n" +
				"                 \"forecastProviderId\": \"yrno\"\n" +
				"             }\n" +
				"         },\n" +
				"\n" +
				"\n" +
				"        {\n" +
				"            \"landscape\": \"com.yowindow.oriental\",\n" +
				"\t\t     \"demo\": \"true\",\n" +
					"\t\t    \"server\": {\n" +
				"                \"id\": \"gn:1850147\",\n" +
				"                \"name\": \"Tokyo\",\n" +
				"                \"path\": \"1861060/1850144/1850147\",\n" +
				"                \"latitude\": \"35.61\",\n" +
				"                \"longitude\": \"139.58\",\n" +
				"                \"e_time_zone\": \"9:00\",\n" +
				"                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
				"                \"icao\": \"RJTT\",\n" +
				"                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n" +
				"            }\n" +
				"        },\n" +
				"        {\n" +
				"            \"landscape\": \"com.yowindow.seaside\",\n" +
				"\t\t     \"demo\": \"true\",\n" +
					"\t\t    \"server\": {\n" +
				"                \"id\": \"gn:5368361\",\n" +
				"                \"name\": \"Los Angeles\",\n" +
				"                \"path\": \"6252001/5332921/5368361\",\n" +
				"                \"latitude\": \"34.05\",\n" +
				"                \"longitude\": \"-118.24\",\n" +
				"                \"e_time_zone\": \"-8:00\",\n" +
				"                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n" +
				"                \"icao\": \"KCQT\",\n" +
				"                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n" +
				"            }\n" +
				"        },\n" +
				"        {\n" +
				"            \"landscape\": \"com.yowindow.sky\",\n" +
				"\t\t     \"demo\": \"true\",\n" +
					"\t\t    \"server\": {\n" +
				"                \"id\": \"gn:2643743\",\n" +
				"                \"name\": \"London\",\n" +
				"                \"path\": \"2635167/6269131/2643743\",\n" +
				"                \"latitude\": \"51.51\",\n" +
				"                \"longitude\": \"-0.13\",\n" +
				"                \"e_time_zone\": \"0:00\",\n" +
				"                \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n" +
				"                \"icao\": \"EGWU\",\n" +
				"                \"e_digest\": \"6d5c97e2dbc14ce8d2ded40d15f923c3_0:00\"\n" +
				"            }\n" +
				"       }\n" +
				"\t    ]\n" +
				"       }").getJSONArray("location");

		boolean hasOxford = false;
		for (int i=0; i < jarr.length(); i++) {

			JSONObject jloc = jarr.getJSONObject(i);
			boolean fresh = false; //we are not overwrite existing

			JSONObject jserver = JsonUtil.getNode(jloc,"server", false);
			String locationId = JsonUtil.getAttribute(jserver, "id");
			// Ids are normalized before the check and the lookup, so a stored id in another form
			// still matches.
			locationId = LocationUtil.normalizeId(locationId);
			if (StringUtils.equal(locationId, "gn:2640729")) hasOxford = true;


			LocationInfoCollection infoCollection = LocationInfoCollection.geti();
			LocationInfo locationInfo = infoCollection.get(locationId);
			// An unknown id gets a new LocationInfo, which is added to the collection only if
			// readJson succeeds. A known id's existing info is passed to readJson in place and is
			// never re-added.
			if (locationInfo == null) {
				locationInfo = new LocationInfo(null);
				fresh = true;
			}

			if (locationInfo.readJson(jloc)) {
				//we parsed new location and its id is not in storage
				if (fresh) {
					infoCollection.put(locationInfo);
				}
			}
		}

		// When no stored entry has the id checked above, a built-in entry is parsed and added. A
		// failed parse throws instead of continuing.
		if (!hasOxford) {
			JSONObject jloc = new JSONObject(
								"        {\n" +
								"            \"landscape\": \"com.yowindow.village\",\n" +
								"\t\t    \"server\": {\n" +
								"                \"id\": \"gn:2640729\",\n" +
								"                \"name\": \"Oxford\",\n" +
								"                \"path\": \"2635167/6269131/2640729\",\n" +
								"                \"latitude\": \"51.75\",\n" +
								"                \"longitude\": \"-1.26\",\n" +
								"                \"e_time_zone\": \"01:00\",\n" +
								"                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
								"                \"icao\": \"EGTK\",\n" +
								"                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
								"            }\n" +
								"        }\n" +
								"\t    ]\n" +
								"    }"
							);
			LocationInfo locationInfo = new LocationInfo(null);
			if (locationInfo.readJson(jloc)) {
				//we parsed new location and its id is not in storage
				LocationInfoCollection infoCollection = LocationInfoCollection.geti();
				infoCollection.put(locationInfo);
			}
            else {
                throw new RuntimeException("oxford data are broken");
            }
		}
	}
	
	public void writeLocations () {

		AppSettings appSettings = Host.getInstance().getAppSettings();

		// Rebuilds locations/location from scratch, so any entry that is not among the app
		// settings' location ids is dropped.
		JsonUtil.remove(myJson, "locations");
		
		JSONObject jvalue = new JSONObject();
		JsonUtil.set(myJson, "locations", jvalue);
		
		JSONArray jArr = new JSONArray();
		JsonUtil.put(jvalue, "location", jArr);

		ArrayList<String> ids = appSettings.getLocationIds();
		// Landscape files are purged against every id in the info collection, not only against the
		// ids written below.
		purgeUnusedLandscapes(LocationInfoCollection.geti().cloneCollectedIds());
		String homeLocationId = appSettings.getLocationManager().getHomeId();
		boolean homeLocationCollected = false;
		for (String id : ids) {
			LocationInfo info = LocationInfoCollection.geti().get(id);
			// The home location must appear among the ids and have an info. Otherwise this throws,
			// and it also throws after the loop if the home id never came up. Other ids without an
			// info are logged and skipped.
			if (StringUtils.equal(homeLocationId, id)) {
				homeLocationCollected = true;
				if (info == null) throw new RuntimeException("no info for home id=" + homeLocationId);
			}
			
			if  (info == null) {
				Log2.severe("writeLocationInfos(), LocationInfo missing, id=" + id);
				continue;
			}
			
			JSONObject jvalueServer = new JSONObject();
			info.writeJson(jvalueServer);
			jArr.put(jvalueServer);
		}
		if (homeLocationId != null && !homeLocationCollected) {
			throw new RuntimeException("home id was not collected");
		}
	}

	private void purgeUnusedLandscapes(Set<String> locationIds) {
		final Set<String> usedList = new HashSet<String>();
		Iterator<String> it = locationIds.iterator();
		while (it.hasNext()) {
			String locationId = it.next();
			LocationInfo info = LocationInfoCollection.geti().get(locationId);
			String landscapeId = info.getLandscapeString();
			if (TextUtils.isEmpty(landscapeId)) continue;
			if (UriUtil.isFileUri(landscapeId) || landscapeId.startsWith("/")) {
				if (UriUtil.isFileUri(landscapeId)) landscapeId = landscapeId.replace("file://", "");
				usedList.add(landscapeId);
			}
		}

		String wallpaperId = WallpaperSettings.getSelectedLandscapeId();
		if (!TextUtils.isEmpty(wallpaperId) && (UriUtil.isFileUri(wallpaperId) || wallpaperId.startsWith("/"))) {
			usedList.add(wallpaperId.replace("file://", ""));
		}

		Host host = Host.getInstance();
		PhotoIO io = new PhotoIO(host);
		String landscapeDirPath = io.getCacheDirPath(4);
		File dir = new File(landscapeDirPath);
		// There is nothing to purge when the cache directory does not exist. listFiles may still
		// return null, and the check below handles that.
		if (!dir.exists()) return;

		File[] list = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				String absPath = f.getAbsolutePath();
				return !usedList.contains(absPath);
			}
		});

		if (list != null && list.length > 0) {
			int count = list.length;
			for (int i=0; i < count; i++) {
				File f = list[i];
				Log2.info("purging landscape, file: " + f.getPath());
				f.delete();
			}
		}
	}

	private void readFavoriteLocations() throws JSONException {

		AppSettings appSettings = Host.getInstance().getAppSettings();
		LocationManager locationManager = appSettings.getLocationManager();
		// When no favoriteLocations node exists, a default list of the six demo location ids is
		// fed to the location manager.
		JSONObject json = (JSONObject) JsonUtil.findValue(myJson, "favoriteLocations");

		if (json == null) {
			json = new JSONObject("" +
					"\t\t    {\t\t      " +
					"location: [ " +
					"\t\t\t\t{id:\"gn:3067696\"},\n" +
					"\t\t\t\t{id:\"gn:5128581\"},\n" +
					"\t\t\t\t{id:\"gn:2775220\"},\n" +
					"\t\t\t  \t{ id:\"gn:1850147\"},\n" +
					"\t\t\t  \t{ id:\"gn:5368361\"},\n" +
					"\t\t      \t{ id:\"gn:2643743\"}\n" +
					"\t\t\t\t]\n" +
					"\t\t    }");

		}

		locationManager.readJson(json);
		locationManager.apply();

		String homeLocationId = locationManager.getHomeId();
		// homeLocationSet records whether the loaded data named a home location.
		appSettings.homeLocationSet = locationManager.getHomeId() != null;

	}

	public void writeFavoriteLocations() {
		AppSettings appSettings = Host.getInstance().getAppSettings();
		LocationManager locationManager = appSettings.getLocationManager();
		// Replaces the favoriteLocations node rather than merging into it.
		JsonUtil.remove(myJson, "favoriteLocations");
		JSONObject json = new JSONObject();
		JsonUtil.set(myJson, "favoriteLocations", json);
		locationManager.writeJson(json);
	}

	private void readLandscapes () {
		AppSettings appSettings = Host.getInstance().getAppSettings();
		FavoriteLandscapes favs = appSettings.getFavoriteLandscapes();
		// Each load clears the favorites and refills them with every bundled landscape. The
		// default id then comes from landscapes/primary, or is com.yowindow.village when that is
		// absent.
		favs.clear();

		addBundledLandscapes();

		String defID = "com.yowindow.village";
		JSONObject jlandscapes = (JSONObject) JsonUtil.findValue(getInstance().getJson(), "landscapes");
		defID = JsonUtil.getString(jlandscapes, "primary", defID);

		favs.setDefaultId(defID);
		favs.apply();

	}

	private void addBundledLandscapes() {
		AppSettings appSettings = Host.getInstance().getAppSettings();
		FavoriteLandscapes favs = appSettings.getFavoriteLandscapes();

		BuiltInLandscapes.Item[] bundledInfos = BuiltInLandscapes.items;
		for (int i = 0; i < bundledInfos.length; i++) {
			BuiltInLandscapes.Item bundledInfo = bundledInfos[i];
			LandscapeInfo info = BuiltInLandscapes.createInfo("landscape", bundledInfo);
			// A bundled item is registered and added to the favorites only when createInfo returns
			// an info.
			if (info != null) {
				LandscapeInfoCollection.geti().put(info);
				favs.add(info.getId());
			}
		}
	}

	private void readWidgets() throws JSONException {
		WidgetRegistry widgetRegistry = Host.getInstance().getAppSettings().getWidgetRegistry();
		JSONObject jsonObject = (JSONObject)JsonUtil.findValue(myJson, "widgets");
		// Without a widgets node the registry is left as it was.
		if (jsonObject != null) {
			widgetRegistry.fromJson(jsonObject);
		}
	}

	private void writeWidgets() throws JSONException {
		WidgetRegistry widgetRegistry = Host.getInstance().getAppSettings().getWidgetRegistry();
		JsonUtil.remove(myJson, "widgets");
		JSONObject widgetsJObject = new JSONObject();
		myJson.put("widgets", widgetsJObject);
		widgetRegistry.toJson(widgetsJObject);
	}

	private void readUnitSystem() throws JSONException {
		JSONObject unitsJson = JsonUtil.findNode(myJson, "unitSystem");
		String value = null;
		if (unitsJson != null) {
			value = JsonUtil.getAttribute(unitsJson, "selected");
		}

		// The stored selected id is used, or else the formatter's default. An id the formatter
		// does not know, such as "xyz", is logged and replaced by "us". For "custom", the settings
		// in the customUnitSystem node are loaded before selection, and a missing node is only
		// logged.
		if (value == null) {
			value = NumberFormatter.getInstance().getDefaultId();
		}
		UnitSystem unitSystem = NumberFormatter.getInstance().getUnitSystem(value);
		if (unitSystem == null) {
			Log2.severe("Unexpected unit system, id=" + value);
			value = "us";
			unitSystem = NumberFormatter.getInstance().getUnitSystem(value);
		}
		if (StringUtils.equal(value, "custom")) {
			String customName = "customUnitSystem";
			JSONObject source = JsonUtil.findNode(unitsJson, customName);
			if (source == null) {
				Log2.severe(customName + " node missing");
			}
			else {
				unitSystem.readJson(source);
				unitSystem.apply();
			}
		}
		NumberFormatter.getInstance().select(value);
	}

	private void writeUnitSystem() throws JSONException {
		// For the custom system, its settings are written under customUnitSystem so that
		// readUnitSystem can restore them.
		JSONObject unitsJson = JsonUtil.createNode(myJson, "unitSystem");
		UnitSystem unitSystem = NumberFormatter.getInstance().getSelected();
		String unitSystemId = unitSystem.getId();
		JsonUtil.set(unitsJson, "selected", unitSystemId);
		if (StringUtils.equal(unitSystemId, "custom")) {
			String customName = "customUnitSystem";
			unitSystem.writeJson(JsonUtil.getNode(unitsJson, customName, true));
		}

	}

	private EventListener onLocationManagerChange = new EventListener() {
		@Override
		public void onEvent (Event e) {

			// Throws if fired off the main thread. Otherwise it writes both location nodes and
			// then invalidates the tree.
			if (Dispatcher.getInstance().mainThread.getThread() != Thread.currentThread()) {
				throw new RuntimeException("Not a main thread");
			}

			Options.getMainThreadInstance().writeLocations();
			Options.getMainThreadInstance().writeFavoriteLocations();
			Options.getMainThreadInstance().invalidate();
		}
	};

	@UiThread
	static public Options getMainThreadInstance() {
		// Returns the same instance as getInstance, but throws when called off the main thread.
		if (Thread.currentThread() != Dispatcher.getInstance().mainThread.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		return getInstance();
	}

	/**
	 * Creates the instance lazily with no locking.
	 */
	static public Options getInstance() {
		if (instance == null) {
			instance = new Options();
		}
		return instance;
	}

	static public Options getInstanceFor(boolean checkMainThread) {

		// Lets callers choose whether to assert the main thread. Both paths return the same
		// instance.
		if (checkMainThread) {
			return getMainThreadInstance();
		}
		return getInstance();
	}
	private static Options instance;
}

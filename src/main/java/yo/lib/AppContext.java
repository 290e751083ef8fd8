package yo.lib;

import java.util.HashMap;

import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureManager;

import yo.lib.ui.weather.WeatherIconPicker;

/**
 * The library's state for one stage thread (the app's or a wallpaper engine's GL thread):
 * create() binds it to the thread, getInstance() returns the one of the calling thread. Also the
 * names of the app's folders.
 */
public class AppContext {
	/**
	 * Folder of the app on external storage.
	 */
	public static final String appDirName = "YoWindow";
	/**
	 * Folder of the user's landscape files, relative to external storage.
	 */
	public static final String landscapesDir = appDirName + "/landscapes";
	/**
	 * Folder of cached landscapes, relative to a cache or files folder.
	 */
	public static final String cacheLandscapesDir = "landscapes";

	private static final HashMap<Thread, AppContext> ourInstances = new HashMap<Thread, AppContext>();

	/**
	 * Set once the renderer has loaded it.
	 */
	public TextureAtlas uiAtlas;
	public TextureManager textureManager = new TextureManager();

	private Thread myThread;
	private WeatherIconPicker myWeatherIconPicker = new WeatherIconPicker();

	private AppContext(Thread thread) {
		myThread = thread;
	}

	/**
	 * A thread has at most one context; a second create() replaces the first.
	 */
	public static AppContext create(Thread thread) {
		AppContext context = new AppContext(thread);
		synchronized (ourInstances) {
			ourInstances.put(thread, context);
		}
		return context;
	}

	/**
	 * null on a thread without a context.
	 */
	public static AppContext getInstance() {
		synchronized (ourInstances) {
			return ourInstances.get(Thread.currentThread());
		}
	}

	public void dispose() {
		synchronized (ourInstances) {
			if (ourInstances.get(myThread) == this) ourInstances.remove(myThread);
		}
		uiAtlas = null;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		return myWeatherIconPicker;
	}
}

/*
 * Tests location loading and weather caching against a ServerStandIn. Setup makes sure the
 * Dispatcher and YoServer singletons exist and point at a new server. Teardown unfreezes the clock
 * and lifts the internet lock, both of which are global. Everything runs on Robolectric's main
 * looper: runToEnd starts a task, and waitFor idles the looper every 20 ms until a condition
 * holds, throwing after ten seconds. The tests cover loading a location's info and weather,
 * reloading once the cache is stale, and holding loads while the internet lock is set.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Dispatcher;
import rs.lib.net.InternetAccessLock;
import rs.lib.task.Task2;
import rs.lib.time.DateUtils;

import stubs.ServerStandIn;

import yo.lib.model.server.YoServer;
import yo.lib.model.weather.RequestNodeAccess;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;

// Robolectric: locations, weather loads and their timers run on the main looper.
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * The id under which the info, the location and its weather nodes are looked up.
	 */
	private static final String OXFORD = "gn:2640729";
	private ServerStandIn myServer;

	@Before
	public void setUp() throws Exception {
		// These singletons are static and can survive from an earlier test, so each is only
		// created when absent.
		if (Dispatcher.get() == null) Dispatcher.init(RuntimeEnvironment.getApplication());
		myServer = ServerStandIn.start(0);
		// On later tests YoServer already exists and is pointed at this test's new server.
		if (YoServer.geti() == null) YoServer.instantiate(myServer.getUrl());
		else YoServer.geti().setServerUrl(myServer.getUrl());
		// The manifest's Host starts with the test; its init purges cached locations it does not know.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		myServer.stop();
		// Clears any frozen date, so later code sees real time again.
		DateUtils.setFrozenDate(null);
		InternetAccessLock.setLocked(false);
	}

	/**
	 * A location added by id gets its info from the server, then its current weather and
	 * forecast; both are cached with the server's max-age and reloaded once it plus 65 s has passed.
	 */
	@Test
	public void locationLoadsInfoAndWeatherAndReloadsWhenTheCacheGoesStale() throws Exception {
		// The info is loaded first, so the collection knows the location before the manager and
		// the Location use it.
		ServerLocationInfoLoadTask infoTask = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(OXFORD));
		runToEnd(infoTask);
		assertEquals("Oxford", LocationInfoCollection.geti().get(OXFORD).getName());

		LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
		manager.add("2640729");
		final Location location = new Location(manager, "test");
		location.setLocationId(OXFORD);
		location.weather.current.setAutoUpdate(true);
		location.weather.forecast.setAutoUpdate(true);
		// Both parts are set to auto-update; the test waits until both hold data.
		waitFor(() -> location.weather.current.have() && location.weather.forecast.have());

		JSONObject node = WeatherManager.geti().getRequestNode(OXFORD, "current", false);
		// The node is expected to hold a cache age of 1800 - 65 = 1735 s.
		assertEquals(1800 - 65, RequestNodeAccess.getHttpCacheAgeSec(node));
		Date downloadTime = RequestNodeAccess.parseDownloadTimeGmt(node);

		// 1801 s after the download is past both 1735 and 1800 s, so the node is stale on either
		// reading.
		final Date later = new Date(downloadTime.getTime() + 1801 * 1000L);
		// Freezing DateUtils makes the reload's download time exactly later, so equality shows
		// that a reload happened.
		DateUtils.setFrozenDate(later);
		// Advances the looper clock by 1801 s so the updaters' timers fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1801));
		waitFor(() -> later.equals(RequestNodeAccess.parseDownloadTimeGmt(WeatherManager.geti().getRequestNode(OXFORD, "current", false)))
			&& !WeatherManager.geti().isLoading(OXFORD, "forecast"));
		location.dispose();
	}

	/**
	 * While the internet access lock is set, nothing loads. Once it opens, the stale node is
	 * reloaded; the server's error is recorded and the cached weather is kept.
	 */
	@Test
	public void lockHoldsTheLoadAndAServerErrorKeepsTheStaleWeather() throws Exception {
		// The cached node is one hour old, enough for the updater to treat it as stale.
		Date old = new Date(DateUtils.getNow().getTime() - 3600 * 1000L);
		JSONObject stale = new JSONObject().put("temperature", new JSONObject().put("value", 7))
			.put("downloadTime", DateUtils.formatIsoDateTimeOffset(old, Float.NaN));
		WeatherManager.geti().setWeatherNode("gn:1", "current", stale);
		InternetAccessLock.setLocked(true);
		WeatherUpdater updater = new WeatherUpdater(new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test"));
		updater.setRequest(new WeatherRequest("gn:1", "current"));
		// With the lock set, starting the updater and idling the looper must not begin a load.
		updater.run(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(WeatherManager.geti().isLoading("gn:1", "current"));

		InternetAccessLock.setLocked(false);
		// Unlocking starts the held load at once, because isLoading is true before any idling.
		assertTrue(WeatherManager.geti().isLoading("gn:1", "current"));
		waitFor(() -> !WeatherManager.geti().isLoading("gn:1", "current"));
		JSONObject node = WeatherManager.geti().getRequestNode("gn:1", "current", false);
		// The failed reload records its error in the node while keeping the cached temperature of
		// 7.
		assertEquals("loadError", node.getJSONObject("error").getString("id"));
		assertEquals(7, node.getJSONObject("temperature").getInt("value"));
		updater.run(false);
	}

	/**
	 * Unlike Runnable-style interfaces, this one may throw, so lambdas and method references such
	 * as task::isFinished fit it.
	 */
	private interface Condition {
		boolean holds() throws Exception;
	}

	private static void runToEnd(Task2 task) throws Exception {
		task.start();
		waitFor(task::isFinished);
	}

	/**
	 * The deadline is checked before each idle. Once it passes, an AssertionError "timed out" is
	 * thrown, even if the condition was close to holding.
	 */
	private static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}

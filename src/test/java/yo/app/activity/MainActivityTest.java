package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.app.AppTestEnv.PRAGUE;
import static yo.app.AppTestEnv.TIMEOUT_MS;
import static yo.app.AppTestEnv.awaitStart;
import static yo.app.AppTestEnv.idle;
import static yo.app.AppTestEnv.startServerWithHome;
import static yo.app.AppTestEnv.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.Log2;
import rs.lib.controls.Button;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Quad;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geom.Point;
import rs.lib.text.TextField;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.ui.PageScroller;

import stubs.ServerStandIn;

import yo.app.AppController;
import yo.app.AppTestEnv.Condition;
import yo.app.badge.ChristmasBadge;
import yo.app.badge.EggHuntBadge;
import yo.app.badge.InventoryView;
import yo.app.hud.PanelHost;
import yo.app.hud.ScrollablePanel;
import yo.host.Host;
import yo.host.config.EditionState;
import yo.host.model.AppSettings;
import yo.host.storage.Options;
import yo.host.storage.settings.HudStateOption;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.RateDialog;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.AppContext;
import yo.lib.landscapes.VillageLandscape;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.skyeraser.core.TestLandscapes;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.SkyLandscape;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.forecastPanel.DayTile;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.timeBar.TimeBar;

/**
 * MainActivity → MainFragment → MainController → RootView → stage, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BERLIN = "2950159";
    private static final String TOKYO = "1850147";
    private static final String LONDON = "2643743";

    private ServerStandIn server;
    /**
     * Set by start. Tests that destroy the activity themselves null it, so tearDown does not
     * destroy it a second time.
     */
    private ActivityController<MainActivity> activityController;

    @Before
    public void setUp() throws Exception {
        server = startServerWithHome(true);
    }

    @After
    public void tearDown() {
        // debugStage is static, so a test that turned it on must not leave it on for the next
        // test.
        Log2.debugStage = false;
        if (activityController != null) {
            activityController.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void startShowsLandscapeWithHomeWeather() throws Exception {
        AppController app = start(launcherIntent());
        assertNotNull(app.getRootController().stageView.yoStage.getLandscape());
        assertEquals(LocationUtil.normalizeId(PRAGUE), app.getModel().getLocation().getResolvedId());
        assertTrue(app.getModel().getMomentModel().weather.have);
        // the HUD's art is the one for the UI scale (the plain atlas is drawn for scale 1)
        float s = app.getRootController().getStage().getUiManager().dpiScale;
        // The atlas belongs to the GL thread, so its texture width is read there.
        int width = onGl(new Callable<Integer>() {
            public Integer call() {
                return AppContext.getInstance().uiAtlas.getTexture("round-rect").getWidth();
            }
        });
        assertEquals(64 * s, width, 0);
    }

    @Test
    public void openIntentSelectsTheGivenLocation() throws Exception {
        Intent intent = new Intent("open");
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("locationId", BERLIN);
        AppController app = start(intent);
        // The ids are compared through normalizeId, the form in which the model reports resolved
        // ids.
        assertEquals(LocationUtil.normalizeId(BERLIN), app.getModel().getLocation().getResolvedId());
    }

    @Test
    public void openIntentsWhileRunningSwitchThePlaceAndAnUnknownIdChangesNothing() throws Exception {
        final AppController app = start(launcherIntent());
        final LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
        for (String id : new String[] {TOKYO, LONDON}) {
            final ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(id));
            task.start();
            waitFor(() -> task.isFinished());
            lm.add(task.getInfo().getId());
        }
        lm.apply();
        String selected = lm.getSelectedId();
        // 9999999 was never loaded, so its selection fails, leaving Prague shown and the selected
        // id unchanged.
        open("9999999", "date", "2026-12-19");
        // the posted selection has started (and failed) once the GL thread has run twice
        onGl(() -> null);
        onGl(() -> null);
        // The wait screen raised for the failed attempt must be hidden before the unchanged
        // location is checked.
        waitFor(() -> !app.getScreenController().getWaitScreenController().getWaitScreen().isVisible());
        assertEquals(LocationUtil.normalizeId(PRAGUE), app.getModel().getLocation().getResolvedId());
        assertEquals(selected, lm.getSelectedId());
        // Each known place is opened with either a date or a time extra. The wait ends only when
        // the model shows it, the manager has it selected and its current weather has loaded.
        for (final String[] link : new String[][] {{TOKYO, "date", "2026-12-19"}, {LONDON, "time", "2026-12-19T15:30:00"}}) {
            open(link[0], link[1], link[2]);
            final String id = link[0];
            waitFor(() -> LocationUtil.normalizeId(id).equals(app.getModel().getLocation().getResolvedId())
                && LocationUtil.normalizeId(id).equals(lm.getSelectedId()) && app.getModel().getLocation().weather.current.have());
        }
    }

    @Test
    public void organizerPicksShowAndAreReadBackAfterARestart() throws Exception {
        // Writes a photo landscape into the app's files and returns its landscape string, the
        // third pick next to two built-in landscapes.
        String photo = TestLandscapes.save(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg"), "picture.main", "Beach");
        final File options = new File(Options.getInstance().path);
        // the Options of an earlier test in this JVM may hold a save whose end was never posted back
        ReflectionHelpers.setField(Options.getInstance(), "saveTask", null);
        // For each pick: deliver it, wait until it is shown and written to disk, then reload
        // Options from the file and restart to see the pick read back.
        for (final String landscape : new String[] {SkyLandscape.ID, VillageLandscape.ID, photo}) {
            final AppController app = start(launcherIntent());
            // The landscape reaches the fragment as an activity result with request code 3 and the
            // selectedLandscapeString extra.
            fragment().onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeString", landscape));
            waitFor(() -> landscape.equals(shownLandscape(app)) && saved(options, landscape));
            activityController.pause().stop().destroy();
            // Clearing the in-memory JSON before load makes the restart depend on what was written
            // to the file, not on what was left in memory.
            Options.getInstance().setJson(new JSONObject());
            Options.getInstance().load();
            final AppController restarted = start(launcherIntent());
            waitFor(() -> landscape.equals(shownLandscape(restarted)));
            activityController.pause().stop().destroy();
            // Nulled because this activity is already destroyed, so tearDown skips it.
            activityController = null;
        }
    }

    @Test
    public void backClosesTheStageDebuggerFirstThenLeaves() throws Exception {
        start(launcherIntent());
        // With the stage debugger on, the first back press only turns it off, and does so
        // asynchronously, so the activity is not finishing yet.
        Log2.debugStage = true;
        activityController.get().onBackPressed();
        assertFalse(activityController.get().isFinishing());
        waitFor(new Condition() {
            public boolean done() {
                return !Log2.debugStage;
            }
        });
        // With debugStage off, the same back press now finishes the activity.
        activityController.get().onBackPressed();
        assertTrue(activityController.get().isFinishing());
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        start(launcherIntent());
        MainFragment fragment = fragment();
        // The static flag is saved and restored in finally, so this test gets the dialog with a
        // rate button without changing other tests.
        boolean ratingBar = RateDialog.useRatingBar;
        RateDialog.useRatingBar = false;
        try {
            fragment.getRateDialog().show(true);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            dialog.findViewById(yo.app.R.id.rate_button).performClick();
        } finally {
            RateDialog.useRatingBar = ratingBar;
        }
        Intent started = shadowOf(activityController.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(AppSettings.getStoreUrl(), started.getDataString());
    }

    @Test
    public void hudScrollsBetweenItsTwoPages() throws Exception {
        start(launcherIntent());
        // Both are looked up on the GL thread by class and name.
        ScrollablePanel hud = (ScrollablePanel)find(ScrollablePanel.class, "hud");
        TimeBar timeBar = (TimeBar)find(TimeBar.class, "timeBar");
        // Starts from the expanded state, whatever page the HUD opened on.
        expandHud();
        assertTrue(hud.isAtTop());
        // dragged up by the header, the panels go and the collapsed state is saved
        drag(center(find(DisplayObject.class, "infoPanel")), 0, -300);
        assertFalse(hud.isAtTop());
        // A negative global y means the time bar has moved above the top edge of the stage.
        assertTrue(globalY(timeBar) < 0);
        assertFalse(HudStateOption.isExpanded());
        // dragged down by the folder, they come in again
        expandHud();
        assertTrue(hud.isAtTop());
        // below the header (112) and the forecast (96), in design pixels at the UI scale
        float s = fragment().getController().getRootController().getStage().getUiManager().dpiScale;
        // For example, at s = 1 the bar sits at 208, and at s = 0.5 at 104. One pixel of tolerance
        // covers rounding.
        assertEquals((112 + 96) * s, globalY(timeBar), 1);
        assertTrue(HudStateOption.isExpanded());
        // at rest nothing covers the landscape, as at the start
        for (DisplayObject child : ((DisplayObjectContainer)find(PanelHost.class, "panelHost")).children) {
            assertFalse(child instanceof Quad);
        }
    }

    @Test
    public void pullDownPastSixtyDpReloadsTheWeather() throws Exception {
        AppController app = start(launcherIntent());
        // A one-element array lets the anonymous listener count. Each new current-weather task
        // fires onNewTask once.
        final int[] loads = {0};
        app.getModel().getLocation().weather.current.onNewTask.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                loads[0]++;
            }
        });
        // a point on the header beside its buttons (the controls keep their touches), in design
        // pixels times the UI scale
        float s = fragment().getController().getRootController().getStage().getUiManager().dpiScale;
        // Both pulls start from the same point. The 40-pixel pull must start no load, and the
        // 100-pixel one exactly one.
        drag(new Point(20 * s, 100 * s), 0, 40);
        assertEquals(0, loads[0]);
        drag(new Point(20 * s, 100 * s), 0, 100);
        assertEquals(1, loads[0]);
    }

    @Test
    public void timeBarDragSeeksTimeAndLiveGoesBackToNow() throws Exception {
        AppController app = start(launcherIntent());
        Moment moment = app.getModel().getMomentModel().moment;
        expandHud();
        final TimeBar timeBar = (TimeBar)find(TimeBar.class, "timeBar");
        // The cursor moves 100 pixels right, or left when it sits at x 160 or more. For example, a
        // cursor at 300 goes to 200 and one at 100 goes to 200.
        Point cursor = center(timeBar.getCursor());
        Point to = new Point(cursor.x < 160 ? cursor.x + 100 : cursor.x - 100, cursor.y);
        drag(cursor, to.x - cursor.x, 0);
        assertFalse(moment.isLive());
        // The bar's x for the moment's time, read on the GL thread, must land within a pixel of
        // where the drag ended.
        float x = onGl(new Callable<Float>() {
            public Float call() {
                return timeBar.localToGlobal(new Point(timeBar.getXForTime(timeBar.getMoment().getLocalTime()), 0)).x;
            }
        });
        assertEquals(to.x, x, 1);
        // Polled until visible, so the tap lands on a shown button.
        final DisplayObject live = find(DisplayObject.class, "yo-live-button");
        waitFor(new Condition() {
            public boolean done() {
                return live.isVisible();
            }
        });
        tap(center(live));
        // and stays live: the tap on the button is not also a tap on the landscape (which plays the day)
        for (int i = 0; i < 20; i++) idle();
        assertTrue(moment.isLive());
    }

    @Test
    public void forecastRowKeepsItsTouches() throws Exception {
        AppController app = start(launcherIntent());
        Moment moment = app.getModel().getMomentModel().moment;
        expandHud();
        // a drag on the row scrolls it and leaves the time
        DisplayObject today = find(DayTile.class, "day_0");
        Point p = center(today);
        // A 100-pixel drag to the left on the first day tile.
        drag(p, -100, 0);
        assertTrue(moment.isLive());
        assertTrue(center(today).x < p.x);
        // a tap on a day shows it at 12:00, and it stays (no day playback after it)
        tap(center(find(DayTile.class, "day_1")));
        for (int i = 0; i < 20; i++) idle();
        assertFalse(app.getFeatureController().isActive());
        // Day 1 is the day after today, so daysBetween the moment's time and its local date is 1.
        // The time of day is 12 × 3600000 ms, which is noon.
        assertEquals(1, DateUtils.daysBetween(moment.getLocalTime(), moment.getLocalDate()));
        assertEquals(12 * 3600000L, moment.getLocalTime().getTime() - DateUtils.startOfDayMillis(moment.getLocalTime()));
    }

    @Test
    public void freeEditionTilesShowTheDayLimit() throws Exception {
        start(launcherIntent());
        // Past the free limit a tile shows the unknown marker twice, joined by a slash. The last
        // tile inside it, index FREE_WEATHER_DAYS − 1, does not.
        String unknown = WeatherUtil.UNKNOWN + " / " + WeatherUtil.UNKNOWN;
        assertFalse(texts(find(DayTile.class, "day_" + (EditionState.FREE_WEATHER_DAYS - 1))).contains(unknown));
        assertTrue(texts(find(DayTile.class, "day_" + EditionState.FREE_WEATHER_DAYS)).contains(unknown));
    }

    @Test
    public void inspectorFolderOpensWithTheWeatherDetailsInTheFullEdition() throws Exception {
        AppController app = start(launcherIntent());
        // A null name matches the first InspectorFolder met in the depth-first walk of the stage.
        final InspectorFolder folder = (InspectorFolder)find(InspectorFolder.class, null);
        // the free edition offers the full version instead
        tap(folderSpot());
        for (int i = 0; i < 20; i++) idle();
        assertFalse(folder.isOpen());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // the tap is the thermometer's, not also one on the landscape (which plays the day)
        assertFalse(app.getFeatureController().isActive());
        // Reset in finally so later tests run in the free edition again.
        Host.getInstance().getAppSettings().getEditionState().setUnlocked(true);
        try {
            tap(folderSpot());
            waitFor(new Condition() {
                public boolean done() {
                    return folder.isOpen();
                }
            });
            String texts = texts(folder.getFullView());
            Weather weather = app.getModel().getMomentModel().weather;
            assertTrue(texts, texts.contains(WeatherUtil.formatDescription(weather)));
            assertTrue(texts, texts.contains(WeatherUtil.formatTemperature(weather, false)));
        } finally {
            Host.getInstance().getAppSettings().getEditionState().setUnlocked(false);
        }
    }

    @Test
    public void badgesShowTheChristmasCountdownAndTheEggHunt() throws Exception {
        Calendar c = new GregorianCalendar();
        c.set(c.get(Calendar.YEAR), Calendar.DECEMBER, 20, 12, 0);
        // The frozen date makes the countdown a fixed value, so the badge text can be checked for
        // 4. At this time of year neither the egg hunt badge nor the inventory is present.
        DateUtils.setFrozenDate(c.getTime());
        try {
            start(launcherIntent());
            DisplayObject christmas = find(ChristmasBadge.class, null);
            assertTrue(texts(christmas).contains("4"));
            assertNull(find(EggHuntBadge.class, null));
            assertNull(find(InventoryView.class, null));
            activityController.pause().stop().destroy();
            activityController = null;
            // With an April day frozen instead, the egg hunt badge appears and the Christmas badge
            // does not.
            DateUtils.setFrozenDate(new GregorianCalendar(2025, Calendar.APRIL, 21, 12, 0).getTime());
            start(launcherIntent());
            assertNotNull(find(EggHuntBadge.class, null));
            assertNull(find(ChristmasBadge.class, null));
            // the hint turns the planet of the inventory on the HUD
            tap(center(find(EggHuntBadge.class, null)));
            final DisplayObject planet = ((InventoryView)find(InventoryView.class, null)).getPlanetPanel().planetHost.getContent();
            // The rotation is sampled before waiting, so any change shows that the hint has turned
            // the planet.
            final float rotation = planet.getRotation();
            waitFor(new Condition() {
                public boolean done() {
                    return planet.getRotation() != rotation;
                }
            });
            // and the screen closes after it without a fault
            activityController.pause().stop().destroy();
            activityController = null;
        } finally {
            // The frozen date is static, so it is cleared even when an assertion fails.
            DateUtils.setFrozenDate(null);
        }
    }

    @Test
    public void overflowMenuItemsOpenTheirTargets() throws Exception {
        AppController app = start(launcherIntent());
        expandHud();
        MainActivity activity = activityController.get();
        // The permission and a resolvable live-wallpaper chooser are set up so the items under
        // test find what they need to start their intents.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent chooser = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(chooser, new ResolveInfo());
        // Each item is located by its adapter item id, not by its position in the list.
        int[] ids = {7, 1, 2, 5, 11};
        for (int id : ids) {
            openMenu();
            ListView list = (ListView)popup().findViewById(yo.app.R.id.overflow_menu_list);
            int position = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItemId(i) == id) position = i;
            }
            assertTrue("no item " + id, position != -1);
            list.performItemClick(null, position, id);
            // share waits for a frame of the screen to be stored
            Intent started = null;
            // Up to 200 idle rounds, each 50 ms of looper time and 20 ms of sleep, are allowed for
            // the item's activity to start.
            for (int i = 0; i < 200 && started == null; i++) {
                idle();
                started = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull("item " + id, started);
            if (id == 7) assertEquals(LocationPropertiesActivity.class.getName(), started.getComponent().getClassName());
            if (id == 1) assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
            if (id == 2) {
                // The started intent is a chooser, so the send intent itself is its EXTRA_INTENT.
                Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Prague"));
                // with the picture of the screen, readable through the app's file provider
                Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
                assertEquals("image/png", send.getType());
                // Decoding the stream shows that the URI resolves through the content resolver to
                // a readable image.
                assertNotNull(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(picture)));
            }
            if (id == 5) {
                assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
                ComponentName service = started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
                assertEquals("yo.wallpaper.Wallpaper", service.getClassName());
                assertEquals(activity.getPackageName(), service.getPackageName());
            }
            if (id == 11) {
                // The mail item is also wrapped in a chooser, and the inner intent is a SENDTO
                // addressed to the help address.
                Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SENDTO, mail.getAction());
                assertEquals("help@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            }
        }
        // the menu's header: refresh loads the weather again, alarm opens the alarm list
        final int[] loads = {0};
        app.getModel().getLocation().weather.current.onNewTask.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                loads[0]++;
            }
        });
        // Refresh must start exactly one new weather task.
        openMenu();
        popup().findViewById(yo.app.R.id.refresh).performClick();
        waitFor(new Condition() {
            public boolean done() {
                return loads[0] == 1;
            }
        });
        openMenu();
        popup().findViewById(yo.app.R.id.alarm).performClick();
        assertEquals(AlarmListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Taps the header's menu button and waits for the menu.
     */
    private void openMenu() throws Exception {
        // The menu button is found by name and tapped at its centre. The menu opens as a separate
        // Android window, which popup() reads.
        tap(center(find(Button.class, "menuButton")));
        waitFor(new Condition() {
            public boolean done() {
                return popup().findViewById(yo.app.R.id.overflow_menu_list) != null;
            }
        });
    }

    @Test
    public void settingsResultsAreHandledOnReturn() throws Exception {
        start(launcherIntent());
        MainActivity activity = activityController.get();
        // A resolvable daydream settings activity is registered so that result 6 can start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.DREAM_SETTINGS"), new ResolveInfo());
        fragment().openSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // 5: the detailed report by mail
        activityController.pause();
        // The first result is delivered while the activity is paused, and the mail intent is
        // checked after resume.
        shadowOf(activity).receiveResult(settings, 5, null);
        activityController.resume();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("reports@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // 6: the daydream settings
        shadowOf(activity).receiveResult(settings, 6, null);
        assertEquals("android.settings.DREAM_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // 3: the redeem code dialog
        shadowOf(activity).receiveResult(settings, 3, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Builds and fully sets up a fresh activity, keeps it for tearDown, and waits until its app
     * has started and shows the weather.
     */
    private AppController start(Intent intent) throws Exception {
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return awaitStart(fragment().getController());
    }

    /**
     * Sends an open intent to the running activity through newIntent. The id goes in with the gn:
     * prefix, and extra names the date or time extra that carries value.
     */
    private void open(String id, String extra, String value) {
        Intent intent = new Intent("open");
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("locationId", "gn:" + id);
        intent.putExtra(extra, value);
        activityController.newIntent(intent);
    }

    /**
     * Whether the options file, once the pending save has run, holds landscape as Prague's. (The
     * save is run here: one posted by an earlier test in this JVM may never run.)
     */
    private static boolean saved(File file, String landscape) {
        // apply runs the pending save now. A missing or partly written file makes reading or
        // parsing throw, which counts as not saved yet.
        Options.getInstance().apply();
        try {
            JSONArray locations = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONObject("locations").getJSONArray("location");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                // Prague's entry is matched by its normalized server id. Its landscape is
                // normalized as in shownLandscape before it is compared.
                if (LocationUtil.normalizeId(PRAGUE).equals(location.getJSONObject("server").getString("id"))) {
                    return landscape.equals(LandscapeInfo.normalizeUrl(location.optString("landscape")));
                }
            }
        } catch (IOException | JSONException e) {
            // not saved yet
        }
        return false;
    }

    private static String shownLandscape(AppController app) {
        // Normalized so that built-in ids and photo paths compare equal to the strings the test
        // picked.
        return LandscapeInfo.normalizeUrl(app.getRootController().stageView.yoStage.getLandscape().info.getLandscapeString());
    }

    /**
     * Unlike java.util.concurrent.Callable, call declares no checked exception, so the GL
     * callables and lambdas need no throws clause.
     */
    private interface Callable<T> {
        T call();
    }

    /**
     * Runs c on the GL thread, where the stage lives, and returns its result.
     */
    private <T> T onGl(final Callable<T> c) throws Exception {
        return onGl(c, true);
    }

    /**
     * With clockRuns false the main looper runs only what is due while waiting, so its clock (the
     * one event times and timers read) does not move however long the GL thread takes.
     */
    private <T> T onGl(final Callable<T> c, boolean clockRuns) throws Exception {
        // Slot 0 receives the result and slot 1 any throwable from the GL thread; the latch lets
        // the test thread wait for either.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        fragment().getController().getRootController().view.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = c.call();
                } catch (Throwable t) {
                    result[1] = t;
                }
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Polls every 10 ms, pumping the main looper between polls in the chosen way, and fails
        // once TIMEOUT_MS has passed.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (clockRuns) {
                idle();
            } else {
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        }
        // A throw inside c surfaces here as a RuntimeException on the test thread.
        if (result[1] != null) throw new RuntimeException((Throwable)result[1]);
        return (T)result[0];
    }

    private DisplayObject find(final Class<?> type, final String name) throws Exception {
        return onGl(new Callable<DisplayObject>() {
            public DisplayObject call() {
                return find(fragment().getController().getRootController().getStage(), type, name);
            }
        });
    }

    /**
     * A depth-first walk, parent before children, where the first match wins. A null name matches
     * any object of the type.
     */
    private static DisplayObject find(DisplayObject dob, Class<?> type, String name) {
        if (type.isInstance(dob) && (name == null || name.equals(dob.name))) return dob;
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer)dob).children) {
                DisplayObject found = find(child, type, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The texts of the visible text fields under dob.
     */
    private String texts(final DisplayObject dob) throws Exception {
        return onGl(new Callable<String>() {
            public String call() {
                StringBuilder sb = new StringBuilder();
                texts(dob, sb);
                return sb.toString();
            }
        });
    }

    private static void texts(DisplayObject dob, StringBuilder sb) {
        // Invisible subtrees are skipped as a whole, so text on hidden objects is left out.
        if (!dob.isVisible()) return;
        if (dob instanceof TextField) sb.append(((TextField)dob).getText()).append('\n');
        if (dob instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer)dob).children) texts(child, sb);
        }
    }

    private Point center(final DisplayObject dob) throws Exception {
        return onGl(new Callable<Point>() {
            public Point call() {
                // The middle of the object's own box, given in stage coordinates.
                return dob.localToGlobal(new Point(dob.getWidth() / 2, dob.getHeight() / 2));
            }
        });
    }

    private float globalY(final DisplayObject dob) throws Exception {
        return onGl(new Callable<Float>() {
            public Float call() {
                return dob.localToGlobal(new Point(0, 0)).y;
            }
        });
    }

    /**
     * Down time of the current gesture. Every later event of the gesture reuses it, as
     * MotionEvent.obtain expects.
     */
    private long downTime;

    /**
     * A touch on the app's GL view, as the system delivers it; waits until the stage has had it,
     * without moving the clock, so how fast the machine is changes neither taps nor drag speeds.
     */
    private void touch(int action, float x, float y) throws Exception {
        // The time is read from the Robolectric-controlled clock, and touches leave it still, so a
        // gesture's events carry the same times on any machine.
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
        fragment().getController().getRootController().view.dispatchTouchEvent(e);
        e.recycle();
        // An empty GL task, run with clockRuns false, waits for one round on the GL thread without
        // moving the clock.
        onGl(new Callable<Object>() {
            public Object call() {
                return null;
            }
        }, false);
    }

    private void tap(Point p) throws Exception {
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
    }

    private void drag(Point from, float dx, float dy) throws Exception {
        touch(MotionEvent.ACTION_DOWN, from.x, from.y);
        // Ten equal steps: a drag by (0, 300) moves through 30, 60 and so on up to 300 pixels
        // down, ending exactly on the target.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, from.x + dx * i / 10, from.y + dy * i / 10);
        }
        touch(MotionEvent.ACTION_UP, from.x + dx, from.y + dy);
        // Ten idle rounds let the effects of the release run before the HUD is checked.
        for (int i = 0; i < 10; i++) idle();
        // the HUD glides to its page on GL frames; the next touch must find it there
        final ScrollablePanel hud = (ScrollablePanel)find(ScrollablePanel.class, "hud");
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // When no HUD is found the wait is skipped. Otherwise the check repeats on the GL thread
        // until it passes or TIMEOUT_MS runs out.
        while (hud != null && !onGl(new Callable<Boolean>() {
            public Boolean call() {
                PageScroller scroller = hud.getScroller();
                // At rest the position is minus the page index times the page size, for example
                // -400 on page 1 with 400-pixel pages.
                return scroller.getPosition() == -scroller.getPageIndex() * scroller.getPageSize();
            }
        })) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * The centre of the inspector folder's shown part, its temperature indicator (the folder spans
     * the stage's width but takes touches only on what it shows).
     */
    private Point folderSpot() throws Exception {
        final DisplayObject folder = find(InspectorFolder.class, null);
        // The search stays inside the folder, so the indicator found is the folder's own.
        return center(onGl(new Callable<DisplayObject>() {
            public DisplayObject call() {
                return find(folder, TemperatureIndicator.class, null);
            }
        }));
    }

    /**
     * Drags the HUD down by the inspector folder, which shows its panels (whatever page it was on).
     */
    private void expandHud() throws Exception {
        // A 300-pixel pull downward, starting on the folder's shown part.
        drag(folderSpot(), 0, 300);
    }

    /**
     * The content of the popup window on top.
     */
    private static View popup() {
        // The window views are read by reflection, and the last one is taken as the window on top.
        java.util.List<View> views = ReflectionHelpers.callInstanceMethod(WindowManagerGlobal.getInstance(), "getWindowViews");
        return views.get(views.size() - 1);
    }

    private MainFragment fragment() {
        // Looked up again on each call, because tests replace the activity between starts.
        return (MainFragment)activityController.get().getFragmentManager().findFragmentByTag("main");
    }

    private static Intent launcherIntent() {
        // The same intent a launcher sends, aimed at MainActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return intent;
    }

}

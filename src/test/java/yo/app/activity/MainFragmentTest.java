package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.app.AppTestEnv.awaitStart;
import static yo.app.AppTestEnv.idle;
import static yo.app.AppTestEnv.startServerWithHome;
import static yo.app.AppTestEnv.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.gl.host.ShadowGLSurfaceView;
import rs.lib.json.JsonUtil;
import rs.lib.text.TextField;
import rs.lib.unit.NumberFormatter;

import stubs.ServerStandIn;

import yo.app.AppController;
import yo.app.AppTestEnv.Condition;
import yo.app.R;
import yo.host.Host;
import yo.host.storage.Options;
import yo.host.ui.location.organizer.LocationOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.options.SettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.forecastPanel.DayTile;

/**
 * The locations and settings screens as the running app opens them, and their results back in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGLSurfaceView.class})
public class MainFragmentTest {
    private static final String OSLO = "gn:3143244";
    private static final String INNSBRUCK = "gn:2775220";
    private static final String LISBON = "gn:2267057";
    private static final String BERLIN = "gn:2950159";
    private static final String MADRID = "gn:3117735";

    private ServerStandIn server;
    private ActivityController<MainActivity> activityController;
    private Intent organizerIntent;

    @Before
    public void setUp() throws Exception {
        server = startServerWithHome(true);
    }

    @After
    public void tearDown() throws Exception {
        // A weather load still running at the end would lose its answer with the looper's queue and
        // stay registered with the process-wide weather manager, so a later test would wait on it.
        waitFor(() -> {
            for (String id : LocationInfoCollection.geti().cloneCollectedIds()) {
                if (WeatherManager.geti().isLoading(id, "current") || WeatherManager.geti().isLoading(id, "forecast")) return false;
            }
            return true;
        });
        if (activityController != null) {
            activityController.pause().stop().destroy();
        }
        server.stop();
        // The options outlive the test's host: the next host starts from the defaults again.
        Options.getInstance().setJson(new JSONObject());
    }

    /**
     * The HUD's location button opens the organizer; a place searched from the gazetteer is added
     * and the app shows it; reopened, the place is dragged first, set as home and home is chosen.
     */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void locationButtonAddsAFoundPlaceThenMakesItHome() throws Exception {
        LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
        AppController app = start();

        LocationOrganizerActivity organizer = openOrganizer(app);
        organizer.findViewById(R.id.fab).performClick();
        pick(organizer, "Osl");
        // The place is fetched from the server and added; the organizer then closes with it selected.
        returnToApp(organizer);
        waitForLocation(app, OSLO, "Oslo");

        organizer = openOrganizer(app);
        DragSortListView list = (DragSortListView) organizer.findViewById(R.id.orginaizerList);
        // List position 0 is the home/geo header.
        int position = lm.getIds().indexOf(OSLO) + 1;
        assertTrue(list.startDrag(position, list.getChildAt(position).getTop() + 1));
        list.dragTo(list.getChildAt(1).getTop() + 1);
        list.stopDrag(true);
        list.getChildAt(1).findViewById(R.id.info_button).performClick();
        popupMenu(organizer).getMenu().performIdentifierAction(R.id.set_as_home, 0);
        organizer.findViewById(R.id.home_top).performClick();
        returnToApp(organizer);

        waitForLocation(app, Location.ID_HOME, "Oslo");
        assertEquals(OSLO, app.getModel().getLocation().getResolvedId());
        assertEquals(OSLO, lm.getHomeId());
        assertEquals(OSLO, lm.getIds().get(0));
    }

    /**
     * A tap on a row's menu button opens the menu; a tap on the row selects that place.
     */
    @Test
    public void aTappedPlaceIsShownWithItsWeather() throws Exception {
        final AppController app = start();
        LocationOrganizerActivity organizer = openOrganizer(app);
        ListView list = (ListView) organizer.findViewById(R.id.orginaizerList);
        View row = list.getChildAt(Host.getInstance().getAppSettings().getLocationManager().getIds().indexOf(INNSBRUCK) + 1);
        tap(list, row.findViewById(R.id.info_button));
        assertFalse(organizer.isFinishing());
        popupMenu(organizer).dismiss();
        tap(list, row);
        returnToApp(organizer);
        waitForLocation(app, INNSBRUCK, "Innsbruck");
        waitFor(() -> app.getModel().getLocation().weather.current.have());
    }

    /**
     * A home picked in the home row's search, a place not in the list, is stored with its info and
     * shown, and so again after a restart.
     */
    @Test
    public void homeFromTheHomeRowSearchIsStoredAndShown() throws Exception {
        AppController app = start();
        final LocationOrganizerActivity organizer = openOrganizer(app);
        ListView list = (ListView) organizer.findViewById(R.id.orginaizerList);
        list.getChildAt(0).findViewById(R.id.info_button).performClick();
        popupMenu(organizer).getMenu().performIdentifierAction(R.id.change, 0);
        pick(organizer, "Lisbon");
        waitFor(() -> "Lisbon".equals(((TextView) organizer.findViewById(R.id.name_home)).getText().toString()));
        organizer.findViewById(R.id.home_top).performClick();
        returnToApp(organizer);
        waitForLocation(app, Location.ID_HOME, "Lisbon");

        idle();
        activityController.pause().stop().destroy();
        final File file = new File(Options.getInstance().path);
        waitFor(() -> text(file).contains(LISBON));
        LocationInfoCollection.geti().remove(LISBON);
        Options.getInstance().load();
        waitForLocation(start(), Location.ID_HOME, "Lisbon");
    }

    /**
     * A first start asks the device where it is: with the permission granted, the place at the
     * device's position becomes home.
     */
    @Test
    public void firstStartShowsThePlaceAtTheDevicesPosition() throws Exception {
        noHomeYet();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device().simulateLocation(position(52.5, 13.4, 0));
        waitForLocation(start(), Location.ID_HOME, "Berlin");
        assertEquals(BERLIN, Host.getInstance().getAppSettings().getLocationManager().getHomeId());
    }

    /**
     * With the permission refused, a first start shows New York; a tap on the name searches for a
     * home, and the place picked is loaded and shown.
     */
    @Test
    public void firstStartWithoutPermissionShowsNewYorkThenTheSearchedHome() throws Exception {
        noHomeYet();
        AppController app = launch();
        waitFor(() -> {
            Intent next = shadowOf(activityController.get()).peekNextStartedActivity();
            return next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction());
        });
        fragment().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        awaitStart(app);
        waitForLocation(app, Location.ID_HOME, "New York City");

        app.getRootController().stageView.getInfoPanel().getLocationButton().onAction.dispatch((Event) null);
        ShadowLooper.idleMainLooper();
        pick(activityController.get(), "Madrid");
        waitForLocation(app, Location.ID_HOME, "Madrid");
        assertEquals(MADRID, Host.getInstance().getAppSettings().getLocationManager().getHomeId());
    }

    /**
     * With "Current location" on, home follows the device's position while the app is shown, and
     * the position is no longer watched once the app is left.
     */
    @Test
    public void currentLocationFollowsTheDeviceWhileTheAppIsShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device().simulateLocation(position(52.5, 13.4, 0));
        AppController app = start();
        assertTrue(device().getLocationUpdateListeners().isEmpty());
        LocationOrganizerActivity organizer = openOrganizer(app);
        ((CompoundButton) organizer.findViewById(R.id.switch_geo_location)).setChecked(true);
        organizer.findViewById(R.id.home_top).performClick();
        returnToApp(organizer);
        waitForLocation(app, Location.ID_HOME, "Berlin");
        device().simulateLocation(position(48.85, 2.35, 120000));
        waitForLocation(app, Location.ID_HOME, "Paris");
        // stored with its info, as the places in the list are
        assertTrue(JsonUtil.findArray(Options.getInstance().getJson(), "locations/location").toString()
                .contains(Host.getInstance().getAppSettings().getLocationManager().getLastGeoLocationId()));
        activityController.pause().stop();
        assertTrue(device().getLocationUpdateListeners().isEmpty());
        activityController.destroy();
        activityController = null;
    }

    /**
     * A finger's tap on the list, in the middle of the view (a row, or a view in one), after the
     * list has been drawn again.
     */
    private static void tap(ListView list, View view) throws InterruptedException {
        idle();
        int[] at = new int[2];
        int[] base = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(base);
        float x = at[0] - base[0] + view.getWidth() / 2f;
        float y = at[1] - base[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static PopupMenu popupMenu(LocationOrganizerActivity organizer) throws Exception {
        Field popup = LocationOrganizerActivity.class.getDeclaredField("popupMenu");
        popup.setAccessible(true);
        return (PopupMenu) popup.get(organizer);
    }

    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static ShadowLocationManager device() {
        return shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static android.location.Location position(double latitude, double longitude, long laterMs) {
        android.location.Location position = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setTime(System.currentTimeMillis() + laterMs);
        position.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + laterMs * 1000000);
        return position;
    }

    /**
     * As at a first start: no home chosen yet, and the device has the store installed.
     */
    private static void noHomeYet() {
        LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
        lm.setHomeId(null);
        lm.setSelectedId(Location.ID_HOME);
        lm.apply();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    /**
     * The location search the activity opened last: the query typed, the first place found picked
     * and handed back.
     */
    private static void pick(Activity parent, String query) throws InterruptedException {
        Intent searchIntent = shadowOf(parent).getNextStartedActivityForResult().intent;
        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, searchIntent).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(query, false);
        final ListView results = (ListView) search.findViewById(R.id.search_results);
        waitFor(() -> results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);
        shadowOf(parent).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    /**
     * The unit system chosen in the settings is saved, and back in the app the HUD shows the
     * temperature in it: the header, the big temperature and the forecast days.
     */
    @Test
    public void unitSystemChosenInSettingsIsShownByTheHud() throws Exception {
        AppController app = start();
        Control icon = (Control) ((Control) app.getRootController().stageView.getInfoPanel().getView()).getChildAt(1);
        final TextField temperature = (TextField) icon.getChildByName("temperature");
        String metric = temperature.getText();
        String dayMetric = dayTemperature(app).getText();
        try {
            fragment().openSettings();
            Intent settingsIntent = shadowOf(activityController.get()).getNextStartedActivityForResult().intent;
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
            PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
            screen.findPreference("units").callChangeListener("us");
            settings.onBackPressed();
            shadowOf(activityController.get()).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

            String us = WeatherUtil.formatTemperature(app.getModel().getMomentModel().weather, false);
            assertNotEquals(metric, us);
            // At once, not at the next weather or time change.
            for (int i = 0; i < 50 && !us.equals(temperature.getText()); i++) {
                idle();
            }
            assertEquals(us, temperature.getText());
            assertEquals(us, ((TextField) ((Control) find(app.getRootController().getStage(), TemperatureIndicator.class)).getChildByName("temperature")).getText());
            assertNotEquals(dayMetric, dayTemperature(app).getText());
            assertEquals("us", JsonUtil.getString(JsonUtil.getJsonObject(Options.getInstance().getJson(), "unitSystem"), "selected"));
        } finally {
            NumberFormatter.getInstance().select("metric");
        }
    }

    private static TextField dayTemperature(final AppController app) throws InterruptedException {
        // the forecast row builds its tiles again on the GL thread after a change
        waitFor(new Condition() {
            public boolean done() {
                return find(app.getRootController().getStage(), DayTile.class) != null;
            }
        });
        return (TextField) ((Control) find(app.getRootController().getStage(), DayTile.class)).getChildByName("temperature");
    }

    private static DisplayObject find(DisplayObject d, Class<?> type) {
        if (type.isInstance(d)) return d;
        if (!(d instanceof DisplayObjectContainer)) return null;
        for (DisplayObject child : ((DisplayObjectContainer) d).children) {
            DisplayObject found = find(child, type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Without app storage the screen shows the startup error; it gets focus, pauses and closes
     * without an app behind it.
     */
    @Test
    public void aStartupErrorIsShownAndTheScreenClosesWithoutAnApp() throws Exception {
        Host.getInstance().startupError = new Exception("App storage is not available");
        try {
            launch();
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith("App storage is not available"));
            activityController.windowFocusChanged(true);
            activityController.pause().stop().destroy();
            activityController = null;
        } finally {
            Host.getInstance().startupError = null;
        }
    }

    private AppController start() throws Exception {
        return awaitStart(launch());
    }

    private AppController launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return fragment().getController();
    }

    private MainFragment fragment() {
        return (MainFragment) activityController.get().getFragmentManager().findFragmentByTag("main");
    }

    /**
     * A tap on the HUD's location button, and the organizer the app asks for.
     */
    private LocationOrganizerActivity openOrganizer(AppController app) {
        app.getRootController().stageView.getInfoPanel().getLocationButton().onAction.dispatch((Event) null);
        ShadowLooper.idleMainLooper();
        organizerIntent = shadowOf(activityController.get()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LocationOrganizerActivity.class, organizerIntent).setup().get();
    }

    private void returnToApp(final LocationOrganizerActivity organizer) throws InterruptedException {
        waitFor(new Condition() {
            public boolean done() {
                return organizer.isFinishing();
            }
        });
        shadowOf(activityController.get()).receiveResult(organizerIntent, shadowOf(organizer).getResultCode(), shadowOf(organizer).getResultIntent());
    }

    private static void waitForLocation(final AppController app, final String id, final String name) throws InterruptedException {
        waitFor(new Condition() {
            public boolean done() {
                return id.equals(app.getModel().getLocation().getLocationId())
                        && name.equals(app.getRootController().stageView.getInfoPanel().getLocationButton().getLabel().getText());
            }
        });
    }

}

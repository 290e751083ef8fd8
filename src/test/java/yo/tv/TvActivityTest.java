/*
 * Starts the TV activity by resolving the leanback launcher intent and waits for its app
 * controller against a local server. It then checks the stage tree, a location search that picks
 * Berlin, and D-pad focus moves. Each test builds the activity held in tv through startTv;
 * tearDown pauses, stops and destroys it and stops the server. dumpStage runs on the GL thread
 * through the controller's queue and waits on a latch. press reuses that round trip before idling
 * the main looper.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.app.AppTestEnv.awaitStart;
import static yo.app.AppTestEnv.startServerWithHome;
import static yo.app.AppTestEnv.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.support.v17.leanback.widget.Row;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.controls.Control;
import rs.lib.display.DisplayDump;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.host.ShadowGLSurfaceView;

import stubs.ServerStandIn;

import yo.app.AppController;
import yo.app.AppTestEnv.Condition;
import yo.host.Host;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.lib.model.location.LocationUtil;

/**
 * The TV program from its LEANBACK_LAUNCHER entry, and its location search, against the server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television", shadows = {ShadowGLSurfaceView.class})
public class TvActivityTest {
    // Raw location id of the place the search picks; it is compared only after
    // LocationUtil.normalizeId.
    private static final String BERLIN = "2950159";

    private ServerStandIn server;
    private ActivityController<TvActivity> tv;

    @Before
    public void setUp() throws Exception {
        // A TV: the UI mode the device facts are read from at start.
        Application context = RuntimeEnvironment.getApplication();
        // The UI mode is set to television before anything reads it at start.
        shadowOf((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        rs.lib.Config.init(context);
        // The argument is passed as given; the server runs until tearDown stops it.
        server = startServerWithHome(true);
    }

    @After
    public void tearDown() {
        // tv stays null when a test fails before startTv assigns it, so only a built activity is
        // torn down.
        if (tv != null) {
            tv.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void leanbackEntryShowsTheLandscapeWithWeather() throws Exception {
        AppController app = startTv();
        String tree = dumpStage(app);
        // The dump must name the TV screen controller, the stage, a TvButton and a label with the
        // text "Prague"; on failure the whole tree is shown.
        assertTrue(tree, tree.contains("TvScreenController"));
        assertTrue(tree, tree.contains("YoStage"));
        assertTrue(tree, tree.contains("TvButton"));
        assertTrue(tree, tree.contains("text=\"Prague\""));
        assertTrue(app.getRootController().stageView.yoStage.getLandscape() != null);
        assertTrue(app.getModel().getMomentModel().weather.have);
    }

    @Test
    public void searchPickSelectsThePlace() throws Exception {
        final AppController app = startTv();
        // The fragment is found by the tag TvActivity uses for it.
        TvFragment fragment = (TvFragment)tv.get().getFragmentManager().findFragmentByTag(TvActivity.FRAGMENT_TAG);
        fragment.openLocationSearch();
        // The started search intent is captured twice over: it builds the search activity, and
        // later it serves as the request that receiveResult answers.
        Intent searchIntent = shadowOf(tv.get()).getNextStartedActivity();
        ActivityController<TvLocationSearchActivity> search = Robolectric.buildActivity(TvLocationSearchActivity.class, searchIntent).setup();
        View root = search.get().findViewById(yo.app.R.id.main_dock);
        // Typing "Berl" should leave exactly one row, whose header reads "Berlin, Germany".
        find(root, EditText.class).setText("Berl");
        final ListView list = find(root, ListView.class);
        waitFor(new Condition() {
            public boolean done() {
                return list.getCount() == 1 && "Berlin, Germany".equals(((Row)list.getItemAtPosition(0)).getHeaderItem().toString());
            }
        });
        // getView builds the row's view so the click can go to position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        final Activity searchActivity = search.get();
        waitFor(new Condition() {
            public boolean done() {
                return searchActivity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(searchActivity).getResultCode());
        // Hands the search activity's result intent back to the TV activity as the result of
        // searchIntent.
        shadowOf(tv.get()).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(searchActivity).getResultIntent());
        waitFor(new Condition() {
            public boolean done() {
                // Waits until three things agree on Berlin: the model location's resolved id,
                // current weather being present for it, and the location manager's selected id.
                String berlin = LocationUtil.normalizeId(BERLIN);
                return berlin.equals(app.getModel().getLocation().getResolvedId()) && app.getModel().getLocation().weather.current.have()
                    && berlin.equals(Host.getInstance().getAppSettings().getLocationManager().getSelectedId());
            }
        });
    }

    @Test
    public void remoteArrowsMoveTheFocusAndCentrePressesTheFocusedButton() throws Exception {
        AppController app = startTv();
        TvScreenController screen = (TvScreenController)app.getRootController().stageView;
        Control info = screen.getInfoButton();
        // The bar is the sibling right after the info button in its parent, and its first child is
        // the landscape control.
        DisplayObjectContainer bar = (DisplayObjectContainer)info.parent.children.get(info.parent.children.indexOf(info) + 1);
        Control landscape = (Control)bar.children.get(0);
        DisplayObject infoUpSkin = info.mySkin;
        Control timeBar = screen.getControls().getDefaultFocusTarget();
        DisplayObject timeBarSkin = timeBar.mySkin;

        // The first right press lands on the default focus target and leaves its skin unchanged.
        press(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue("starts at the default focus target, skin kept", timeBar.isFocused() && timeBar.mySkin == timeBarSkin);
        press(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The second press moves focus to the info button, which switches to another skin.
        assertTrue(info.isFocused() && info.mySkin != infoUpSkin);
        // Centre presses the focused info button, which starts the location search.
        press(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(TvLocationSearchActivity.class.getName(), shadowOf(tv.get()).getNextStartedActivity().getComponent().getClassName());
        press(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Moving on to the landscape control takes focus off info and restores its original skin.
        assertTrue(landscape.isFocused() && !info.isFocused() && info.mySkin == infoUpSkin);
        // ENTER presses too, here opening the landscape organizer.
        press(app, KeyEvent.KEYCODE_ENTER);
        assertEquals(LandscapeOrganizerActivity.class.getName(), shadowOf(tv.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A remote key on the activity, once the GL thread and then the main thread have run what it
     * asked for.
     */
    private void press(AppController app, int keyCode) throws InterruptedException {
        // dispatchKeyEvent must return true, meaning the activity consumed the key.
        assertTrue(tv.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // The dump is not used; the call only waits for a round trip through the GL thread before
        // the main looper is idled.
        dumpStage(app);
        ShadowLooper.idleMainLooper();
    }

    // Queries the leanback launcher intent, asserts that it resolves to exactly one activity and
    // that this is TvActivity, and builds TvActivity with that explicit intent. It then waits for
    // the fragment's controller to start.
    private AppController startTv() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, entries.size());
        assertEquals(TvActivity.class.getName(), entries.get(0).activityInfo.name);
        intent.setClassName(context, entries.get(0).activityInfo.name);
        tv = Robolectric.buildActivity(TvActivity.class, intent).setup();
        return awaitStart(((TvFragment)tv.get().getFragmentManager().findFragmentByTag(TvActivity.FRAGMENT_TAG)).getController());
    }

    // Runs DisplayDump on the GL thread, where the stage is handled, and passes the text out
    // through the one-element array. It fails if the dump does not finish within 10 seconds.
    private static String dumpStage(final AppController app) throws InterruptedException {
        final String[] dump = {null};
        final CountDownLatch done = new CountDownLatch(1);
        app.threadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                dump[0] = DisplayDump.dump(app.getRootController().getStage());
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return dump[0];
    }

    // Depth-first search that checks each view before its children and returns the first view of
    // the given type, the root included. It returns null when none matches.
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}

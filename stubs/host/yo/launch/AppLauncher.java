// Stand-in for the Android host that starts the app: runs one of the app's programs under
// Robolectric against the local server stand-in, then prints what the screen shows and saves a
// picture of it. Run with: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dapp=main
// (-Dapp=wallpaper starts the live wallpaper's engine, -Dapp=daydream the dream, -Dapp=tv the TV
// screen on a TV, from its LEANBACK_LAUNCHER entry, -Dapp=widgets one widget of each kind and the
// forecast notification).
package yo.launch;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetProvider;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.display.DisplayDump;
import rs.lib.gl.GlRenderer;
import rs.lib.gl.host.CanvasBackend;
import rs.lib.gl.host.ShadowGLSurfaceView;
import rs.lib.thread.ThreadController;

import stubs.ServerStandIn;
import stubs.ShadowDreamService;
import stubs.ShadowWallpaperEngine;

import yo.app.AppController;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.daydream.YoDreamService;
import yo.host.Host;
import yo.host.storage.DebugPrefs;
import yo.host.storage.NotificationPrefs;
import yo.host.storage.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;
import yo.tv.TvActivity;
import yo.tv.TvFragment;
import yo.wallpaper.Wallpaper;
import yo.widget.WidgetTestEnv;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGLSurfaceView.class, ShadowWallpaperEngine.class, ShadowDreamService.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * The home location the launcher gives the app, as a user would pick it: Prague in the
     * stand-in's gazetteer.
     */
    private static final String HOME_ID = "3067696";
    private static final long TIMEOUT_MS = 60000;

    private ServerStandIn myServer;

    @After
    public void tearDown() {
        if (myServer != null) {
            myServer.stop();
        }
    }

    @Test
    public void run() throws Exception {
        // The device has the store installed, as a phone has it.
        PackageInfo store = new PackageInfo();
        // Only a PackageInfo with this package name goes into Robolectric's package manager; no
        // store app or service of it runs.
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        String app = System.getProperty("app", "main");
        if ("main".equals(app)) {
            runMain();
        } else if ("wallpaper".equals(app)) {
            runWallpaper();
        } else if ("daydream".equals(app)) {
            runDaydream();
        } else if ("tv".equals(app)) {
            runTv();
        } else if ("widgets".equals(app)) {
            runWidgets();
        } else {
            throw new IllegalArgumentException("-Dapp=" + app + " is not known; known: main, wallpaper, daydream, tv, widgets");
        }
    }

    /**
     * Starts the live wallpaper as the system does: the service, one engine, its surface, shown.
     */
    private void runWallpaper() throws Exception {
        startServerWithHome();

        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        final Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine)service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        // The surface is always 1080 x 1920 pixels here, where the system gives the wallpaper the
        // screen's own size.
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
        engine.onVisibilityChanged(true);

        // No system host does this wait: the launcher itself advances the main looper 50 ms and
        // sleeps 20 ms per round, so background loads can run, and gives up after TIMEOUT_MS.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!(engine.getModel() != null && engine.getModel().getMomentModel().weather.have
                && engine.getLandscapeView() != null && engine.getLandscapeView().getCurrentStage().getLandscape() != null)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("the wallpaper did not show the landscape within " + TIMEOUT_MS + " ms", engine.getModel() != null
                && engine.getModel().getMomentModel().weather.have && engine.getLandscapeView().getCurrentStage().getLandscape() != null);
        // The wait screen fades out once the landscape is shown.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Thread.sleep(1000);

        System.out.println("== Stage");
        final String[] dump = {null};
        runOnGlThread(engine.eventHandler, new Runnable() {
            @Override
            public void run() {
                dump[0] = DisplayDump.dump(engine.getStageHolder().getScreenInfo());
            }
        });
        System.out.println(dump[0]);
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    /**
     * Starts the dream as the system does: the service, attached to its window, dreaming.
     */
    private void runDaydream() throws Exception {
        startServerWithHome();

        YoDreamService service = Robolectric.buildService(YoDreamService.class).create().get();
        // These lifecycle calls are made directly and in this order, since no dream manager
        // attaches the service; its window comes from ShadowDreamService.
        service.onAttachedToWindow();
        service.onDreamingStarted();
        final AppController app = ReflectionHelpers.getField(service, "controller");

        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!(weatherShown(app) && app.getRootController().stageView != null) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("the dream did not show the weather within " + TIMEOUT_MS + " ms", weatherShown(app));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Thread.sleep(1000);

        View decor = service.getWindow().getDecorView();
        printViewsAndStage(decor, app);
        service.onDreamingStopped();
        service.onDetachedFromWindow();
    }

    private void runMain() throws Exception {
        startServerWithHome();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        MainFragment fragment = (MainFragment)activity.getFragmentManager().findFragmentByTag("main");
        final AppController app = fragment.getController();

        assertTrue("the app did not start within " + TIMEOUT_MS + " ms", waitForStart(app));

        View decor = activity.getWindow().getDecorView();
        printViewsAndStage(decor, app);

        File out = new File("target/app-main.png");
        savePng(decor, out, app.getRootController().view, takeStagePicture(app));
        System.out.println("== Picture: " + out.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    /**
     * Starts the TV program on a TV as its launcher does: the package's LEANBACK_LAUNCHER activity.
     */
    private void runTv() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        RuntimeEnvironment.setQualifiers("xlarge-land-television");
        shadowOf((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        rs.lib.Config.init(context);
        startServerWithHome();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(intent, 0);
        assertTrue("no LEANBACK_LAUNCHER activity", !entries.isEmpty());
        // Only the first matching entry is started, where a TV launcher lists every
        // LEANBACK_LAUNCHER activity of the package.
        intent.setClassName(context, entries.get(0).activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(entries.get(0).activityInfo.name).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        TvFragment fragment = (TvFragment)activity.getFragmentManager().findFragmentByTag(TvActivity.FRAGMENT_TAG);
        final AppController app = fragment.getController();

        assertTrue("the TV screen did not start within " + TIMEOUT_MS + " ms", waitForStart(app) && weatherShown(app));

        View decor = activity.getWindow().getDecorView();
        printViewsAndStage(decor, app);

        File out = new File("target/app-tv.png");
        savePng(decor, out, app.getRootController().view, takeStagePicture(app));
        System.out.println("== Picture: " + out.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    /**
     * Places one widget of each kind as a launcher does (bound with a size, then APPWIDGET_UPDATE to
     * its provider) and turns the forecast notification on as its settings screen does.
     */
    private void runWidgets() throws Exception {
        startServerWithHome();

        NotificationPrefs.setEnabled(true);
        Options.getMainThreadInstance().apply();

        // Each widget gets a fixed width and height in dp here, where a launcher derives them from
        // its grid cells.
        Object[][] kinds = {
            {MiniWidgetProvider.class, 40, 40}, {NanoWidgetProvider.class, 110, 58},
            {ForecastWidgetProvider.class, 320, 200}, {InspectorWidgetProvider.class, 250, 150},
            {ClockWidgetProvider.class, 250, 110}, {ClockSmallWidgetProvider.class, 300, 58}};
        final int[] ids = new int[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            ids[i] = WidgetTestEnv.addWidget((Class<? extends AppWidgetProvider>)kinds[i][0], (Integer)kinds[i][1], (Integer)kinds[i][2]);
        }
        final NotificationManager nm = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!(allShowWeather(ids) && notificationShowsWeather(nm)) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("the widgets and the notification did not show the weather within " + TIMEOUT_MS + " ms",
                allShowWeather(ids) && notificationShowsWeather(nm));

        for (int i = 0; i < kinds.length; i++) {
            String name = ((Class<?>)kinds[i][0]).getSimpleName();
            FrameLayout frame = frameOf(WidgetTestEnv.viewOf(ids[i]), (Integer)kinds[i][1], (Integer)kinds[i][2]);
            System.out.println("== Widget " + name + " " + kinds[i][1] + "x" + kinds[i][2] + " dp");
            StringBuilder texts = new StringBuilder();
            dumpTexts(frame, texts);
            System.out.print(texts);
            File out = new File("target/app-widget-" + name + ".png");
            savePng(frame, out, null, null);
            System.out.println("== Picture: " + out.getAbsolutePath());
        }
        Notification notification = shadowOf(nm).getNotification(30);
        RemoteViews[] views = {notification.contentView, notification.bigContentView};
        String[] names = {"compact", "big"};
        for (int i = 0; i < views.length; i++) {
            if (views[i] == null) {
                continue;
            }
            FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
            frame.addView(views[i].apply(RuntimeEnvironment.getApplication(), frame));
            // The notification views get a fixed 360 dp width and a height of 64 or 256 dp, where
            // the system's notification shade sizes them itself.
            layOut(frame, 360, i == 0 ? 64 : 256);
            System.out.println("== Notification, " + names[i] + " view");
            StringBuilder texts = new StringBuilder();
            dumpTexts(frame, texts);
            System.out.print(texts);
            File out = new File("target/app-notification-" + names[i] + ".png");
            savePng(frame, out, null, null);
            System.out.println("== Picture: " + out.getAbsolutePath());
        }
        NotificationPrefs.setEnabled(false);
        Options.getMainThreadInstance().apply();
    }

    /**
     * A widget shows the weather once a temperature or a clock time is in it.
     */
    private static boolean allShowWeather(int[] ids) {
        for (int id : ids) {
            View view = WidgetTestEnv.viewOf(id);
            StringBuilder texts = new StringBuilder();
            if (view != null) {
                dumpTexts(view, texts);
            }
            if (!texts.toString().matches("(?s).*(-?\\d+\u00b0|\\d:\\d\\d).*")) {
                return false;
            }
        }
        return true;
    }

    private static boolean notificationShowsWeather(NotificationManager nm) {
        Notification notification = shadowOf(nm).getNotification(30);
        if (notification == null || notification.contentView == null) {
            return false;
        }
        StringBuilder texts = new StringBuilder();
        dumpTexts(notification.contentView.apply(RuntimeEnvironment.getApplication(), null), texts);
        return texts.toString().matches("(?s).*-?\\d+\u00b0.*");
    }

    /**
     * The widget's view in a frame of the widget's size, laid out as a launcher's cell.
     */
    private static FrameLayout frameOf(View view, int widthDp, int heightDp) {
        if (view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        frame.addView(view);
        layOut(frame, widthDp, heightDp);
        return frame;
    }

    private static void layOut(View view, int widthDp, int heightDp) {
        float density = view.getResources().getDisplayMetrics().density;
        int w = Math.round(widthDp * density);
        int h = Math.round(heightDp * density);
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    /**
     * The host normally reads the server URL from the debug settings at start; the app is already
     * created here, so the server is pointed at the stand-in directly too.
     */
    private void startServerWithHome() throws Exception {
        myServer = ServerStandIn.start(0);
        pointAppAt(myServer.getUrl());
        setHome(HOME_ID);
    }

    /**
     * Runs the main looper until the app has started and shows the weather, or the time is up;
     * true once it has started.
     */
    private static boolean waitForStart(AppController app) throws InterruptedException {
        final boolean[] started = {false};
        app.onStarted.add(new rs.lib.event.EventListener() {
            @Override
            public void onEvent(rs.lib.event.Event e) {
                started[0] = true;
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!(started[0] && weatherShown(app)) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return started[0];
    }

    /**
     * Prints the texts of the visible views and the stage's display tree.
     */
    private static void printViewsAndStage(View decor, final AppController app) throws Exception {
        System.out.println("== Android views");
        StringBuilder texts = new StringBuilder();
        dumpTexts(decor, texts);
        System.out.print(texts);
        System.out.println("== Stage");
        final String[] dump = {null};
        runOnGlThread(app.threadController, new Runnable() {
            @Override
            public void run() {
                dump[0] = DisplayDump.dump(app.getRootController().getStage());
            }
        });
        System.out.println(dump[0]);
    }

    private static void pointAppAt(String url) {
        DebugPrefs.setServerUrl(url);
        YoServer.geti().setServerUrl(url);
        YoServer.geti().locationServerUrl = url;
    }

    /**
     * Loads the location's info from the server and makes it the home location.
     */
    private static void setHome(String id) throws Exception {
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(id));
        task.start();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!task.isFinished() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        if (task.getError() != null) {
            throw task.getError();
        }
        assertNotNull("no info for " + id, task.getInfo());
        LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
        lm.setHomeId(task.getInfo().getId());
        lm.setSelectedId(Location.ID_HOME);
        lm.apply();
    }

    private static boolean weatherShown(AppController app) {
        return app.getModel() != null && app.getModel().getMomentModel().weather.have;
    }

    /**
     * Draws a view, or a picture in its area, where the view is within root.
     */
    private static void drawAt(Canvas canvas, View root, View area, View view, Bitmap picture) {
        int[] at = new int[2];
        int[] base = new int[2];
        area.getLocationInWindow(at);
        root.getLocationInWindow(base);
        canvas.save();
        canvas.translate(at[0] - base[0], at[1] - base[1]);
        canvas.clipRect(0, 0, area.getWidth(), area.getHeight());
        if (view != null) {
            view.draw(canvas);
        } else {
            canvas.drawBitmap(picture, 0, 0, null);
        }
        canvas.restore();
    }

    private static void runOnGlThread(ThreadController thread, final Runnable r) throws InterruptedException {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        thread.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }

    private static void dumpTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView)view).getText();
            if (text != null && text.length() != 0) {
                out.append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dumpTexts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Puts a Canvas backend on the app's renderer (on the GL thread) and returns the first frame it
     * draws, or null.
     */
    private static Bitmap takeStagePicture(AppController app) throws InterruptedException {
        final GlRenderer renderer = app.getRenderer();
        final CanvasBackend backend = new CanvasBackend();
        runOnGlThread(app.threadController, new Runnable() {
            @Override
            public void run() {
                renderer.backend = backend;
            }
        });
        renderer.requestRender();
        return backend.takePicture(10000);
    }

    /**
     * Draws the view tree and, as a device composes a GL surface, the stage picture in the GL
     * view's area under the views drawn after it.
     */
    private static void savePng(View view, File file, View glView, Bitmap stage) throws Exception {
        int w = Math.max(1, view.getWidth());
        int h = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        if (stage != null && glView != null) {
            drawAt(canvas, view, glView, null, stage);
            View child = glView;
            for (ViewParent p = glView.getParent(); child != view && p instanceof ViewGroup; child = (View)p, p = p.getParent()) {
                ViewGroup group = (ViewGroup)p;
                for (int i = group.indexOfChild(child) + 1; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                        drawAt(canvas, view, group.getChildAt(i), group.getChildAt(i), null);
                    }
                }
            }
        }
        file.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
    }
}

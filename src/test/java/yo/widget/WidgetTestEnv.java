package yo.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import stubs.ServerStandIn;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;

/**
 * Test support for widgets and the notification: the server stand-in on 127.0.0.1 with Oxford, loaded
 * from it, as the home location; widgets bound with a size and updated through AppWidgetManager.
 */
public class WidgetTestEnv {
    public static final String OXFORD = "gn:2640729";
    private static int ourNextWidgetId = 100;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static ServerStandIn startServerWithHome() throws Exception {
        // Loads left pending by an earlier test (its main looper is gone) would be joined forever.
        for (String request : new String[]{"current", "forecast"}) {
            WeatherLoadTask stale = WeatherManager.geti().findLoadTask(OXFORD, request);
            if (stale != null) stale.cancel();
        }
        ServerStandIn server = ServerStandIn.start(0);
        YoServer.geti().setServerUrl(server.getUrl());
        ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(OXFORD));
        task.start();
        waitFor(task::isFinished);
        LocationManager manager = Host.getInstance().getAppSettings().getLocationManager();
        manager.add(OXFORD);
        manager.setHomeId(OXFORD);
        manager.apply();
        return server;
    }

    /**
     * Lets the weather loads of the test finish while its main looper runs, then stops the server.
     */
    public static void stopServer(ServerStandIn server) throws Exception {
        waitFor(() -> !WeatherManager.geti().isLoading(OXFORD, "current") && !WeatherManager.geti().isLoading(OXFORD, "forecast"));
        server.stop();
    }

    /**
     * Binds a new widget id of the provider with the given size in dp and hands it APPWIDGET_UPDATE.
     */
    public static int addWidget(Class<? extends AppWidgetProvider> provider, int widthDp, int heightDp) {
        int id = bindWidget(provider, widthDp, heightDp);
        Context context = RuntimeEnvironment.getApplication();
        // Delivered to this provider alone, as the launcher's host does.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context, provider));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        try {
            provider.newInstance().onReceive(context, intent);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /**
     * A new widget id of the provider, bound with the given size in dp.
     */
    public static int bindWidget(Class<? extends AppWidgetProvider> provider, int widthDp, int heightDp) {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        int id = ourNextWidgetId++;
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        manager.bindAppWidgetIdIfAllowed(id, new ComponentName(context, provider), options);
        return id;
    }

    public static View viewOf(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds; weather loads answer on other threads.
     */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

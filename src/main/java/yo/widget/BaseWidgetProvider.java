/*
 * Receives the system's app-widget broadcasts and routes them to the per-widget controllers held
 * by the host's WidgetHost. Updates create a controller the first time an id is seen and then
 * start it. Deletions tear the controller down and drop its saved state. Option changes and other
 * intents are forwarded to the existing controller. Each subclass passes the provider id that
 * WidgetHost uses to choose the controller type.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import rs.lib.Dispatcher;
import rs.lib.Log2;

import yo.host.Host;

public class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Provider id handed to WidgetHost.onWidgetCreated; a value of -1 makes creation return null,
     * and that widget id is skipped.
     */
    protected int providerId;

    protected BaseWidgetProvider (int providerId) {
        if (Log2.enabled) Log2.log("WidgetProvider(), providerId=" + providerId);
        this.providerId = providerId;
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onDeleted (Context context, int[] appWidgetIds) {
        // Ids with no controller are skipped, so their registry entry is left in place. For the
        // others, the controller first leaves the host map, which rechecks the update service,
        // then is disposed and its state is removed from the registry.
        WidgetRegistry widgetRegistry = Host.getInstance().getAppSettings().getWidgetRegistry();
        for (int widgetId:appWidgetIds) {
            WidgetHost widgetHost = Host.getInstance().getWidgetManager();
            WidgetController controller = widgetHost.getController(widgetId);
            if (controller == null) {
                Log2.warn("WidgetProvider.onDeleted(), widgetController not found for id=" + widgetId + ", skipped");
                continue;
            }
            widgetHost.removeController(widgetId);
            controller.dispose();
            widgetRegistry.removeWidget(widgetId);
            // Controllers that also listen for orientation changes are unregistered from the host
            // here.
            if (controller instanceof Host.OrientationListener) {
                Host.getInstance().removeOrientationListener((Host.OrientationListener) controller);
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A broadcast without this extra reads as 0, and the intent is only forwarded if a
            // controller exists for that id.
            int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            WidgetController controller = Host.getInstance().getWidgetManager().getController(widgetId);
            if (controller != null) controller.onIntent(intent);
        }
    }

    @Override
    public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if (Log2.enabled) Log2.log("WidgetProvider.onUpdate(), Host=" + Host.getInstance() + ", appWidgetIds.length=" + appWidgetIds.length);
        WidgetHost widgetHost = Host.getInstance().getWidgetManager();
        for (int widgetId : appWidgetIds) {
            WidgetController controller = widgetHost.getController(widgetId);
            if (controller == null) {
                // Ids unknown to the host get a controller built from saved or new state. A null
                // result means the provider id is -1 or a controller already exists.
                controller = widgetHost.onWidgetCreated(Dispatcher.getInstance().getContext(), providerId, widgetId);
                if (controller == null) {
                    Log2.log("widgetController is null, skipped");
                    continue;
                }
            }
            // Repeated updates for a running widget do nothing more, so start runs once per
            // controller from this path.
            if (!controller.isStarted()) {
                controller.start();
                if (Log2.enabled) Log2.log("WidgetProvider.onUpdate(), widgetId=" + widgetId);
            }
        }
    }

    @TargetApi(16)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WidgetController controller = Host.getInstance().getWidgetManager().getController(appWidgetId);
        if (controller != null) controller.onOptionsChanged(newOptions);
    }
}

/*
 * Keeps the live widget controllers keyed by widget id and keeps the rest of the app in step with
 * that map. Creating a controller, either from a first update or from the configuration screen,
 * reads or adds its WidgetState in the registry and picks the controller class by provider id.
 * Every add or remove rechecks that the update service runs exactly when controllers exist, and
 * makes sure the refresh receiver is registered. Refresh broadcasts from widget buttons come back
 * through that receiver to the matching controller.
 */
package yo.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.SparseArray;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.util.MemoryUtils;

import yo.host.Host;
import yo.host.storage.Options;
import yo.lib.model.location.Location;
import yo.widget.clock.ClockWidgetController;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.inspector.InspectorWidgetController;
import yo.widget.small.MiniWidgetController;
import yo.widget.small.NanoWidgetController;

public class WidgetHost {
    /**
     * Sparse map from widget id to controller; entries go in through addController and out through
     * removeController.
     */
    private SparseArray<WidgetController> controllers = new SparseArray<WidgetController>();
    private Context context;
    /**
     * Created by the first addController or removeController and kept registered afterwards.
     */
    private RefreshReceiver receiver;

    public WidgetHost (Context context) {
        this.context = context;
    }


    public void onWidgetConfigured (Context context, int providerId, int widgetId, Intent intent) {
        if (Log2.enabled) Log2.log("onWidgetConfigFinish(), widgetId=" + widgetId + ", providerId=" + providerId);
        // Reads the chosen location, the alpha (default 0.4) and the controls flag from the
        // configuration intent into the widget's state. The state is created first if the registry
        // has none.
        String locationId = intent.getStringExtra("selectedId");
        WidgetRegistry widgetRegistry = Host.getInstance().getAppSettings().getWidgetRegistry();
        WidgetState state = widgetRegistry.getWidget(widgetId);
        if (state == null) {
            state = new WidgetState(widgetId, providerId, locationId);
            widgetRegistry.addWidget(state);
        }
        state.locationId = locationId;
        state.backgroundAlpha = intent.getFloatExtra("backgroundAlpha", 0.4f);
        state.setShowControls(intent.getBooleanExtra("showControls", false));
        Options.getMainThreadInstance().invalidate();

        // Every other live, non-disposed controller reapplies its own saved location id and
        // redraws.
        int n = controllers.size();
        for(int i = 0; i < n; i++) {
            int key = controllers.keyAt(i);
            if (key == widgetId) continue;
            WidgetController controller = controllers.get(key);
            if (controller.isDisposed()) continue;
            controller.requestLocationUpdate();
        }

        // An existing controller for this widget only picks up the new location; otherwise a new
        // one is created, registered and started.
        WidgetController controller = controllers.get(widgetId);
        if (controller != null) {
            controller.requestLocationUpdate();
            return;
        }

        controller = createController(Dispatcher.getInstance().getContext(), providerId, state);
        addController(widgetId, controller);
        controller.start();
    }

    private void registerReceiver () {
        if (receiver == null) {
            receiver = new RefreshReceiver();
            IntentFilter filter = new IntentFilter("yo.widget.ACTION_REFRESH");
            // Not exported where the system allows it, so only this app's refresh buttons reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else context.registerReceiver(receiver, filter);
            if (Log2.enabled) Log2.logf("WidgetHost", "registerReceiver: receiver registered");
        }
    }

    public WidgetController onWidgetCreated (Context context, int providerId, int widgetId) {
        if (Log2.enabled) Log2.log("onWidgetCreated(), widgetId=" + widgetId);

        // -1 is the unset provider id, and returning null makes the provider skip this widget.
        if (providerId == -1) {
            Log2.warn("WidgetHost.onWidgetCreated(), providerId is -1, skipped");
            return null;
        }
        // A second call for the same id returns null instead of replacing the live controller.
        WidgetController controller = controllers.get(widgetId);
        if (controller != null) {
            Log2.warn("WidgetHost.onWidgetCreated(), widgetController already exists, widgetId=" + widgetId + ", skipped");
            return null;
        }

        WidgetState widgetState;
        WidgetRegistry widgetRegistry = Host.getInstance().getAppSettings().getWidgetRegistry();
        widgetState = widgetRegistry.getWidget(widgetId);
        // Widgets with no saved state start on the home location and are added to the registry,
        // which also sets its wasCreated flag.
        if (widgetState == null) {
            String locationId = Location.ID_HOME;
            widgetState = new WidgetState(widgetId, providerId, locationId);
            widgetRegistry.addWidget(widgetState);
        }
        controller = createController(context, providerId, widgetState);
        addController(widgetId, controller);
        return controller;
    }

    private WidgetController createController (Context context, int providerId, WidgetState widgetState) {
        WidgetController controller;
        // Provider ids 5 and 6 share one controller class; any id outside 1–6 throws.
        if (providerId == 1) controller = new MiniWidgetController(context, widgetState);
        else if (providerId == 2) controller = new NanoWidgetController(context, widgetState);
        else if (providerId == 3) controller = new ForecastWidgetController(context, widgetState);
        else if (providerId == 4) controller = new InspectorWidgetController(context, widgetState);
        else if (providerId == 5 || providerId == 6) controller = new ClockWidgetController(context, widgetState);
        else throw new RuntimeException("Unexpected widget provider id: " + providerId);
        return controller;
    }

    public void validateUpdateService () {
        boolean isServiceRunning = MemoryUtils.isServiceRunning(context, WidgetUpdateService.class);
        boolean hasControllers = controllers.size() != 0;
        Log2.log("WidgetHost.validateUpdateService(), size=" + controllers.size() + ", isServiceRunning=" + isServiceRunning);
        // Acts only on a mismatch: it starts the service when controllers exist but it is not
        // running, and stops it when the map is empty but it is running.
        if (isServiceRunning != hasControllers) {
            Intent intent = new Intent(context, WidgetUpdateService.class);
            if (!hasControllers) context.stopService(intent);
            else context.startService(intent);
        }
    }

    private void addController (int widgetId, WidgetController controller) {
        controllers.put(widgetId, controller);
        validateUpdateService();
        registerReceiver();
    }

    public void removeController(int id) {
        controllers.remove(id);
        validateUpdateService();
        registerReceiver();
    }

    public WidgetController getController (int id) {
        return controllers.get(id);
    }

    public void startControllers () {
        int n = controllers.size();
        for (int i = 0; i < n; i++) {
            int id = controllers.keyAt(i);
            WidgetController controller = controllers.get(id);
            if (controller.isStarted()) continue;
            controller.start();
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log2.enabled) Log2.logf("WidgetHost", "onReceive: intent=%s", intent);
            onRefreshIntent (intent);
        }
    }

    private void onRefreshIntent (Intent intent) {
        // Broadcasts without the widget id, or for a widget with no live controller, are dropped.
        int widgetId = intent.getIntExtra("extra_widget_id", -1);
        if (widgetId == -1) return;
        WidgetController controller = controllers.get(widgetId);
        if (controller == null || controller.isDisposed()) return;
        controller.onRefreshWeather();

    }
}

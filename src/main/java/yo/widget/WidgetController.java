/*
 * Base class for a single home-screen widget: it owns a WidgetModel built from the widget's saved
 * state, turns on background weather auto-update when started, and leaves drawing to subclasses
 * through updateViews. A manual refresh reloads current weather and, when includeForecast is set,
 * the forecast. The refreshing flag hides the refresh button and blocks requestUpdate. It is
 * cleared only after every pending load reports finished and the elapsed time is rounded up to a
 * whole second. Helpers fill in the background, icon and pressure text of a RemoteViews and build
 * the intents that open the app, open the configuration screen or trigger a refresh.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.TimeUnit;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.time.Moment;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.helper.SecondaryHelper;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.Weather;
import yo.widget.small.NanoWidgetProvider;

public abstract class WidgetController {
    private static final long SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
    protected WidgetModel model;
    protected Context context;
    /**
     * Set by subclasses whose widget shows a forecast; only then does a manual refresh also reload
     * the forecast.
     */
    protected boolean includeForecast;
    /**
     * True from a manual refresh that left a load running until onLoadFinish ends. While set,
     * requestUpdate skips drawing and the refresh controls show a progress bar.
     */
    protected boolean refreshing;
    private WeatherLoadTask currentLoadTask;
    private WeatherLoadTask forecastLoadTask;
    /**
     * Start time of the last manual refresh, used by onLoadFinish to line up the end of the
     * refresh with a whole second.
     */
    private long lastRefreshMillis;

    /**
     * Shared by all controllers and bumped before each PendingIntent, so every broadcast gets its
     * own request code and FLAG_UPDATE_CURRENT does not overwrite another pending intent.
     */
    public static int requestCounter = 1000;
    private boolean started = false;

    public WidgetController(Context context, WidgetState widgetState) {
        this.context = context;
        this.model = new WidgetModel(widgetState);
    }

    /**
     * Listeners are removed first so a load that finishes after disposal cannot run onLoadFinish
     * against a null model. onStop runs before the model is disposed so subclasses can still read
     * it, and the null model afterwards is what isDisposed reports.
     */
    public void dispose() {
        if (currentLoadTask != null) {
            currentLoadTask.onFinishSignal.remove(currentLoadListener);
            currentLoadTask = null;
        }
        if (forecastLoadTask != null) {
            forecastLoadTask.onFinishSignal.remove(forecastLoadListener);
            forecastLoadTask = null;
        }
        onStop();
        model.dispose();
        model = null;
    }

    public void requestLocationUpdate() {
        // Reapplies the saved location id from the widget state to the model's location, then
        // redraws unless a refresh is in progress.
        model.getLocation().setLocationId(model.getWidgetInfo().locationId);
        requestUpdate();
    }

    public void start() {
        if (Log2.enabled) {
            Log2.log("WidgetController.start(), id=" + getWidgetId());
        }

        // Marked started first, so WidgetHost.startControllers and the provider skip this
        // controller on later passes.
        started = true;
        LocationWeather weather = model.getLocation().weather;
        // Unless Log2.noWeatherAutoUpdate is set, current weather updates itself, with the updater
        // in background mode and using the long server retry intervals.
        if (!Log2.noWeatherAutoUpdate) {
            CurrentWeather currentWeather = weather.current;
            WeatherUpdater weatherUpdater = currentWeather.metar.getAutoUpdater();
            weatherUpdater.background = true;
            weatherUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            currentWeather.setAutoUpdate(true);
        }
        onStart();
    }

    public void onIntent(Intent intent) {

    }

    protected abstract void onStart();

    protected abstract void onStop();

    public void onPause() {

    }

    public void onOptionsChanged(Bundle newOptions) {

    }

    protected abstract void updateViews();

    protected void openMainActivity() {
        startMainActivity(null, null);
    }

    protected void startMainActivity(String dateString, String timeString) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the widget's context need not be an activity.
        // SINGLE_TOP reuses an instance already on top instead of stacking a new one. Null date
        // and time, as passed by openMainActivity, are still added as extras.
        String locationId = model.getLocation().getLocationId();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("open");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", dateString);
        intent.putExtra("time", timeString);
        context.startActivity(intent);
    }

    /**
     * Returns the icon resource for the weather offset from the given base, or -1.
     */
    protected int pickIconIndex(int iconBase, Weather w, boolean isNight) {
        // The picker returns an offset for the weather and the day or night state, or -1. For
        // example, offset 2 gives iconBase + 2, while -1 is returned unchanged rather than added
        // to the base.
        int weatherIconIndex = model.getIconPicker().pickForDayTime(w, isNight);
        return weatherIconIndex != -1 ? iconBase + weatherIconIndex : -1;
    }

    protected void setWeatherIcon(RemoteViews rv, int iconViewId, int iconBase) {
        Weather weather = model.getMomentModel().weather;
        // The icon is hidden when no weather is loaded or it has expired, and an image resource is
        // set only while it is visible.
        int visibility = !weather.have || weather.isExpired() ? View.INVISIBLE : View.VISIBLE;
        rv.setViewVisibility(R.id.weather_icon, visibility);
        if (visibility == View.VISIBLE) rv.setImageViewResource((R.id.weather_icon), pickIconIndex(iconBase, weather, model.getMomentModel().isNight()));
    }

    protected void setPressureText(RemoteViews rv, int viewId) {
        Weather weather = model.getMomentModel().weather;
        String pressureWatherStr;
        Pressure pressure = weather.pressure;

        pressureWatherStr = LocaleManager.translate("Pressure") + " ";

        // Shows "?" after the translated label when the pressure carries an error or no weather is
        // loaded.
        if (pressure.error != null || !weather.have) pressureWatherStr += "?";
        else {
            pressureWatherStr += WeatherUtil.formatPressureValue(weather);
            if (!Float.isNaN(pressure.trend)) {
            }
        }

        rv.setTextViewText(viewId, pressureWatherStr);
    }

    protected void setBackground(RemoteViews rv, int backViewId) {
        rv.setImageViewResource(backViewId, R.drawable.small_widget_background);

        String resolvedId = model.getLocation().getResolvedId();
        String selectedId = Host.getInstance().getSecondaryHelper().getLocationId();
        String homeId = Host.getInstance().getAppSettings().getLocationManager().getSafeHomeId();
        // The widget counts as current when its resolved location is the one selected in the app
        // and is not the home location. That case uses a fixed color at 0.8 alpha; all others use
        // the registry's shared alpha.
        boolean isCurrent = StringUtils.equals(resolvedId, selectedId) && !StringUtils.equals(resolvedId, homeId);
        float v = Host.getInstance().getAppSettings().getWidgetRegistry().getBackgroundAlpha();
        float alpha = 0.8f;
        int color;
        if (isCurrent) {
            color = 0x117eb1;
        }
        else {
            alpha = v;
            color = 0x02192e;
        }

        // Alpha is scaled to 0–255 and truncated, so 0.4 gives 102. The color filter gets a full
        // alpha byte OR'ed onto the 24-bit color.
        rv.setInt(backViewId, "setAlpha", (int)(255 * alpha));
        rv.setInt(backViewId, "setColorFilter", 0xff000000 | color);
    }

    protected PendingIntent createUpdatePendingIntent() {
        Intent intent = new Intent(context, NanoWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int widgetId = model.getWidgetInfo().id;
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        String locationId = model.getLocation().getLocationId();
        intent.putExtra("locationId", locationId);

        String dateString = null;
        intent.putExtra("date", dateString);

        // The counter is bumped before use so this PendingIntent does not share a request code
        // with another one.
        WidgetController.requestCounter++;
        int requestCode = WidgetController.requestCounter;

        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected boolean updateMoment(String id) {
        boolean out = false;
        // Only acts while the app is in the foreground; otherwise the method returns false.
        if (Host.getInstance().isInForeground()) {
            SecondaryHelper helper = Host.getInstance().getSecondaryHelper();
            Moment moment = model.getMomentModel().moment;
            LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
            String selectedMomentId = helper.getLocationId();
            String selectedId = lm.resolveId(selectedMomentId);
            // && binds tighter than ||. The app's selection changes when its moment differs from
            // the widget's, or when neither the selected id nor its resolved form equals id. The
            // method returns true only when select was called.
            if (!helper.getMoment().equals(moment) || !StringUtils.equals(selectedMomentId, id) && !StringUtils.equals(selectedId, id)) {
                helper.select(id, moment);
                out = true;
            }
        }
        return out;
    }

    protected Intent createIntent(Class <? extends WidgetConfigurationActivity> configurationActivity) {
        Intent intent = new Intent(getContext(), configurationActivity);
        // CLEAR_TASK together with NEW_TASK starts the configuration screen in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, model.getWidgetInfo().id);
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

    public WidgetModel getModel() {
        return model;
    }

    public Context getContext() {
        return context;
    }

    public int getWidgetId() {
        return model.getWidgetInfo().id;
    }

    public boolean isStarted() {
        return started;
    }

    public void requestUpdate() {
        // Skipped while refreshing, because onLoadFinish redraws once loading ends.
        if (!refreshing) updateViews();
    }

    public boolean isDisposed() {
        return model == null;
    }

    public int nextRequestCode() {
        requestCounter++;
        return requestCounter;
    }

    protected void updateRefreshControls(RemoteViews rv) {
        // While refreshing, the refresh image and button are gone and the progress bar is shown;
        // otherwise the reverse.
        rv.setViewVisibility(R.id.img_refresh, refreshing ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(R.id.btn_refresh, refreshing ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(R.id.progress_bar, refreshing ? View.VISIBLE : View.GONE);
        // A click PendingIntent is attached only when idle, each time with a fresh request code so
        // every refresh broadcast stays separate.
        if (!refreshing) {
            Intent in = createRefreshIntent();
            requestCounter++;
            rv.setOnClickPendingIntent(R.id.btn_refresh, PendingIntent.getBroadcast(context, requestCounter, in, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private Intent createRefreshIntent() {
        // The broadcast is limited to this app's package and carries the widget id. WidgetHost's
        // receiver routes it back to this controller's onRefreshWeather.
        Intent out = new Intent();
        out.setAction("yo.widget.ACTION_REFRESH");
        out.setPackage(context.getPackageName());
        out.putExtra("extra_widget_id", model.getWidgetInfo().id);
        return out;
    }

    public void onRefreshWeather() {
        logDebug("WidgetController", "onRefreshWeather: myIsRefreshing=%b", refreshing);
        // Ignored while a refresh is already running.
        if (!refreshing) {
            lastRefreshMillis = System.currentTimeMillis();
            boolean isRefreshing = false;
            {
                WeatherLoadTask task = model.getMomentModel().location.weather.current.reload(true);
                // A null or already finished task leaves nothing to wait for. Only a pending task
                // is tracked, and only then does the refresh count as running.
                if (task != null && !task.isFinished()) {
                    currentLoadTask = task;
                    task.onFinishSignal.add(currentLoadListener);
                    isRefreshing |= true;
                }
            }
            if (includeForecast) {
                WeatherLoadTask task = model.getMomentModel().location.weather.forecast.reload(true);
                if (task != null && !task.isFinished()) {
                    forecastLoadTask = task;
                    task.onFinishSignal.add(forecastLoadListener);
                    isRefreshing |= true;
                }
            }
            // If no load is pending, refreshing stays false and updateViews simply redraws.
            // Otherwise it draws the progress state, and onLoadFinish clears it later.
            refreshing = isRefreshing;
            updateViews();
        }
    }

    protected void logDebug(String tag, String format, Object... args) {
        if (Log2.enabled) Log2.logf(tag, format, args);
    }

    private EventListener currentLoadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            logDebug("WidgetController", "onEvent: %s, finished=%b", event, currentLoadTask.isFinished());
            // Clears its own task before calling onLoadFinish, which waits until both task fields
            // are null.
            currentLoadTask.onFinishSignal.remove(currentLoadListener);
            currentLoadTask = null;
            onLoadFinish(false);
        }
    };

    private EventListener forecastLoadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            logDebug("WidgetController", "onEvent: %s, finished=%b", event, forecastLoadTask.isFinished());
            // Same as the current-weather listener, but for the forecast task.
            forecastLoadTask.onFinishSignal.remove(forecastLoadListener);
            forecastLoadTask = null;
            onLoadFinish(false);
        }
    };

    /**
     * f is true only for the delayed second call, which skips the rounding so that call always
     * finishes the refresh.
     */
    private void onLoadFinish(boolean f) {
        logDebug("WidgetController", "onLoadFinish: f=%b", f);
        if (currentLoadTask != null) {
            logDebug("WidgetController", "onLoadFinish: tasks NOT ready");
            return;
        }

        if (forecastLoadTask != null) {
            logDebug("WidgetController", "onLoadFinish: tasks NOT ready");
            return;
        }

        // Finish on a whole-second boundary so the refresh animation completes its cycle
        long dt = (System.currentTimeMillis() - lastRefreshMillis) % SECOND_MILLIS;
        // Example: if loads end 2350 ms after the refresh started, dt is 350, so the finish is
        // posted 650 ms later and lands at 3000 ms. A dt of 20 ms or less finishes at once.
        if (!f && dt > 20) {
            long delay = SECOND_MILLIS - dt;
            logDebug("WidgetController", "onLoadFinish: delaying because of animation %d", delay);
            Dispatcher
                .getInstance()
                .handler
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFinish(true);
                    }
                }, delay);
            return;
        }

        logDebug("WidgetController", "onLoadFinish: all tasks finished");
        // Clearing the flag before updateViews makes the controls show the refresh button again.
        refreshing = false;
        updateViews();
    }
}

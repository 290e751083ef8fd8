/*
 * Base for the compact widgets. Both its listeners only request a redraw, one on moment-model
 * changes and one on host moment changes. Subclasses call bindWidget from updateViews with their
 * own layout and view ids. bindWidget looks up the resolved location, fills in the name,
 * temperature and a white-tinted icon, and makes the background tappable for an update. It then
 * pushes the views to AppWidgetManager. onStart and onStop add and remove the same listener
 * instances.
 */
package yo.widget.small;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.WidgetController;
import yo.widget.WidgetState;

abstract public class SmallWidgetController extends WidgetController {

    public SmallWidgetController(Context context, WidgetState state) {
        super(context, state);
    }

    private EventListener modelListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            requestUpdate();
        }
    };

    /**
     * Unlike the inspector controller, this listener doesn't copy the host moment into the model;
     * it only requests a redraw.
     */
    private EventListener hostListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            requestUpdate();
        }
    };

    @Override
    protected void onStart() {
        // Draws immediately, then subscribes. onStop must remove these same instances to detach
        // them.
        requestUpdate();
        this.model.getMomentModel().onChange.add(this.modelListener);
        Host.getInstance().getSecondaryHelper().onMomentChange.add(hostListener);
    }

    @Override
    protected void onStop() {
        model.getMomentModel().onChange.remove(this.modelListener);
        Host.getInstance().getSecondaryHelper().onMomentChange.remove(hostListener);
    }

    @Override
    public void onIntent(Intent intent) {
        super.onIntent(intent);
        // Nothing happens without a model or a locationId extra. If updateMoment returns true, the
        // main activity stays closed.
        if (model == null) return;
        Bundle bundle = intent.getExtras();
        String locationId = bundle.getString("locationId");
        if (locationId == null) return;
        if (updateMoment(locationId)) return;
        openMainActivity();
    }

    @Override
    public void onPause() {
        requestUpdate();
    }

    @Override
    public void onOptionsChanged(Bundle options) {
        // Lets subclasses that choose a layout by size, such as the nano controller, pick it again
        // after a resize.
        super.onOptionsChanged(options);
        requestUpdate();
    }

    /**
     * The background view also serves as the tap target for the update intent. weatherIconDrawable
     * goes to setWeatherIcon together with the icon view id.
     */
    protected void bindWidget(int layoutId, int backgroundId, int locationNameId, int temperatureId, int weatherIconId, int weatherIconDrawable) {
        String locationId = model.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        // Returns before any views are built, so the widget keeps what it showed last.
        if (info == null) {
            Log2.warning("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return;
        }
        Weather weather = model.getMomentModel().weather;
        // The guard means the name is concatenated only when debug logging is on.
        if (Log2.isDebug) {
            Log2.debug("WidgetController.updateRemoteViews(), location name=" + info.getName());
        }

        RemoteViews views = new RemoteViews(this.context.getPackageName(), layoutId);

        setBackground(views, backgroundId);

        views.setTextViewText(locationNameId, info.getName());
        views.setTextViewText(temperatureId, WeatherUtil.formatTemperature(weather, false));
        setWeatherIcon(views, weatherIconId, weatherIconDrawable);
        views.setInt(weatherIconId, "setColorFilter", Color.WHITE);
        views.setOnClickPendingIntent(backgroundId, createUpdatePendingIntent());

        // The push comes last, after every setter has been applied.
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
    }
}

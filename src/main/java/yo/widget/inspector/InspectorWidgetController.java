/*
 * Builds the large weather widget as RemoteViews and pushes it to AppWidgetManager: location,
 * temperature, icon, wind, description, pressure, feels-like, humidity, update time, dew point,
 * sunrise and sunset. Two listeners turn moment-model changes and host moment changes into
 * requestUpdate calls. onStart draws once, subscribes both listeners and starts the
 * WeatherUpdateWidget helper; onStop stops the helper and removes the same listener instances. A
 * tap on the root fires the update intent, and the configuration button opens
 * InspectorWidgetConfigurationActivity. An incoming intent with a locationId either updates the
 * moment or opens the main activity.
 */
package yo.widget.inspector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.MomentChangeEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelUtil;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.WeatherUpdateWidget;
import yo.widget.WidgetController;
import yo.widget.WidgetState;

public class InspectorWidgetController extends WidgetController {
    /**
     * Created in the constructor around this controller. It is started in onStart, given the
     * finished views in updateViews, and stopped and set to null in onStop.
     */
    private WeatherUpdateWidget widgetHelper;

    public InspectorWidgetController(Context context, WidgetState state) {
        super(context, state);
        widgetHelper = new WeatherUpdateWidget(this);
    }

    /**
     * Any change of this widget's moment model only asks for a redraw.
     */
    private EventListener modelListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            InspectorWidgetController.this.requestUpdate();
        }

    };

    /**
     * The host moment is copied into this widget's moment model only when the event's location id
     * equals the widget's raw or resolved location id. A redraw is requested in either case.
     */
    private EventListener momentListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            MomentChangeEvent event = (MomentChangeEvent) e;
            if (StringUtils.equals(model.getLocation().getLocationId(), event.locationId) || StringUtils.equals(model.getLocation().getResolvedId(), event.locationId)) {
                MomentModel moment = model.getMomentModel();
                // The steps run in this order: the moment is assigned, the whole model is
                // invalidated, then apply is called.
                moment.moment.assign(event.moment);
                moment.invalidateAll();
                moment.apply();
            }
            requestUpdate();
        }
    };


    @Override
    protected void onStart() {
        // Draws once right away, before any event has been subscribed.
        requestUpdate();
        this.model.getMomentModel().onChange.add(this.modelListener);
        Host.getInstance().getSecondaryHelper().onMomentChange.add(this.momentListener);
        this.widgetHelper.start();
    }

    @Override
    protected void onStop() {
        // The helper is stopped first, then the exact listener objects added in onStart are
        // removed.
        this.widgetHelper.stop();
        this.widgetHelper = null;
        this.model.getMomentModel().onChange.remove(this.modelListener);
        Host.getInstance().getSecondaryHelper().onMomentChange.remove(this.momentListener);
    }


	@Override
	@SuppressLint({ "NewApi", "InlinedApi" })
	protected void updateViews() {
		int layoutId = R.layout.inspector_widget_layout;

        RemoteViews views = null;
        // Size options are read only on API 16 and later; older devices always get the base
        // layout, and line4 keeps whatever visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			AppWidgetManager instance = AppWidgetManager.getInstance(context);
			Bundle options = instance.getAppWidgetOptions(this.model.getWidgetInfo().id);
			int  minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int  minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) ;

			// Example: a minimum height of 150 picks the 145 layout and shows line4. A height of
			// 140 keeps the base layout but still shows line4, since 140 > 130. A height of 130
			// hides line4.
			if (minHeight >= 145) {
                layoutId = R.layout.inspector_widget_layout_145;
			}

            views = new RemoteViews(context.getPackageName(), layoutId);

            boolean showY = minHeight > 130;
            views.setViewVisibility(R.id.line4, showY? View.VISIBLE : View.GONE);
		}
		else {
            views = new RemoteViews(context.getPackageName(), layoutId);
		}
        setBackground(views, R.id.widget_background);

        String locationId = model.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        // Returns before anything is pushed, so the widget keeps the views it last showed.
        if (info == null) {
            Log2.warning("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return;
        }
        MomentModel moment = model.getMomentModel();
        Weather weather = moment.weather;

        views.setTextViewText(R.id.location_name, info.getName());

        views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(weather, false));
        // setWeatherIcon is given the base drawable, and the icon is then tinted white by calling
        // setColorFilter on the view.
        setWeatherIcon(views, R.id.weather_icon, R.drawable.weather_icons_color_large_00);
        views.setInt(R.id.weather_icon, "setColorFilter", Color.WHITE);
        views.setTextViewText(R.id.wind, WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather));
        views.setTextViewText(R.id.description, WeatherUtil.formatDescription(weather));
        setPressureText(views, R.id.pressure);
        views.setTextViewText(R.id.feels_like, WeatherUtil.formatFeelsLike(weather));

        views.setTextViewText(R.id.humidity, WeatherUtil.formatHumidity(weather));
        views.setTextViewText(R.id.update_time, WeatherUtil.formatUpdateTime(weather));
        Log2.debug("InspectorWidgetController.updateRemoteViews(), updateTime=" + WeatherUtil.formatUpdateTime(weather));

        views.setTextViewText(R.id.dew_point, WeatherUtil.formatDewPoint(weather));
        views.setTextViewText(R.id.sunrise, MomentModelUtil.formatSunrise(moment));
        views.setTextViewText(R.id.sunset, MomentModelUtil.formatSunset(moment));

        // A tap anywhere on the root sends the update intent; the configuration button below gets
        // its own intent.
        views.setOnClickPendingIntent(R.id.root, createUpdatePendingIntent());
        this.widgetHelper.updateViews(views);

        // Each redraw raises requestCounter and uses it as the request code, so a new
        // PendingIntent is made rather than an earlier one being matched; if a code repeats,
        // FLAG_UPDATE_CURRENT replaces its extras.
        this.requestCounter++;
        int requestCode = this.requestCounter;
        Intent intent = createIntent(InspectorWidgetConfigurationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);

        updateRefreshControls(views);

        // The show-controls flag is read fresh from the settings registry each time; if the widget
        // isn't registered, the buttons container keeps the visibility its layout gives it.
        WidgetState s = Host.getInstance().getAppSettings().getWidgetRegistry().getWidget(getWidgetId());
        if (s != null) {
            views.setViewVisibility(R.id.buttons_container, s.getShowControls() ? View.VISIBLE : View.GONE);
        }

        // The views are pushed only after every setter has run.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
        appWidgetManager.updateAppWidget(getWidgetId(), views);
	}
	
	@Override
	public void onOptionsChanged(Bundle options) {
		// A resize changes the reported minimum height, so the redraw picks the layout and line4
		// visibility again.
		super.onOptionsChanged(options);
		requestUpdate();
	}
	
	@Override
	public void onPause() {
		requestUpdate();
	}

    @Override
    public void onIntent(Intent intent) {
        super.onIntent(intent);
        // Nothing happens without a model or without a locationId extra. If updateMoment returns
        // true, the main activity is not opened.
        if (model == null) return;
        Bundle bundle = intent.getExtras();
        String locationId = bundle.getString("locationId");
        if (locationId == null) return;
        if (updateMoment(locationId)) return;
        openMainActivity();
    }
}

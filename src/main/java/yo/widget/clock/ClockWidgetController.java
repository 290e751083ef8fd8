/*
 * Keeps one clock widget's RemoteViews current and pushes them to AppWidgetManager. Three sources
 * call requestUpdate: the moment-model listener, the host's moment-change listener and a screen-on
 * broadcast receiver. updateViews picks a layout by provider id and widget size, then lets the
 * DateWidget and ClockWidget helpers fill their parts. It then sets location, temperature, icon
 * and wind, wires the click intents and applies control visibility. onStart and onStop add and
 * remove the same listeners, receiver and helpers, so they must run in pairs; unregisterReceiver
 * throws IllegalArgumentException for a receiver that was never registered.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.MemoryUtils;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.MomentEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.ClockWidget;
import yo.widget.DateWidget;
import yo.widget.WidgetController;
import yo.widget.WidgetState;
import yo.widget.remoteviews.RemoteViewUtils;

public class ClockWidgetController extends WidgetController {
	/**
	 * Ignores changes while the inherited refreshing flag is set, so a change made during a
	 * refresh does not queue another update.
	 */
	private EventListener momentModelListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (Log2.isDebug)
				Log2.debug("ClockWidgetController.onMomentModelChange()");
			if (!refreshing){
				requestUpdate();
			}
		}
	};
	private EventListener locationChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentEvent momentEvent = (MomentEvent) event;
			// Matches the event against both the stored location id and its resolved id. On a
			// match the event's moment is copied into this widget's moment model, which is then
			// invalidated and applied. requestUpdate below runs whether or not the location
			// matched.
			if (StringUtils.equal(model.getLocation().getLocationId(), momentEvent.locationId) || StringUtils.equal(model.getLocation().getResolvedId(), momentEvent.locationId)) {
				MomentModel md = model.getMomentModel();
				md.moment.assign(momentEvent.moment);
				md.invalidateAll();
				md.apply();
			}
			
			requestUpdate();
		};
  };
	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws when the screen turns on, so the widget is current when it becomes visible
			// again.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				requestUpdate();
			}
		}
	};

	/**
	 * Helpers that write their own parts into the same RemoteViews; they are started and stopped
	 * together with this controller.
	 */
	private DateWidget backgroundController;
	private ClockWidget buttonsController;

	public ClockWidgetController(Context context, WidgetState model) {
		super(context, model);
		backgroundController = new DateWidget(this);
		buttonsController = new ClockWidget(this);
	}

	@Override
	protected void onStart() {
		model.getMomentModel().onChange.add(momentModelListener);
		Host.getInstance().getSecondaryHelper().onMomentChange.add(locationChangeListener);
		backgroundController.start();
		buttonsController.start();
		// The first update is requested before the screen-on receiver is registered, so the widget
		// draws even if no broadcast arrives.
		requestUpdate();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(screenOnReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		// Reverses onStart; must only run after onStart has registered the receiver.
		context.unregisterReceiver(screenOnReceiver);
		model.getMomentModel().onChange.remove(momentModelListener);
		Host.getInstance().getSecondaryHelper().onMomentChange.remove(locationChangeListener);
		backgroundController.stop();
		buttonsController.stop();
	}

	@Override
	@SuppressLint({"NewApi", "InlinedApi"})
	protected void updateViews() {
		if (Log2.isDebug)
			Log2.debug("ClockWidgetController.doUpdateRemoteViews(), id=" + getWidgetId());
		// Example: for provider 6 with min size 320x60 the layout becomes
		// clock_small_widget_layout_58, but at width 250 it stays clock_small_widget_layout. For
		// any other provider, a min height of 150 selects clock_widget_layout_145.
		int layoutId = R.layout.clock_widget_layout;
		// type 6 is the small clock widget
		if (model.getWidgetInfo().providerId == 6) layoutId = R.layout.clock_small_widget_layout;
		// getAppWidgetOptions needs API 16, so older devices keep the default layout chosen above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			Bundle options = manager.getAppWidgetOptions(model.getWidgetInfo().id);
			int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			if (model.getWidgetInfo().providerId == 6) {
				if (minHeight >= 58 && minWidth >= 300) {
					layoutId = R.layout.clock_small_widget_layout_58;
				}
			}
			else {
				if (minHeight >= 145) {
					layoutId = R.layout.clock_widget_layout_145;
				}
			}
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		// The background and helper parts are filled before the location check; if the check
		// fails, the method returns before updateAppWidget and nothing is pushed.
		setBackground(views, R.id.widget_background);
		backgroundController.updateViews(views);
		buttonsController.updateViews(views);
		String locationId = model.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Log2.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return;
		}
		
		views.setTextViewText(R.id.location_name, info.getName());
		
		Weather weather = model.getMomentModel().weather;
		
		views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(weather, false));
		
		// The weather icon is tinted white after it is set.
		setWeatherIcon(views, R.id.weather_icon, R.drawable.weather_icons_color_large_00);
		RemoteViewUtils.setColorFilter(views, R.id.weather_icon, Color.WHITE);
		
		views.setTextViewText(R.id.wind, WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather));
		
		// Tapping anywhere not covered by a more specific handler uses the update intent.
		views.setOnClickPendingIntent(R.id.root, createUpdatePendingIntent());
		Intent intent1;
		// ACTION_SHOW_ALARMS exists from API 19; older devices fall back to ACTION_SET_ALARM.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			intent1 = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
		else
			intent1 = new Intent(AlarmClock.ACTION_SET_ALARM);
		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(context, 0, intent1, 0));

		// the date opens the calendar app only when it is installed
		Intent intent2 = new Intent(Intent.ACTION_VIEW);
		intent2.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
		// The date tap is wired only when some activity resolves the calendar intent; otherwise
		// the date has no click handler.
		if (MemoryUtils.isIntentCallable(context, intent2))
			views.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(context, 0, intent2, 0));
		
		// Each update uses a new request code, so a new PendingIntent is made instead of matching
		// an earlier one. FLAG_UPDATE_CURRENT refreshes the extras when one does match.
		requestCounter++;
		int requestCode = requestCounter;
		Intent intent3 = createIntent(ClockWidgetConfigurationActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
		updateRefreshControls(views);
		// When the registry has no entry for this id, the buttons container keeps the visibility
		// set in the layout.
		WidgetState widgetSettings = Host.getInstance().getAppSettings().getWidgetRegistry().getWidget(getWidgetId());
        if (widgetSettings != null) {
            views.setViewVisibility(R.id.buttons_container, widgetSettings.getShowControls() ? View.VISIBLE : View.GONE);
        }

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(getWidgetId(), views);
	}

	@Override
	public void onOptionsChanged(Bundle newOptions) {
		super.onOptionsChanged(newOptions);
		requestUpdate();
	}

	@Override
	public void onPause() {
		requestUpdate();
	}
	
	@Override
	public void onIntent(Intent intent) {
		super.onIntent(intent);
		if (model == null) return;
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		if (locationId != null) {
			if (!updateMoment(locationId)) {
				openMainActivity();
			}
		}
	}
}

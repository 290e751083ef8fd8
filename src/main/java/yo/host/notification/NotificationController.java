/*
 * Keeps an ongoing status notification with id 30 in step with the weather and with the user's
 * choices. start() creates the NotificationWeatherModel and listens to Options. setActive
 * registers or tears down the broadcast receiver, the moment listener, the timer and the weather
 * auto-updates. updateNotification builds a ForecastNotification, and renderNotification posts it.
 * Taps on forecast cells arrive in onIntent, which either moves the notification's moment and
 * re-renders, or opens the app when the moment is already there.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.DataEvent;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.util.Ticker;

import yo.app.activity.MainActivity;
import yo.host.storage.NotificationPrefs;
import yo.host.storage.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;

public class NotificationController {
	private NotificationWeatherModel model;
	private ForecastReceiver forecastReceiver;
    /**
     * Runs on any Options change. It re-evaluates whether the notification is enabled; while
     * active, it re-applies the transient-location rule and re-renders so changed prefs take
     * effect.
     */
    private EventListener settingsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            boolean active = isNotificationEnabled();
			setActive(active);
            if (active) {
				// The forecast updater ignores transient locations only when the forecast is not
				// shown.
				boolean smartGps = !NotificationPrefs.isShowForecast();
                model.getLocation().weather.forecast.getAutoUpdater().setIgnoreTransientLocations(smartGps);
                updateNotification();
            }
        }
    };
	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentModelDelta dv = (MomentModelDelta)((DataEvent)event).data;
			// Only deltas touching all, weather, day or location cause a redraw; any other change
			// returns early.
			if (!dv.all && !dv.weather && !dv.day && dv.location == null) return;
			Moment moment = model.getMoment();
			// The notification's own Moment takes the model's time zone before apply, so a
			// location change keeps it in the right zone.
			moment.setTimeZone(model.getModel().moment.getTimeZone());
			moment.apply();
			updateNotification();
		}
	};

	private final EventListener timeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// A timer tick drops the user's selection: item 0 and a live moment, then a re-render.
			selectedItemId = 0;
			Moment moment = model.getMoment();
			moment.setLive();
			moment.apply();
			updateNotification();
		}
	};

    private boolean active = false;
	private int selectedItemId = 0;
	/**
	 * Period 5 * 60 * 1000 ms, which is 300000 ms or five minutes; it is started only while the
	 * notification's moment is not live.
	 */
	private Ticker updateTimer = new Ticker(5 * 60 * 1000, 1);


    public NotificationController() {
        updateTimer.onTick.add(timeListener);
    }

	/**
	 * A second call throws because model is already set.
	 */
	public void start() {
        if (model != null) {
            throw new RuntimeException("NotificationController already started");
        }
        model = new NotificationWeatherModel();
        setActive(isNotificationEnabled());
		Options.getInstance().onChange.add(settingsListener);
	}

    private void setActive(boolean active) {
        // Returns early when the state is unchanged. Since active starts false, start() with the
        // notification disabled registers nothing, and the unregister branch only runs after the
        // register branch has run.
        if (this.active == active) {
            return;
        }
        this.active = active;

        Location _location = model.getLocation();
        _location.name = "Notification";
        LocationWeather weather = _location.weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;
        MomentModel momentModel = model.getModel();

        if (!active) {
            Dispatcher.getInstance().getContext().getApplicationContext().unregisterReceiver(forecastReceiver);
            forecastReceiver = null;
            if (updateTimer.isRunning()) {
                updateTimer.stop();
            }
            cancelNotification();
            momentModel.onChange.remove(momentListener);
            current.setAutoUpdate(false);
            forecast.setAutoUpdate(false);
        } else {
            forecastReceiver = new ForecastReceiver();
            // Registered on the application context so the receiver does not depend on any
            // activity's lifetime.
            // Not exported where the system allows it, so only this app's taps reach it.
            Context appContext = Dispatcher.getInstance().getContext().getApplicationContext();
            IntentFilter filter = new IntentFilter("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) appContext.registerReceiver(forecastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else appContext.registerReceiver(forecastReceiver, filter);
            momentModel.onChange.add(momentListener);
            // A moment that is already non-live gets the timer reset and started.
            if (!model.getMoment().isLive()) {
                updateTimer.reset();
                updateTimer.start();
            }
            _location.setLocationId(Location.ID_HOME);
            // With Log2.weatherUpdateDisabled set, no auto-update is switched on, but the
            // notification is still rendered from whatever weather the model holds.
            if (!Log2.weatherUpdateDisabled) {
                WeatherUpdater currentUpdater = current.metar.getAutoUpdater();
                currentUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
				currentUpdater.background = true;
                current.setAutoUpdate(true);

                WeatherUpdater updater = forecast.getAutoUpdater();
				updater.background = true;
                updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
                boolean smartGps = !NotificationPrefs.isShowForecast();
                updater.setIgnoreTransientLocations(smartGps);
                forecast.setAutoUpdate(true);
            }
            updateNotification();
        }

    }

    /**
     * Before Lollipop, the notification also needs the temperature-in-status-bar pref; from
     * Lollipop on, the enabled pref alone decides.
     */
    private boolean isNotificationEnabled() {
        boolean b = NotificationPrefs.isEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            b = b && NotificationPrefs.isTemperatureInStatusBar();
        }
        return b;
    }

	private void updateNotification() {
 		long t = System.currentTimeMillis();
		ForecastNotification n = new ForecastNotification(model);
		n.setBigViewEnabled(NotificationPrefs.isShowForecast());
		n.setSelectedItemId(selectedItemId);
		renderNotification(n);
        if (Log2.debug) {
        	Log2.logFormat("NotificationController", "updateNotification: finished in %d ms", System.currentTimeMillis() - t);
		}
	}

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) Dispatcher.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Must match the id passed to notify in renderNotification, or the ongoing notification is
        // not removed.
        int id = 30;
        manager.cancel(id);
    }

	/**
	 * Sets priority and lock-screen visibility, lets the renderer add content and icons, and adds
	 * a tap intent to MainActivity. It then posts an ongoing notification under id 30, which
	 * replaces the previous one.
	 */
	private void renderNotification(NotificationRenderer renderer) {
	    Context context = Dispatcher.getInstance().getContext();

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);


 		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			int pri = NotificationPrefs.isTemperatureInStatusBar() ? Notification.PRIORITY_HIGH : Notification.PRIORITY_MIN;
			builder.setPriority(pri);
		}

        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        // Hidden on the lock screen unless the user allows it; before Lollipop it is always
        // public.
        int vs = (NotificationPrefs.isShowOnLockScreen() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET;
        builder.setVisibility(vs);

		renderer.applyToBuilder(builder);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

		builder.setAutoCancel(false);
		builder.setOnlyAlertOnce(false);
		builder.setOngoing(true);
		Notification notification;
		
		// If build() throws NullPointerException, nothing is posted and the previous notification
		// stays as it was.
		try {
			notification = builder.build();
		} catch(NullPointerException e) {
			return;
		}
		

		if (Config.isMiui) {
			// MIUI: show the custom small icon instead of the app icon
			try {
				// Reflection reaches a field and a class that exist only on MIUI builds; any
				// failure is swallowed and the notification is posted unchanged.
				Field extraNotificationField = notification.getClass().getDeclaredField("extraNotification");
				Object extraNotification = extraNotificationField.get(notification);
				Method method = Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon", boolean.class);
				method.invoke(extraNotification, true);
			} catch (Exception e) {
			}
		}
   		long t = System.currentTimeMillis();
		manager.notify(30, notification);
		if (Log2.debug) {
        	Log2.logFormat("NotificationController", "renderNotification: notify finished in %d ms",  System.currentTimeMillis() - t);
   		}
	}

	/**
	 * Handles a cell broadcast. A date picks a day; otherwise a time picks an instant; otherwise
	 * the moment goes live. A changed moment triggers a re-render to show the selection. An
	 * unchanged one means the item was already shown, so the app is opened at it. For example, a
	 * first tap on tomorrow's cell sets the local day and re-renders.
	 */
	private void onIntent(Intent intent) {
		long t = System.currentTimeMillis();
		Bundle extras = intent.getExtras();
		String locationId = intent.getStringExtra("locationId");
		// A broadcast without a locationId, or without any extras, is ignored entirely.
		if (locationId == null) {
			return;
		}
		String dateString = extras.getString("date");

		Date selectedDate = DateUtils.parseSimpleDate(dateString);
		String timeString = extras.getString("time");

		Date time = DateUtils.parseDate(timeString);
		boolean momentChanged = false;
		Moment moment = model.getMoment();
		if (selectedDate != null) {
			// A new day is set when the date differs from the moment's local day, or when the day
			// part is not "day".
			if (DateUtils.daysBetween(moment.getLocalTime(), selectedDate) != 0 || !("day".equals(moment.getDayPart()))) {
				moment.setLocalDay(selectedDate);
				momentChanged = true;
			}
		}
		else if (time != null) {
			if (moment.getLocalTimeMs() != time.getTime()) {
				moment.setLocalTime(time);
				momentChanged = true;
			}
		} else if (!moment.isLive()) {
			moment.setLive();
			momentChanged = true;
		}
		// Without the item index, the moment edits above are not applied and nothing is redrawn.
		if (!intent.hasExtra("extra_item_id")) {
			Log2.logFormat("NotificationController", "onIntent: selected item id missing");
		} else {
			selectedItemId = intent.getExtras().getInt("extra_item_id");
			moment.apply();
			if (Log2.debug) {
				Log2.logFormat("NotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - t);
			}
			boolean now = moment.isLive();
			// A non-live moment resets and restarts the five-minute timer; a return to live stops
			// it.
			if (!now) {
				updateTimer.reset();
				updateTimer.start();
			}
			else if (updateTimer.isRunning()) {
				updateTimer.stop();
			}
			if (!momentChanged) {
				launchForecast(dateString, timeString);
			}
			else {
				updateNotification();
			}
		}
	}

	private void launchForecast(String dateString, String timeString) {
		Context context = Dispatcher.getInstance().getContext();
		context.startActivity(createOpenIntent(context, model.getLocation().getLocationId(), dateString, timeString));
	}

	/**
	 * Uses the action "open" with NEW_TASK and SINGLE_TOP. dateString or timeString may be null:
	 * cell taps fill only the day, and time-bar taps fill only the ISO time.
	 */
	public static Intent createOpenIntent(Context context, String locationId, String dateString, String timeString) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction("open");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("locationId", locationId);
		intent.putExtra("date", dateString);
		intent.putExtra("time", timeString);
		return intent;
	}

	/**
	 * Registered in setActive while the notification is active; hands each broadcast to onIntent.
	 */
	private class ForecastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			logMessage("onReceive: intent=%s", intent);
            onIntent(intent);
        }
    }

	private void logMessage(String message, Object... params) {
		String s = "NotificationController::" + String.format(message, params);
		Log2.log(s);
	}
}

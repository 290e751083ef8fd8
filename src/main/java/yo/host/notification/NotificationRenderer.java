/*
 * Draws the collapsed current-weather notification and supplies the pieces that
 * ForecastNotification reuses. The constructor picks theme colors from the prefs. populateViews
 * fills a notification_layout with the icon, sky text and location name, a wind line, the
 * temperature and an optional configure button. createRemoteViews wraps that layout in the
 * standard container. getSmallIcon names a per-degree status-bar icon. setConfigureVisible must be
 * called before populateViews to have any effect.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.CallSuper;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.Dispatcher;
import rs.lib.locale.LocaleManager;
import rs.lib.unit.NumberFormatter;
import rs.lib.unit.UnitConverter;
import rs.lib.unit.UnitSymbols;
import rs.lib.unit.UnitSystem;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.storage.NotificationPrefs;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.ui.weather.WeatherIcon;
import yo.widget.remoteviews.RemoteViewUtils;

public class NotificationRenderer {
	protected NotificationWeatherModel model;
	private boolean configureVisible;
    private Integer primaryTextColor;
    private Integer secondaryTextColor;
    private Integer backgroundColor;

    public NotificationRenderer(NotificationWeatherModel model) {
        this.model = model;

        // Day and night set all three colors; any other theme sets only a transparent background
        // and leaves the text colors null, so the layout's own text colors are kept.
        String theme = NotificationPrefs.getTheme();
        switch (theme) {
            case "day":
                backgroundColor = Color.WHITE;
                primaryTextColor = 0xde000000;
                secondaryTextColor = 0x8a000000;
                break;
            case "night":
                backgroundColor = Color.BLACK;
                primaryTextColor = Color.WHITE;
                secondaryTextColor = 0xb3ffffff;
                break;
            case "default":
            default:
                backgroundColor = Color.TRANSPARENT;
                break;
        }
    }

    /**
     * Subclasses must call this first; it sets the collapsed content and the temperature small
     * icon.
     */
    @CallSuper
    public void applyToBuilder(NotificationCompat.Builder builder) {
        builder.setContent(createRemoteViews());
        int iconId = getSmallIcon();
        builder.setSmallIcon(iconId);
    }

    protected void populateViews(RemoteViews views) {
        Context host = Dispatcher.getInstance().getContext();
        MomentModel momentModel = model.getModel();
		Weather w = momentModel.weather;
		String iconName = "ic_yowindow";
		// An index of -1 keeps the app icon ic_yowindow; any other index selects
		// weather_icons_color_large_ plus the formatted index. When the index is
		// WeatherIcon.UNSUPPORTED, the icon and its background are made invisible but still take
		// up space.
		int iconIndex = Host.getInstance().getAppSettings().getWeatherIconPicker().pickForDayTime(w, momentModel.isNight());
		if (iconIndex != -1) {
			String id = StringUtil.formatIndex(iconIndex);
			iconName = "weather_icons_color_large_" + id;
		}
        boolean sky = iconIndex != WeatherIcon.UNSUPPORTED;
		// getIdentifier resolves the drawable by name and returns 0 when no such drawable exists.
		int iconId = host.getResources().getIdentifier(iconName, "drawable", host.getPackageName());
		views.setImageViewResource(R.id.weather_icon, iconId);
		views.setViewVisibility(R.id.weather_icon, sky ? View.VISIBLE : View.INVISIBLE);
		views.setViewVisibility(R.id.weather_icon_background, sky ? View.VISIBLE : View.INVISIBLE);

		String locationName;
		Location location = model.getLocation();
		String locationId = location.getLocationId();
		if (locationId != null) {
			locationName = location.getInfo().getName();
		} else {
			locationName = "?";
		}
		String s = "";

 		// The top line is the localized sky description and ". " before the location name, for
 		// example description X gives "X. name". This holds only for weather that is present and
 		// not expired; otherwise the line is just the name.
 		if (w.have && !w.isExpired()) {
			s = w.sky.description.getValue();
 			if (s != null && !"".equals(s)) {
 				s = SkyDescriptionLocale.get(s) + ". ";
 			} else {
				s = "";
			}
 		}
		
		s += locationName;
		

		String t = "";
 		// The bottom line is the translated "Wind" plus formatWind's text; it stays empty when the
 		// weather is missing or expired, or has no speed.
 		if (w.have && !w.isExpired()) {
			String wind = formatWind(w);
 			if (wind != null) {
				String key = "Wind";
 				String windText = LocaleManager.translate(key);
 				t = windText + " " + wind;
 			}
 		}
		
       	views.setTextViewText(R.id.top, s);
        if (primaryTextColor != null) {
			views.setTextColor(R.id.top, primaryTextColor);
        }
		views.setTextViewText(R.id.bottom, t);
        if (secondaryTextColor != null) {
			views.setTextColor(R.id.bottom, secondaryTextColor);
        }

       	views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(w, false, true));
        if (secondaryTextColor != null) {
			views.setTextColor(R.id.temperature, secondaryTextColor);
        }

        if (backgroundColor != null) {
            RemoteViewUtils.setBackgroundColor(views, R.id.notification_layout, backgroundColor);
        }

		// GONE rather than INVISIBLE, so the button takes no space when hidden. Request code 20
		// keeps the settings PendingIntent apart from the others.
		views.setViewVisibility(R.id.configure, configureVisible ? View.VISIBLE : View.GONE);
		Intent configurationIntent = new Intent(host, NotificationSettingsActivity.class);
        configurationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent configurationPi = PendingIntent.getActivity(host, 20, configurationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.configure, configurationPi);
    }

    /**
     * The populated notification_layout is nested inside standard_notification_layout's container;
     * removeAllViews first leaves exactly one child.
     */
    public RemoteViews createRemoteViews() {
		Context host = Dispatcher.getInstance().getContext();
		RemoteViews v = new RemoteViews(host.getPackageName(), R.layout.standard_notification_layout);
		RemoteViews v1 = new RemoteViews(host.getPackageName(), R.layout.notification_layout);
		populateViews(v1);
		v.removeAllViews(R.id.notification_container);
		v.addView(R.id.notification_container, v1);
        return v;
    }

	/**
	 * Returns null when speed is NaN. Both values are used as absolute values. Gusts follow a
	 * hyphen only when they differ from speed by more than 0.01, so speed 5 with gusts 9 formats
	 * as both numbers joined by "-" and then the unit symbol. After that comes either the
	 * translated "Variable" or the direction in parentheses, which is omitted when the direction
	 * is NaN.
	 */
	protected String formatWind(Weather w) {
		Wind wind = w.wind;
		String s;
		float speed = wind.speed.getValue();
		if (!Float.isNaN(speed)) {
			String wsStr = NumberFormatter.getInstance().format("wind_speed", Math.abs(speed), false);
			float gusts = wind.gustsSpeed.getValue();
			if (!Float.isNaN(gusts) && Math.abs(Math.abs(speed) - Math.abs(gusts)) > 0.01) {
				wsStr += "-" + NumberFormatter.getInstance().format("wind_speed", Math.abs(gusts), false);
			}
			String windSpeedUnit = NumberFormatter.getInstance().getCurrentUnitSystem().getUnit("wind_speed");
			String unitSymbol = UnitSymbols.get(windSpeedUnit);
			s = wsStr + " " + unitSymbol;

			if (wind.direction.variable) {
				s += " " + LocaleManager.translate("Variable");
			} else {
				float direction = wind.direction.getValue();
				if (!Float.isNaN(direction)) {
					s += " (" + WeatherUtil.formatWindDirection(direction, true, false) + ")";
				}
			}
		} else {
			s = null;
		}
		return s;
	}

	public int getSmallIcon() {
		Context host = Dispatcher.getInstance().getContext();
		String name = this.getIconName();
		return host.getResources().getIdentifier(name, "drawable", host.getPackageName());
	}

	/**
	 * Converts the temperature from the "cwf" unit system into the current one, rounds it and
	 * clamps it to -60..130; expired weather or NaN yields ic_yowindow_transparent. Negative
	 * values use an underscore: 21.6 gives t22, -7.4 gives t_7, -0.4 rounds to t0, -75 gives t_60
	 * and 140 gives t130.
	 */
	protected String getIconName() {
		Weather w = this.model.getModel().weather;
		float temperature = w.temperature.getValue();
		UnitSystem cwfUnitSystem = NumberFormatter.getInstance().getUnitSystem("cwf");
		String currentUnit = NumberFormatter.getInstance().getCurrentUnitSystem().getUnit("temperature");
		float f = UnitConverter.getInstance().convert(cwfUnitSystem.getUnit("temperature"), currentUnit, temperature);
		if (w.isExpired()) {
			f = Float.NaN;
		}
		String name;
		if (!Float.isNaN(f)) {
			int n;
			if (f >= 0.0f) {
				n = Math.round(f);
				if (n > 130) {
					n = 130;
				}
			} else if (f >= -60.0f) {
				n = Math.round(f);
			} else {
				n = -60;
			}
			name = "t" + ((n < 0) ? ("_" + Integer.toString(Math.abs(n))) : Integer.toString(n));

		} else {
			name = "ic_yowindow_transparent";
		}
		return name;
	}

    /**
     * Read by populateViews; ForecastNotification turns it on only while building its expanded
     * section.
     */
    public void setConfigureVisible(boolean v) {
        configureVisible = v;
    }
}

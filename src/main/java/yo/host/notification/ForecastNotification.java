/*
 * Builds the notification's expanded forecast view on top of the collapsed current-weather view
 * from NotificationRenderer. The constructor wires a ForecastRemoteViews widget to the shared
 * NotificationWeatherModel and gives it two click factories. A relative forecast cell opens the
 * app on its date. Any other cell broadcasts ACTION_FORECAST_ITEM_SELECTED with location, cell
 * index and date for NotificationController's receiver. Time-bar taps open the app at that time.
 * applyToBuilder adds the forecast only when the big view is enabled, and embeds a current-weather
 * section whose configure button is visible only there.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.Dispatcher;
import rs.lib.time.DateUtils;
import rs.lib.util.DisplayUtils;

import yo.app.R;
import yo.host.storage.NotificationPrefs;
import yo.lib.model.location.LocationInfo;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.forecast.ForecastRemoteViews;
import yo.widget.forecast.ForecastTimeBarView;

public class ForecastNotification extends NotificationRenderer {

    private ForecastRemoteViews forecastWidget;
    private boolean bigViewEnabled;

    public ForecastNotification(NotificationWeatherModel model) {
        super(model);

        Context host = Dispatcher.getInstance().getContext();
        ForecastRemoteViews.ClickIntentFactory factory = new ForecastRemoteViews.ClickIntentFactory() {
            @Override
            public PendingIntent createClickIntent(int index, boolean relative, LocationInfo info, Date forecastDate) {
                PendingIntent intent;
                // Relative cells skip the broadcast and open the app directly at that day, but the
                // request code still comes from the cell index so each cell keeps its own
                // PendingIntent.
                if (relative) {
                    intent = createDetailIntent(forecastDate, getBroadcastRequestCode(index));
                } else {
                    Context context = Dispatcher.getInstance().getContext();
                    Intent intent1 = new Intent("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED");
                    intent1.setPackage(context.getPackageName());
                    intent1.putExtra("locationId", model.getLocation().getLocationId());
                    intent1.putExtra("extra_item_id", index);
                    intent1.putExtra("date", DateUtils.formatDate(forecastDate));
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                    // the same request code, so index + 1 keeps the cells apart: cell 0 uses code
                    // 1 and cell 3 uses code 4.
                    intent = PendingIntent.getBroadcast(context, getBroadcastRequestCode(index), intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                return intent;
            }

        };

        ForecastTimeBarView.ClickIntentFactory timeClickFactory = new ForecastTimeBarView.ClickIntentFactory() {

            @Override
            public PendingIntent createClickIntent(int position, boolean isNow, LocationInfo info, Date date) {
                Context context = Dispatcher.getInstance().getContext();
                String timeString = date == null ? null : DateUtils.formatIsoDateTime(date);
                // createOpenIntent already puts the model's location id; putLocationExtras then
                // overwrites it with the tapped item's id.
                Intent intent = NotificationController.createOpenIntent(context, model.getLocation().getLocationId(), null, timeString);
                putLocationExtras(intent, info, date);
                return PendingIntent.getActivity(context, getActivityRequestCode(position), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        };

        ForecastRemoteViews.Options options = buildForecastConfig();
        forecastWidget = new ForecastRemoteViews(host, model.getLocation(), model.getMoment(), options, factory, timeClickFactory);
        forecastWidget.setTimeBarEnabled(false);
        forecastWidget.setAvailableWidth(LayoutUtils.convertDipToPixels(host, DisplayUtils.getScreenWidthDp(host)));
        forecastWidget.setMaxDays(8);
    }

    /**
     * Replaces the locationId extra with the item's id and adds the ISO time only when a date is
     * given; a null date leaves whatever time extra the intent already carries.
     */
    protected void putLocationExtras(Intent intent, LocationInfo info, Date date) {
        intent.putExtra("locationId", info.getId());
        if (date != null) {
            String timeString = DateUtils.formatIsoDateTime(date);
            intent.putExtra("time", timeString);
        }
    }

    /**
     * Position 2 gives code 12; for positions 0 to 8 the offset keeps these codes (10 to 18) apart
     * from the broadcast codes index + 1 (1 to 9).
     */
    protected int getActivityRequestCode(int index) {
        return index + 10;
    }

    /**
     * Collects layout, icon and color settings for the widget, then themes it from
     * NotificationPrefs.getTheme(). Day and night set both cell background and text color; any
     * other theme makes cells transparent and leaves text color at the Options default.
     */
    private ForecastRemoteViews.Options buildForecastConfig() {
        ForecastRemoteViews.Options options = new ForecastRemoteViews.Options();
        options.todayLayout = R.layout.forecast_live_day_cell_layout;
        options.dayLayout = R.layout.forecast_day_cell_layout;
        options.iconBase = R.drawable.weather_icons_color_large_00;
        options.showLocationName = false;
        options.showShadows = true;
        options.headerLayout = R.layout.forecast_notification_layout;
        options.showTodayDate = true;
        options.dayBackground = 0x21ffffff;
        // OR with 0xff000000 forces the alpha byte to full, so weekend text is opaque whatever
        // alpha TEXT_COLOR carries.
        options.weekendColor = ForecastRemoteViews.TEXT_COLOR | 0xff000000;
        String theme = NotificationPrefs.getTheme();

        int n;
        switch (theme) {
            case "day":
                n = 0;
                break;
            case "night":
                n = 1;
                break;
            default:
                n = -1;
        }

        switch (n) {
            case 0: // day
                options.cellBackground = 0xffffffff;
                options.minCellWidth = 0xff649ed4;
                options.textColor = 0x8a000000;
                break;
            case 1: // night
                options.cellBackground = 0xff000000;
                options.textColor = 0xb3ffffff;
                options.minCellWidth = 0xff649ed4;
                break;
            default:
                options.minCellWidth = 0xff649ed4;
                options.cellBackground = 0; // transparent
                break;
        }

        return options;
    }

    private PendingIntent createDetailIntent(Date date, int requestCode) {
        Context context = Dispatcher.getInstance().getContext();
        Intent i = NotificationController.createOpenIntent(context, model.getLocation().getLocationId(), DateUtils.formatDate(date), null);
        return PendingIntent.getActivity(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Also used for the activity intents of relative cells, so a relative cell and a broadcasting
     * cell at the same index share the code index + 1.
     */
    protected int getBroadcastRequestCode(int index) {
        return index + 1;
    }

    @Override
    public void applyToBuilder(NotificationCompat.Builder builder) {
        super.applyToBuilder(builder);
        if (bigViewEnabled) {
            RemoteViews v = forecastWidget.createRemoteViews();
            addCurrentWeatherSection(v);
            builder.setCustomBigContentView(v);
        }
    }

    /**
     * Fills a fresh notification_layout with configureVisible switched on, then switches it back
     * off. The configure button therefore appears only in this expanded section, and later
     * populateViews calls keep it hidden. removeAllViews first keeps the container from holding a
     * second copy.
     */
    private void addCurrentWeatherSection(RemoteViews v) {
        Context context = Dispatcher.getInstance().getContext();
        RemoteViews configureSection = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        setConfigureVisible(true);
        populateViews(configureSection);
        v.removeAllViews(R.id.current_weather_section);
        v.addView(R.id.current_weather_section, configureSection);
        setConfigureVisible(false);
    }

    public void setBigViewEnabled(boolean enabled) {
        bigViewEnabled = enabled;
    }

    /**
     * Passed on as the widget's today index; the controller resets it to 0 whenever its timer
     * returns the moment to live.
     */
    public void setSelectedItemId(int itemIndex) {
        forecastWidget.setTodayIndex(itemIndex);
    }
}

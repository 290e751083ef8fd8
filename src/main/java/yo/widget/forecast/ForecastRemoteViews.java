/*
 * Builds the RemoteViews for a horizontal weather forecast widget: a header layout gets one cell
 * per day, an optional secondary row, and, through createRemoteViews, a time bar. Setters
 * configure width, live mode, today's index, the day limit and the secondary layout, and they must
 * be called before a build to take effect. buildRemoteViews works out how many cells fit, fills
 * each from the location's current or forecast weather, and keeps the cell views in a list only
 * long enough to draw shadows around today's cell. Click intents and decoration of the extra row
 * come from the ClickIntentFactory and RowDecorator callbacks.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.locale.LocaleManager;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.unit.NumberFormatter;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.remoteviews.RemoteViewUtils;

public class ForecastRemoteViews {
    public static int TEXT_COLOR = 0xf7665e;
    public static int WEEKEND_COLOR = 0xfdc5c1;
    private final Context context;
    private Location location;
    private Moment moment;
    /**
     * Index of the cell treated as today in live mode; -1 marks no cell as today, so no shadows
     * are drawn around any cell.
     */
    private int todayIndex = -1;
    private Options options;
    private RowDecorator rowDecorator;
    /**
     * Holds the cell views only during buildRemoteViews, so updateShadows can edit the neighbours
     * of today's cell after all cells exist.
     */
    private List<RemoteViews> dayViews;
    private int cellCount;
    private boolean useDateBackground;
    private ForecastTimeBarView timeBar;
    /**
     * -1 means the width is unknown, and calculateDayCount then uses maxDays as it is.
     */
    private int availableWidth = -1;
    private int dayCount;
    private int cellHeight;
    /**
     * In live mode the first cell shows a "Today" header instead of forecast data, and the time
     * bar row is shown.
     */
    private boolean liveMode = true;
    @LayoutRes
    private int secondaryLayout;
    private int maxDays = 10;
    private ClickIntentFactory clickIntentFactory;
    private boolean timeBarEnabled = false;

    /**
     * The time bar is built once here and shares the same moment, location and options as the day
     * cells.
     */
    public ForecastRemoteViews(Context context, Location location, Moment moment, Options options,
                               @NonNull ClickIntentFactory clickIntentFactory, ForecastTimeBarView.ClickIntentFactory timeBarFactory) {
        this.context = context;
        this.location = location;
        this.moment = moment;
        this.options = options;
        this.clickIntentFactory = clickIntentFactory;
        timeBar = new ForecastTimeBarView(context, moment, location, this.options, timeBarFactory);
    }

    /**
     * Same as buildRemoteViews plus the time bar; callers that need the time bar must use this
     * method.
     */
    public RemoteViews createRemoteViews() {
        RemoteViews views = buildRemoteViews();
        updateTimeBar(views);
        return views;
    }

    public RemoteViews buildRemoteViews() {
        long t = System.currentTimeMillis();
        RemoteViews views = new RemoteViews(context.getPackageName(), options.headerLayout);
        // Clears the row first so that repeated builds into the same layout do not stack up cells.
        views.removeAllViews(R.id.forecast_row1);

        dayCount = calculateDayCount();
        dayViews = new ArrayList<>(dayCount);

        // Reset before the loop and then set to the number of cells actually added, because
        // updateShadows reads it to find the last cell.
        cellCount = 0;
        for (int i = 0; i < dayCount; i++) {
            addDayCell(views, i);
        }
        cellCount = dayViews.size();

        if (options.showShadows) {
            updateShadows();
        }
        if (rs.lib.Log2.debug) rs.lib.Log2.log("ForecastView", "getRemoteViews: day cells finished in %d ms", System.currentTimeMillis() - t);

        // The list is only needed for shadows; clearing it keeps the built views from being held
        // after the build.
        dayViews.clear();

        if (secondaryLayout != 0) {
            addSecondaryRow(views);
        }

        if (rs.lib.Log2.debug) rs.lib.Log2.log("ForecastView", "getRemoteViews: finished in %d ms", System.currentTimeMillis() - t);
        return views;
    }

    private void updateTimeBar(RemoteViews views) {
        // The row is hidden outside live mode so the layout does not keep an empty time bar.
        views.setViewVisibility(R.id.timeBar_row, liveMode ? View.VISIBLE : View.GONE);
        if (liveMode) {
            timeBar.setShowBanner(timeBarEnabled);
            timeBar.update(views);
        }
    }

    /**
     * Example with available width 400, cell width 60, today cell width 100 and secondary width
     * 40: (400 - 100 - 40) / 60 = 4, plus 1 for today's cell gives 5, then capped at maxDays. Java
     * integer division truncates toward zero, so a slightly negative remainder still yields 1
     * cell; Math.max only clamps results such as width 0, which gives -140 / 60 + 1 = -1 and
     * becomes 0.
     */
    private int calculateDayCount() {
        int dayCount;
        if (availableWidth == -1) {
            dayCount = maxDays;
        } else {
            int columnWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            int todayColumnWidth = liveMode ? context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width) : columnWidth;
            int secondaryWidth = secondaryLayout == 0 ? 0 : context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width);
            dayCount = Math.max(0, Math.min((availableWidth - todayColumnWidth - secondaryWidth) / columnWidth + 1, maxDays));
        }
        return dayCount;
    }

    /**
     * Draws shadows on the cells next to today's cell. When today is first only the right
     * neighbour gets a left shadow; when today is last only the left neighbour gets a right
     * shadow; otherwise both neighbours get one. Each case also shows the matching top corner
     * shadow.
     */
    private void updateShadows() {
        if (todayIndex == 0 && cellCount > 1) {
            RemoteViewUtils.setBackgroundResource(dayViews.get(todayIndex + 1), R.id.left_shadow, R.drawable.day_cell_left_shadow);
            dayViews.get(todayIndex + 1).setViewVisibility(R.id.top_left_shadow, View.VISIBLE);
            RemoteViewUtils.setBackgroundResource(dayViews.get(todayIndex + 1), R.id.top_left_shadow, R.drawable.day_cell_top_left_shadow);
        }
        else if (todayIndex > 0 && todayIndex == cellCount - 1) {
            RemoteViewUtils.setBackgroundResource(dayViews.get(todayIndex - 1), R.id.right_shadow, R.drawable.day_cell_right_shadow);
            RemoteViewUtils.setBackgroundResource(dayViews.get(todayIndex - 1), R.id.top_right_shadow, R.drawable.day_cell_top_right_shadow);
            dayViews.get(todayIndex - 1).setViewVisibility(R.id.top_right_shadow, View.VISIBLE);
        }
        else if (todayIndex > 0) {
            RemoteViewUtils.setBackgroundResource(dayViews.get(todayIndex - 1), R.id.right_shadow, R.drawable.day_cell_right_shadow);
            RemoteViewUtils.setBackgroundResource(dayViews.get(todayIndex + 1), R.id.left_shadow, R.drawable.day_cell_left_shadow);
            dayViews.get(todayIndex + 1).setViewVisibility(R.id.top_left_shadow, View.VISIBLE);
            RemoteViewUtils.setBackgroundResource(dayViews.get(todayIndex + 1), R.id.top_left_shadow, R.drawable.day_cell_top_left_shadow);
            RemoteViewUtils.setBackgroundResource(dayViews.get(todayIndex - 1), R.id.top_right_shadow, R.drawable.day_cell_top_right_shadow);
            dayViews.get(todayIndex - 1).setViewVisibility(R.id.top_right_shadow, View.VISIBLE);
        }
    }

    private void addSecondaryRow(RemoteViews views) {
        RemoteViews row = new RemoteViews(context.getPackageName(), secondaryLayout);
        // Index -1 and isToday false give the extra row the plain cell background, without the
        // minimum alpha kept for today's cell.
        setBackground(row, R.id.day, -1, false);
        if (rowDecorator != null) rowDecorator.decorate(row);
        views.addView(R.id.forecast_row1, row);
    }

    private void addDayCell(RemoteViews views, int i) {
        PendingIntent clickIntent;
        Location location = this.location;
        String locationId = location.getResolvedId();
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        Date localNow = moment.getLocalDate();
        Date currentDate = new Date();
        // A cell is marked as today only in live mode; isFirst, by contrast, picks the today
        // layout for index 0 in both modes.
        boolean isToday = liveMode && i == todayIndex;
        boolean isFirst = i == 0;
        RemoteViews dayViews = new RemoteViews(context.getPackageName(), isFirst ? options.todayLayout : options.dayLayout);
        if (isFirst) {
            if (!liveMode) {
                // Outside live mode the first cell shows the current weather with a "Today" label
                // and the time from the location info.
                fillDayCell(dayViews, info, i, info.getTime(), true);
            }
            else {
                fillTodayHeader(dayViews, info);
            }
        }
        else {
            // 15:00 of the i-th day after today
            currentDate.setTime(DateUtils.startOfDayMillis(localNow) + 15 * 3600 * 1000L + 86400000L * i);
            fillDayCell(dayViews, info, i, currentDate, false);
        }

        if (isFirst) {
            // The first cell passes a null date, so the factory has to handle null there; later
            // cells pass their 15:00 date.
            clickIntent = clickIntentFactory.createClickIntent(i, isToday || !liveMode, info, null);
        } else {
            clickIntent = clickIntentFactory.createClickIntent(i, isToday || !liveMode, info, currentDate);
        }

        if (useDateBackground) {
            setBackgroundForDay(dayViews, i, isToday, isFirst, location, currentDate);
            dayViews.setOnClickPendingIntent(R.id.day_container, clickIntent);
        } else {
            setBackground(dayViews, R.id.day, i, isToday);
            dayViews.setOnClickPendingIntent(R.id.day_container, clickIntent);
        }

        // With shadows on, corner shadows start hidden and are shown later by updateShadows for
        // today's neighbours only; today's cell gets a top shadow and every other cell gets a
        // bottom shadow.
        if (options.showShadows) {
            dayViews.setViewVisibility(R.id.top_shadow_container, View.VISIBLE);
            dayViews.setViewVisibility(R.id.top_left_shadow, View.GONE);
            dayViews.setViewVisibility(R.id.top_right_shadow, View.GONE);

            int topShadowVisibility = isToday ? View.VISIBLE : View.INVISIBLE;
            dayViews.setViewVisibility(R.id.top_shadow, topShadowVisibility);

            if (isToday) {
                RemoteViewUtils.setBackgroundResource(dayViews, R.id.top_shadow, R.drawable.day_cell_bottom_shadow);
            }
            if (!isToday) {
                RemoteViewUtils.setBackgroundResource(dayViews, R.id.bottom_shadow, R.drawable.day_cell_bottom_shadow);
            }
        }
        else {
            dayViews.setViewVisibility(R.id.top_shadow, View.GONE);
        }
        // This runs after setBackground, so today's cell colour replaces the background set there.
        if (isToday) RemoteViewUtils.setBackgroundColor(dayViews, R.id.day, options.dayBackground);
        if (options.cellBackground != null) RemoteViewUtils.setBackgroundColor(dayViews, R.id.cell_root, options.cellBackground);
        views.addView(R.id.forecast_row1, dayViews);
        // The field and the local variable share a name; this line adds to the field list used by
        // updateShadows.
        this.dayViews.add(dayViews);
    }

    public void setTimeBarEnabled(boolean value) {
        this.timeBarEnabled = value;
    }

    private void fillTodayHeader(RemoteViews views, LocationInfo info) {
        views.setTextViewText(R.id.today_name, LocaleManager.translate("Today"));
        views.setViewVisibility(R.id.today_name, View.VISIBLE);
        views.setTextViewText(R.id.location_name, info.getName());
        views.setViewVisibility(R.id.location_name, options.showLocationName ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.today_date, options.showTodayDate ? View.VISIBLE : View.GONE);

        if (options.showTodayDate) {
            Date date = moment.getLocalDate();
            views.setTextViewText(R.id.today_date, DateUtils.formatWeekdayDate(date, LocaleManager.getLanguage(LocaleManager.getLocale())));
            setTextColorForDate(views, R.id.today_date, date);
        }

        if (options.textColor != null) {
            views.setTextColor(R.id.location_name, options.textColor);
            views.setTextColor(R.id.today_name, options.textColor);
        }
    }

    private int pickIcon(Weather w, boolean isNight) {
        WeatherIconPicker picker = new WeatherIconPicker();
        int drawableNumber = picker.pickForDayTime(w, isNight);
        // The picker's number is an offset from options.iconBase; -1 means no icon was found and
        // is passed through without the base added.
        return drawableNumber != -1 ? options.iconBase + drawableNumber : -1;
    }

    /**
     * Gives "?" when the value is expired or carries an error. A degree sign is appended only when
     * the unit system's formatting lacks one.
     */
    private String formatTemperature(YoNumber temperature, boolean isExpired) {
        String tempString;
        float tempValue = temperature.getValue();
        if (temperature != null && !isExpired && temperature.error == null) {
            tempString = NumberFormatter.getInstance().formatValue("temperature", tempValue, false);
            if (!NumberFormatter.getInstance().getUnitSystem().hasDegreeSign()) tempString += "\u00B0";
        }
        else {
            tempString = "?";
        }
        return tempString;
    }

    /**
     * isToday picks current weather and the "Today" label; otherwise the forecast is read at 15:00
     * local time of cellDate.
     */
    private void fillDayCell(RemoteViews views, LocationInfo info, int i, Date cellDate, boolean isToday) {
        Date currentDate;
        String dayName = DateUtils.formatWeekdayDate(cellDate, LocaleManager.getLanguage(LocaleManager.getLocale()));
        if (isToday) {
            views.setTextViewText(R.id.today_name, LocaleManager.translate("Today"));
            views.setViewVisibility(R.id.today_name, View.VISIBLE);
            setTextColorForDate(views, R.id.today_name, cellDate);
            views.setViewVisibility(R.id.day_name, View.GONE);
        } else {
            setTextColorForDate(views, R.id.day_name, cellDate);
            views.setTextViewText(R.id.day_name, dayName);
        }

        Weather weather;
        Location location = this.location;
        float timeZone = location.getInfo().getTimeZone();
        YoNumber temperature;
        if (isToday) {
            weather = location.weather.current.getWeather();
            temperature = weather.temperature;
        } else {
            ForecastWeather forecastWeather = location.weather.forecast;
            currentDate = DateUtils.copyDate(cellDate);
            DateUtils.truncateToDay(currentDate);
            // 15:00 local time of that day, expressed in GMT
            currentDate.setTime(currentDate.getTime() + (long) ((15 - timeZone) * 3600000f));
            WeatherPoint point = forecastWeather.findForecastPointForGmt(currentDate);
            // With no forecast point the day name is already set but the temperature and icon keep
            // their layout defaults.
            if (point == null) return;
            weather = point.getWeather();
            temperature = new YoNumber();
            temperature.setValue(weather.temperature.getValue());
            if (point.getNext() != null) {
                // k is how far the target time lies through the point's span. Example: a point
                // from 12:00 to 18:00 read at 15:00 gives k = 0.5, halfway toward the next point's
                // temperature.
                float k = (currentDate.getTime() - point.getStart().getTime()) / (float) (point.getEnd().getTime() - point.getStart().getTime());
                temperature.interpolate(point.getNext().getWeather().temperature, k);
            }
        }
        if (weather != null) {
            views.setTextViewText(R.id.day_temperature, formatTemperature(temperature, weather.isExpired()));

            if (this.options.textColor != null) {
                views.setTextColor(R.id.day_temperature, this.options.textColor);
            }

            views.setViewVisibility(R.id.day_temperature, View.VISIBLE);
            // The icon is hidden but keeps its space when the weather has no data or is expired,
            // so the cell layout does not shift.
            int visibility = weather.have != true || weather.isExpired() ? View.INVISIBLE : View.VISIBLE;
            views.setViewVisibility(R.id.day_weather_icon, visibility);

            if (visibility == View.VISIBLE) {
                views.setImageViewResource(R.id.day_weather_icon, pickIcon(weather, false));
            }
        }
    }

    /**
     * The weekend colour overrides options.textColor; on weekdays with a null textColor the
     * layout's own colour is kept.
     */
    private void setTextColorForDate(RemoteViews views, int resId, Date date) {
        Integer color = null;
        if (options.textColor != null) color = options.textColor;
        if (DateUtils.isWeekend(date)) {
            color = options.weekendColor;
        }
        if (color != null) {
            views.setTextColor(resId, color);
        }
    }

    /**
     * In image mode the drawable is tinted with a fixed colour, and the widget registry's alpha
     * sets its opacity. Example: alpha 0.2 on today's cell at index 2 is raised to 0.37, giving
     * setAlpha(94). The index-0 cell keeps the user's alpha.
     */
    protected void setBackground(RemoteViews views, int id, int cellIndex, boolean isToday) {
        if (this.options.useImageBackground) {
            int color = 0x02192e;
            float alpha = Host.getInstance().getAppSettings().getWidgetRegistry().getBackgroundAlpha();
            if (isToday) {
                color = 0x3d5161;
                float minAlpha = 0.37f;
                if (cellIndex != 0 && alpha < minAlpha) alpha = minAlpha;
            }
            views.setImageViewResource(id, R.drawable.widget_rect_background);
            views.setInt(id, "setAlpha", ((int) (255 * alpha)));
            // ORing in 0xFF000000 makes the tint colour fully opaque; transparency comes only from
            // setAlpha.
            views.setInt(id, "setColorFilter", (0xFF000000 | color));
        }
        else {
            views.setInt(R.id.day_container, "setBackgroundColor", this.options.cellBackground);
        }
    }

    /**
     * The first cell is coloured from current weather and later cells from the forecast at their
     * date shifted by the moment's time zone; the colour is then made fully opaque.
     */
    protected void setBackgroundForDay(RemoteViews todayView, int i, boolean isToday, boolean isFirst, Location location, Date currentDate) {
        Weather weather;
        if (!isFirst) {
            float timeZone = moment.getTimeZone();
            Date requestedDate = DateUtils.subtractHours(DateUtils.copyDate(currentDate), timeZone);
            weather = WeatherColors.getWeatherForDate(location.weather.forecast, requestedDate);
        } else {
            weather = location.weather.current.weather;
        }
        todayView.setInt(R.id.day_container, "setBackgroundColor", (0xff000000 | WeatherColors.getWeatherColor(weather)));
    }

    public void setAvailableWidth(int width) {
        this.availableWidth = width;
    }

    public int getAvailableWidth() {
        return availableWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public void setCellHeight(int value) {
        this.cellHeight = value;
    }

    public void setLiveMode(boolean live) {
        this.liveMode = live;
    }

    public void setMaxDays(int maxDays) {
        this.maxDays = maxDays;
    }

    public void setTodayIndex(int value) {
        this.todayIndex = value;
    }

    public void setSecondaryLayout(@LayoutRes int value) {
        this.secondaryLayout = value;
    }

    public void setRowDecorator(RowDecorator value) {
        this.rowDecorator = value;
    }

    public interface ClickIntentFactory {
        /**
         * date is null for the first cell and a 15:00 day date for later cells; today is true for
         * today's cell and for every cell outside live mode.
         */
        PendingIntent createClickIntent(int cellIndex, boolean today, LocationInfo locationInfo, Date date);
    }

    public static class Options {
        public boolean showShadows;
        public int minCellWidth;
        public boolean useImageBackground;
        @LayoutRes
        public int headerLayout;
        public int dayBackground;
        public boolean showLocationName = true;
        public boolean showTodayDate;
        @LayoutRes
        public int todayLayout;
        public int iconBase;
        @LayoutRes
        public int dayLayout;
        public int weekendColor;
        /**
         * Null leaves text colours as set in the layouts.
         */
        public Integer textColor;
        /**
         * Applied to each cell's root only when non-null, and used as the container colour when no
         * image background is used.
         */
        public Integer cellBackground = 0;
        public Integer backgroundColor;
        public Integer currentTimeColor;
        @LayoutRes
        public int liveLayout;
    }

    public interface RowDecorator {
        void decorate(RemoteViews row);
    }
}

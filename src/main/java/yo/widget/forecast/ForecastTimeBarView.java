/*
 * Renders a nine-cell, one-day timeline of weather into Android RemoteViews. Cell i stands for
 * hour 24*i/8, so the cells run from 0 to 24 in three-hour steps. update() rebuilds the cells and
 * works out two markers: the cell of the displayed moment and the cell of the live "now". It then
 * samples weather for each cell and builds each cell's time label, temperature, icon, background
 * and click intent. After that it thins out repeated icons and may show a banner. The cells array,
 * the two indexes and the scratch Date tempDate are shared by all these steps, so the order of
 * calls in update() matters.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.astro.SunCalculator;
import rs.lib.unit.NumberFormatter;
import rs.lib.locale.LocaleManager;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormats;

import yo.app.R;
import yo.host.Host;
import yo.host.model.AppSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.remoteviews.RemoteViewUtils;

public class ForecastTimeBarView {
    public static String TAG = "ForecastTimeBarView";
    private Context context;
    private Location location;
    private ClickIntentFactory clickIntentFactory;
    private Moment time;
    private Date currentDate;
    private TimeCell[] cells;
    /**
     * Cell of the displayed moment's local hour, set only for a plain forecast moment (no day
     * part, not whole day); -1 otherwise.
     */
    private int nowCellIndex = -1;
    /**
     * Scratch Date reused by getCellTime, setCellClickIntent and formatTime; each call overwrites
     * it, so a returned reference is valid only until the next such call.
     */
    private Date tempDate = new Date();
    private WeatherIconPicker iconPicker;
    /**
     * Cell holding the real current time when the moment is live, else -1; cells before it are
     * treated as past.
     */
    private int currentIndex = -1;
    private boolean showBackground;
    /**
     * Carried across iterations of updateIcons' loop: it holds the index where the current run of
     * equal icons began.
     */
    private int groupStart = -1;
    private ForecastRemoteViews.Options settings;
    private boolean hasCurrentCell;
    private boolean showBanner;
    private boolean isFullVersion = false;
    private SunCalculator sunCalc;

    public ForecastTimeBarView(Context context, Moment time, Location location, ForecastRemoteViews.Options settings, ClickIntentFactory clickIntentFactory) {
        this.context = context;
        this.time = time;
        this.location = location;
        sunCalc = new SunCalculator();
        this.clickIntentFactory = clickIntentFactory;
        this.iconPicker = new WeatherIconPicker();
        this.settings = settings;
    }

    /**
     * Steps run in a fixed order: the weather is sampled first because backgrounds read
     * cells[i].weather. Cells are added next because updateIcons needs each cell's cellViews and
     * iconResource.
     */
    public void update(RemoteViews view) {
        long start = System.currentTimeMillis();
        view.removeAllViews(R.id.timeBar_row);
        initCells();
        currentDate = time.getLocalTime();
        nowCellIndex = -1;
        boolean haveDayPart = time.getDayPart() != null;
        // A moment with a day part, or a whole-day moment, gets no "now" highlight, so
        // nowCellIndex stays -1.
        boolean isForecast = !(haveDayPart || time.isWholeDay());
        if (isForecast) {
            float hoursOfDay = DateUtils.hoursOfDay(currentDate);
            nowCellIndex = toGridUnits(hoursOfDay);
        }
        currentIndex = findCurrentIndex();
        hasCurrentCell = currentIndex >= 0;
        updateCellWeather();

        for (int i = 0; i < cells.length; i++) {
            TimeCell cell = cells[i];
            addCell(view, cell, i);
        }
        // Runs after all cells exist, because deciding whether an icon is shown needs its
        // neighbours' icons.
        updateIcons();

        // The banner appears when it is requested, unless there is a live current cell and the
        // full version is set; this is the same test isCellDisplayEnabled negates.
        if (showBanner && !(hasCurrentCell && isFullVersion)) {
            view.setViewVisibility(R.id.banner, View.VISIBLE);
            view.setTextViewText(R.id.banner, LocaleManager.translate("Available in Full Version"));
            PendingIntent pi = createOpenAppIntent();
            view.setOnClickPendingIntent(R.id.banner, pi);
        }
        // The array is replaced after the views are handed to the container, so no RemoteViews are
        // held between updates.
        initCells();
        if (Log2.verbose) {
            Log2.log(TAG, "update: finished in %d ms", System.currentTimeMillis() - start);
        }
    }

    // Shows an icon only where the weather changes or a repeated icon should stand out
    private void updateIcons() {
        // When cell content is disabled, no icon view is touched at all.
        if (!isCellDisplayEnabled()) return;
        for (int i = 0; i < cells.length; i++) {
            boolean isCurrent = i == currentIndex;
            boolean hasIcon = cells[i].iconResource != -1;
            boolean isFirst = i == 0;
            // The first cell and the current cell are never counted as repeats, so each starts a
            // new group.
            boolean isGroup = !isFirst && !isCurrent ? cells[i].iconResource == cells[i - 1].iconResource : false;
            groupStart = isGroup ? groupStart : i;
            int diff = i - currentIndex;
            // "Forecast" here means more than two cells after the current one, or from cell 2 on
            // when there is no current cell.
            boolean isForecast = i < currentIndex ? false : (currentIndex >= 0 ? diff > 2 : i > 1);
            boolean isEven = isForecast && isGroup && (i - groupStart) % 2 == 0;
            // Reading i - 2 is in range: isForecast needs i >= 2 (no current cell) or i >=
            // currentIndex + 3, and isGroup needs i > 0.
            boolean isSkipAlike = isForecast && isGroup && cells[i].iconResource == cells[i - 2].iconResource;
            boolean hasPrecipitation = cells[i].hasPrecipitation;
            RemoteViews v = cells[i].cellViews;
            if (v == null) continue;
            // A cell is the last of its run when the next icon differs; the final cell always
            // counts as last.
            boolean isLast = i < cells.length - 1 ? cells[i + 1].iconResource != cells[i].iconResource : true;
            // Example with no current cell, cell 1 different and cells 2..6 all the same icon:
            // cell 2 starts the group and shows; cells 4 and 6 show as even offsets; cells 3 and 5
            // are hidden. Precipitation cells always keep their icon.
            boolean keepTheIcon = hasIcon && (hasPrecipitation || isCurrent || isFirst || !isGroup || (isGroup && ((isForecast && isEven) || (isLast && !isSkipAlike))));
            if (keepTheIcon) {
                v.setViewVisibility(R.id.i, View.VISIBLE);
                v.setImageViewResource(R.id.i, cells[i].iconResource);
            } else {
                v.setViewVisibility(R.id.i, View.INVISIBLE);
            }
        }
    }

    /**
     * Builds one cell's RemoteViews and stores it in cells[i].cellViews so updateIcons can change
     * it afterwards.
     */
    private void addCell(RemoteViews container, TimeCell cell, int i) {
        final RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell);
        updateCellTime(view, i);
        updateCellTemperature(view, i);
        updateCellIcon(view, i);

        if (showBackground) {
            addCellBackground(view, cell, i, currentIndex);
        }

        float hours = DateUtils.hoursOfDay(currentDate);
        // The highlight uses exact float equality, so a cell matches only when the hour of the day
        // equals its hour exactly.
        boolean isNow = hours == cells[i].hour;
        // Cell 8 (hour 24) can never equal an hour of the day, so it is matched through
        // nowCellIndex instead.
        if (cells[i].hour == 24 && nowCellIndex == i) {
            isNow = true;
        }
        setCellBackground(view, R.id.cell, i, isNow && nowCellIndex != -1);

        if (settings.backgroundColor != null) {
            RemoteViewUtils.setBackgroundColor(view, R.id.cell_parent, settings.backgroundColor);
        }

        setCellClickIntent(view, i);
        RemoteViewUtils.setBackgroundColor(view, R.id.cell, settings.cellBackground);

        cells[i].cellViews = view;
        container.addView(R.id.timeBar_row, view);
    }



    /**
     * Past cells get no click intent. The current cell passes a null date; later cells pass the
     * local wall-clock time of their hour.
     */
    private void setCellClickIntent(RemoteViews view, int cellIndex) {
        if (cellIndex < currentIndex) return;
        Date time = null;
        if (cellIndex > currentIndex) {
            long start = DateUtils.startOfDayMillis(currentDate);
            float hours = cells[cellIndex].hour;
            // Example: cell 8 gives 24 - 1/60 = 23.983 h, so 86,340,000 ms after the start of the
            // day, which keeps the date on the same day.
            if (hours == 24) hours -= 1f / 60f; // one minute before midnight
            long millis = (long)(hours * 3.6E06F);
            tempDate.setTime(start + millis);
            // The factory receives the shared tempDate, which later cells overwrite.
            time = tempDate;
        }
        boolean isNow = cellIndex == nowCellIndex;
        PendingIntent pendingIntent = this.clickIntentFactory.createClickIntent(cellIndex, isNow, this.location.getInfo(), time);
        view.setOnClickPendingIntent(R.id.cell, pendingIntent);
    }

    /**
     * Only the current and later cells get an icon. A live current cell uses the current weather;
     * every other cell uses the forecast point covering its GMT time.
     */
    private void updateCellIcon(RemoteViews view, int i) {
        int resource = -1;
        boolean isCurrent = i == currentIndex;
        boolean hasPrecipitation = false;
        String weatherId = null;

        if (i >= currentIndex) {
            // isNightCell also writes tempDate, so it is called before getCellTime fills tempDate
            // for the forecast lookup.
            boolean isNightCell = isNightCell(i);
            if (this.time.isLive() && isCurrent) {
                Weather weather = location.weather.current.weather;
                weatherId = iconPicker.pickWeatherId(weather);
            }
            else {
                ForecastWeather forecastWeather = location.weather.forecast;
                ArrayList<WeatherPoint> wps = forecastWeather.forecastPoints;
                Date date = getCellTime(i);

                // When no forecast point is found, weatherId stays null and the cell keeps
                // iconResource -1.
                int index = forecastWeather.findForecastPointIndexForGmt(date);
                if (index != -1) {
                    WeatherPoint wp = wps.get(index);
                    hasPrecipitation = wp.getWeather().sky.precipitation.have();
                    Weather weather = wp.getWeather();
                    weatherId = iconPicker.pickWeatherId(weather);
                }
            }
            if (weatherId != null) {
                resource = getWeatherIconId(weatherId, isNightCell);
                cells[i].iconResource = resource;
                cells[i].hasPrecipitation = hasPrecipitation;
            }
        }
    }

    /**
     * Opens the store page from AppSettings. If no activity can handle that URI, it falls back to
     * the Play Store web details page for the app package.
     */
    private PendingIntent createOpenAppIntent() {
        String url = AppSettings.getStoreUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        if (getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL) == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String packageName = "yo.app";
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        // With a fixed request code and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
        // reused and given this intent's extras.
        return PendingIntent.getActivity(getContext(), 21, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses the time zone offset of the moment to get local "now" and maps its hour onto the cell
     * grid.
     */
    private int findCurrentIndex() {
        if (!time.isLive()) return -1;
        Date now = DateUtils.getNowOffset(time.getTimeZone());
        return toGridUnits(DateUtils.hoursOfDay(now));
    }

    /**
     * Converts the cell's local hour to a GMT instant: the start of the local day plus the cell
     * hour minus the zone offset. For example, with offset +3, cell 4 becomes local 12:00, which
     * is 09:00 GMT.
     */
    private Date getCellTime(int i) {
        long millis = DateUtils.startOfDayMillis(currentDate);
        long tzMillis = (long)(time.getTimeZone() * 3.6E06F);
        tempDate.setTime(millis + (long)(cells[i].hour * 3.6E06F) - tzMillis);
        return tempDate;
    }

    /**
     * A cell is night when the sun's elevation at the cell's instant, seen from the location, is
     * below zero.
     */
    private boolean isNightCell(int i) {
        LocationInfo info = location.getInfo();
        Date date = getCellTime(i);
        sunCalc.setDate(date);
        return sunCalc.getSunPosition(info.getEarthPosition()).elevation < 0.0;
    }

    /**
     * Non-live moments and future cells read the forecast temperature at the cell's GMT time. The
     * current cell uses the current temperature unless it has expired. Live past cells stay NaN
     * and so are hidden.
     */
    private void updateCellTemperature(RemoteViews view, int index) {
        float temperature = Float.NaN;
        if (!this.time.isLive() || index > this.currentIndex) {
            Date time = getCellTime(index);
            temperature = location.weather.forecast.findTemperatureForGmt(time);
        } else if (index == this.currentIndex) {
            Weather weather = this.location.weather.current.weather;
            float value = weather.temperature.value;
            if (!weather.isExpired()) {
                temperature = value;
            }
        }

        // INVISIBLE, not GONE, so hidden temperatures still keep their space in the row.
        boolean isValid = !Float.isNaN(temperature) && isCellDisplayEnabled();
        if (isValid) {
            view.setTextViewText(R.id.t, formatTemperature(temperature));
            if (this.settings.textColor != null) {
                view.setTextColor(R.id.t, this.settings.textColor);
            }
            view.setViewVisibility(R.id.t, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    /**
     * Content shows when no banner is requested, or when there is a live current cell and the full
     * version is set.
     */
    private boolean isCellDisplayEnabled() {
        return !showBanner || (hasCurrentCell && isFullVersion);
    }

    private void updateCellTime(RemoteViews view, int i) {
        float hours = indexToHour(i);
        String label = formatTime(hours);
        // Past cells lose their label, except cell 0, which keeps the start of the day visible; an
        // empty label collapses the view with GONE.
        if (i < currentIndex && i > 0) label = "";
        Integer color = null;
        if (this.settings.textColor != null) {
            color = this.settings.textColor;
        }
        if (i == currentIndex) {
            // The current cell shows a dot in place of the time, coloured with currentTimeColor
            // when that is non-null.
            label = "●";
            color = this.settings.currentTimeColor;
        }
        view.setViewVisibility(R.id.time, "".equals(label) ? View.GONE : View.VISIBLE);
        view.setTextViewText(R.id.time, label);
        if (color != null) {
            view.setTextColor(R.id.time, color);
        }
    }

    /**
     * Samples one Weather per cell for the background colours. The current cell uses the current
     * weather; other cells use WeatherColors' lookup at the cell's GMT instant.
     */
    private void updateCellWeather() {
        Date date = this.currentDate;
        float tz = time.getTimeZone();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        for (int i = 0; i < cells.length; i++) {
            // Calendar is lenient by default, so HOUR_OF_DAY 24 rolls over to midnight of the next
            // day.
            calendar.set(Calendar.HOUR_OF_DAY, (int)cells[i].hour);
            // currentDate holds local wall-clock time, so subtracting the zone offset gives the
            // GMT instant the forecast is keyed by.
            Date sampleDate = DateUtils.subtractHours(calendar.getTime(), tz);
            Weather w = null;
            Location l = this.location;
            if (i == currentIndex) {
                w = l.weather.current.weather;
            } else {
                w = WeatherColors.getWeatherForDate(l.weather.forecast, sampleDate);
                // Only past cells fall back, first to the nearest forecast point and then to the
                // current weather; future cells may stay null.
                if (w == null && i < currentIndex) {
                    w = findWeatherForDate(l.weather.forecast, sampleDate);
                    if (w == null) w = l.weather.current.weather;
                }
            }

            cells[i].weather = w;
        }
    }

    private void addCellBackground(RemoteViews view, TimeCell cell, int i, int currentIndex) {
        RemoteViews background = createBackgroundViews(i, currentIndex);
        view.removeAllViews(R.id.background_holder);
        view.addView(R.id.background_holder, background);
    }

    /**
     * Tries an exact lookup first, then scans the points, which it expects to be in ascending time
     * order. It returns a point that contains the date (both ends included), the first point if
     * the date comes before all points, or the nearer of two neighbours if the date falls in a
     * gap.
     */
    private Weather findWeatherForDate(ForecastWeather forecastWeather, Date date) {
        ArrayList<WeatherPoint> wps = forecastWeather.forecastPoints;
        Weather result = forecastWeather.findWeatherForGmt(date);
        if (result != null) return result;
        WeatherPoint lastWp = null;
        for (int i = 0; i < wps.size(); i++) {
            WeatherPoint wp = wps.get(i);
            if ((date.equals(wp.getStart()) || date.after(wp.getStart())) && (date.equals(wp.getEnd()) || date.before(wp.getEnd()))) {
                return wp.getWeather();
            }
            else if (date.before(wp.getStart())) {
                if (lastWp == null) return wp.getWeather();
                long deltaBack = date.getTime() - lastWp.getEnd().getTime();
                long deltaNext = wp.getStart().getTime() - date.getTime();
                // Example: the previous point ends at 10:00, the next starts at 13:00 and the date
                // is 12:00; the back gap of 2 h is larger than the forward gap of 1 h, so the next
                // point wins. An equal gap picks the earlier point.
                return deltaBack > deltaNext ? wp.getWeather() : lastWp.getWeather();
            }
            else lastWp = wp;
        }
        // A date after every point reaches here with result still null.
        return result;
    }


    /**
     * The background layer paints solid left and right halves. The foreground layer adds gradients
     * where the colour changes.
     */
    protected RemoteViews createBackgroundViews(int cellIndex, int currentIndex) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell_background);
        CellBackgroundColors backgroundInfo = createBackgroundColors(cellIndex, currentIndex);
        CellBackgroundColors foregroundInfo = createForegroundColors(cellIndex, currentIndex);
        applyBackgroundLayer(view, backgroundInfo);
        if (foregroundInfo != null) {
            applyForegroundLayer(view, foregroundInfo);
        }
        return view;
    }

    /**
     * Image resource and tint for each half of a cell; -1 marks a half the layer leaves unset.
     */
    private static class CellBackgroundColors {
        public int leftImage = -1;
        public int rightImage = -1;
        public int leftColor = -1;
        public int rightColor = -1;
    }

    private static void applyBackgroundLayer(RemoteViews view, CellBackgroundColors backgroundInfo) {
        view.setImageViewResource(R.id.left_background, backgroundInfo.leftImage);
        RemoteViewUtils.setColorFilter(view, R.id.left_background, backgroundInfo.leftColor);
        view.setImageViewResource(R.id.right_background, backgroundInfo.rightImage);
        RemoteViewUtils.setColorFilter(view, R.id.right_background, backgroundInfo.rightColor);
    }

    private static void applyForegroundLayer(RemoteViews view, CellBackgroundColors backgroundInfo) {
        view.setImageViewResource(R.id.left_foreground, backgroundInfo.leftImage);
        RemoteViewUtils.setColorFilter(view, R.id.left_foreground, backgroundInfo.leftColor);
        view.setImageViewResource(R.id.right_foreground, backgroundInfo.rightImage);
        RemoteViewUtils.setColorFilter(view, R.id.right_foreground, backgroundInfo.rightColor);
    }

    /**
     * A null weather falls back to sky category 1; night is decided by the sun at the cell's
     * instant.
     */
    private int getCellColor(int index) {
        Weather weather = cells[index].weather;
        int category = weather == null ? 1 : WeatherColors.getSkyCategory(weather);
        boolean isNight = isNightCell(index);
        return WeatherColors.getCategoryColor(category, isNight);
    }

    /**
     * The right half takes this cell's colour and the left half the previous cell's. Past cells
     * and the current cell take the current cell's colour on both halves, and cell 0 compares with
     * itself, so all of these come out solid.
     */
    private CellBackgroundColors createBackgroundColors(int cellIndex, int currentIndex) {
        boolean isPast = cellIndex < currentIndex;
        boolean isSolid = cellIndex == 0;
        boolean isNow = cellIndex == currentIndex;
        int color = getCellColor(isPast ? currentIndex : cellIndex);

        // Example: for future cell 5 the left half gets cell 4's colour and the right half cell
        // 5's, so a weather change shows at the cell's middle.
        int prevIndex = (isPast || isNow) ? currentIndex : (isSolid ? 0 : cellIndex -1);
        int prevColor = getCellColor(prevIndex);
        CellBackgroundColors result = new CellBackgroundColors();
        if (prevColor == color) {
            result.leftColor = color;
            result.leftImage = R.drawable.sky_opaque;
        }
        else {
            result.leftImage = R.drawable.sky_opaque;
            result.leftColor = prevColor;
        }
        result.rightColor = color;
        result.rightImage = R.drawable.sky_opaque;

        return result;
    }

    /**
     * Marks colour changes with gradients: the left half fades in this cell's colour when the
     * previous cell differs, and the right half fades toward the next cell's colour when the next
     * cell differs.
     */
    private CellBackgroundColors createForegroundColors(int cellIndex, int currentIndex) {
        boolean isPast = cellIndex < currentIndex;
        boolean isSolid = cellIndex == 0;
        boolean isLastCell = cellIndex == cells.length - 1;
        boolean isNow = cellIndex == currentIndex;
        int color = getCellColor(isPast ? currentIndex : cellIndex);

        int prevIndex = (isPast || isNow) ? currentIndex : (isSolid ? 0 : cellIndex -1);
        int prevColor = getCellColor(prevIndex);
        // The last cell compares with itself, so it never gets a right-hand gradient; past cells
        // compare with the current cell.
        int nextIndex = isLastCell ? cells.length - 1 : (isPast ? currentIndex : cellIndex + 1);
        int nextColor = getCellColor(nextIndex);

        CellBackgroundColors result = new CellBackgroundColors();

        if (prevColor != color) {
            result.leftColor = color;
            result.leftImage = R.drawable.sky_semi_transp_opaque_gradient;
        }
        if (nextColor != color) {
            result.rightColor = nextColor;
            result.rightImage = R.drawable.sky_trasp_semi_transp_gradient;
        }

        return result;
    }

    /**
     * In image mode the cell opacity comes from the widget registry's background alpha. Otherwise
     * an explicit background colour is set on the containers.
     */
    protected void setCellBackground(RemoteViews view, int id, int cellIndex, boolean today) {
        if (this.settings.useImageBackground) {
            float alpha = Host.getInstance().getAppSettings().getWidgetRegistry().getBackgroundAlpha();

            float minAlpha = 0.37F;
            float backgroundAlpha = alpha;
            // For a non-live moment, cells other than the current one are kept at least this
            // opaque.
            if (cellIndex != currentIndex && !time.isLive() && alpha < minAlpha) {
                backgroundAlpha = minAlpha;
            }
            int color = 0x3D5161;

            if (today) {
                backgroundAlpha = 0.8F;
                color = 0x117EB1;
            }

            view.setImageViewResource(id, R.drawable.widget_rect_background);
            // Example: alpha 0.37 gives (int) 94.35 = 94, and the highlighted cell's 0.8 gives
            // 204.
            view.setInt(id, "setAlpha", (int) (255 * backgroundAlpha));
            // The tint is made fully opaque so that only the view alpha above controls
            // transparency.
            color |= 0xFF000000;
            view.setInt(id, "setColorFilter", color);
        }
        else if (settings.backgroundColor != null) {
            view.setInt(R.id.day_container, "setBackgroundColor", settings.backgroundColor);
            int color = settings.backgroundColor;
            RemoteViewUtils.setBackgroundColor(view, R.id.cell_root, color);
        }
    }

    /**
     * Adds a degree sign when the unit system's format lacks one.
     */
    private String formatTemperature(float temperature) {
        NumberFormatter nf = NumberFormatter.getInstance();
        String s = nf.formatValue("temperature", temperature, false);
        if (!nf.getUnitSystem().hasDegreeSign()) s += "°";
        return s;
    }

    public Context getContext() {
        return context;
    }


    /**
     * Formats a cell hour using the shared tempDate. In 24-hour mode hour 24 is forced to "24:00";
     * in 12-hour mode whole hours are shortened to the hour plus AM/PM.
     */
    private String formatTime(float hours) {
        TimeFormats timeFormats = Dispatcher.getInstance().getTimeFormats();
        Date date = tempDate;
        DateUtils.setTimeOfDay(date, hours);
        String s = timeFormats.formatTime(date, false, true);
        if (timeFormats.is24Hour()) {
            if (hours == 24) s = "24:00";
        }
        else if (date.getMinutes() == 0) {
            s = (timeFormats.formatHours(date) + timeFormats.formatAmPm(date));
        }
        return s;
    }

    private int getWeatherIconId(String weatherId, boolean isNight) {
        int resource = -1;
        if (weatherId != null) {
            int iconIndex = this.iconPicker.convertForDayTime(weatherId, isNight);
            if (iconIndex != -1) {
                // Icons must be consecutive resources starting at iconBase, since the
                // index is added to it.
                resource = settings.iconBase + iconIndex;
            }
        }
        return resource;
    }

    /**
     * Maps an hour to a cell by scaling 0..25 onto 0..9 and truncating. For example, 12 h gives
     * 4.32 → 4, 3 h gives 1.08 → 1 and 23 h gives 8.28 → 8, so every hour of the day lands in
     * cells 0..8.
     */
    private int toGridUnits(float hours) {
        return (int) (hours / 25f * 9);
    }

    /**
     * Inverse spacing of the grid: index 3 gives 9.0 and index 8 gives 24.0.
     */
    private float indexToHour(int index) {
        return index / 8f * 24f;
    }

    /**
     * Always nine cells, index 0..8, each with its hour preset by TimeCell.reset.
     */
    private void initCells() {
        cells = new TimeCell[9];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new TimeCell(i);
        }
    }

    /**
     * Has to be set before update(), since both the banner and isCellDisplayEnabled read it there.
     */
    public void setShowBanner(boolean show) {
        showBanner = show;
    }

    /**
     * Per-cell state filled in during one update(): icon, precipitation flag, sampled weather and
     * the built RemoteViews.
     */
    private static class TimeCell
    {
        int index = 0;
        public int iconResource = -1;
        public float temperature = Float.NaN;
        public boolean hasPrecipitation;
        float hour = 0;
        String label = "";
        public Weather weather;

        public TimeCell(int index) {
            this.index = index;
            reset();
        }

        /**
         * Sets the hour from the index (24 * index / 8), so cell 8 is 24.0; weather,
         * hasPrecipitation and cellViews are not cleared here.
         */
        public void reset() {
            iconResource = -1;
            hour = (24 * this.index) / 8f;
            temperature = Float.NaN;
            label = "";
        }


        public RemoteViews cellViews;
    }

    /**
     * Builds the PendingIntent for a tapped cell. The date is null for the current cell, and isNow
     * is true when the cell is the displayed moment's cell.
     */
    public interface ClickIntentFactory
    {
        PendingIntent createClickIntent(int cellIndex, boolean isNow, LocationInfo info, Date date);
    }

}

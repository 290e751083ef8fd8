/*
 * Drives one forecast home-screen widget by building its RemoteViews through a ForecastRemoteViews
 * builder and pushing them with AppWidgetManager. The constructor and updateWidgetOptions size the
 * builder from the widget's reported dp bounds, and the stored raw bounds are corrected by
 * checkProblemWidgetSize before use. onStart and onStop attach and detach the moment-model and
 * location listeners, which call requestUpdate on relevant changes. Row and time-bar clicks come
 * back through onIntent, which either moves the shared Moment and reselects the location or opens
 * the main activity.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.DataEvent;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.util.DisplayUtils;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.LocationChangeEvent;
import yo.host.helper.SecondaryHelper;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.WidgetController;
import yo.widget.WidgetState;

/**
 * Acts as the builder's row decorator so rows with controls get refresh and configuration buttons
 * wired through decorate.
 */
public class ForecastWidgetController extends WidgetController implements Host.OrientationListener, ForecastRemoteViews.RowDecorator {
	private final ForecastRemoteViews viewBuilder;
	/**
	 * Raw dp bounds from the last options bundle, kept unmodified so every resize or rotation
	 * recomputes from the host's real values.
	 */
	private WidgetOptions widgetOptions;

	public ForecastWidgetController(Context context, WidgetState state) {
		super(context, state);
		// Day-row clicks carry the row index so a non-live broadcast can record the selected day,
		// plus the widget id, location id and day date.
		ForecastRemoteViews.ClickIntentFactory clickIntentFactory = new ForecastRemoteViews.ClickIntentFactory() {
			@Override
			public PendingIntent createClickIntent(int rowIndex, boolean isLive, LocationInfo info, Date day) {
				Intent intent = createLaunchIntent(isLive, rowIndex);
				putDateExtras(intent, day);
				return createPendingIntent(intent, isLive, nextRequestCode());
			}
		};

		// Time-bar clicks pass index -1, which onIntent treats as "no selection change", and carry
		// an ISO date-time instead of a plain date.
		ForecastTimeBarView.ClickIntentFactory timeBarClickIntentFactory = new ForecastTimeBarView.ClickIntentFactory() {

			@Override
			public PendingIntent createClickIntent(int rowIndex, boolean isLive, LocationInfo info, Date day) {
				Intent intent = createLaunchIntent(isLive, -1);
				putLocationExtras(intent, info, day);
				return createPendingIntent(intent, isLive, nextRequestCode());
			}
		};

		ForecastRemoteViews.Options options = new ForecastRemoteViews.Options();
		options.useImageBackground = true;
		options.textColor = -855638017;
		// ORing in 0xff000000 forces the alpha byte to fully opaque whatever
		// ForecastRemoteViews.WEEKEND_COLOR holds.
		options.weekendColor = 0xff000000 | ForecastRemoteViews.WEEKEND_COLOR;
		options.minCellWidth = -855638017;
		options.headerLayout = R.layout.forecast_widget_layout;
		options.todayLayout = R.layout.forecast_monochrome_live_day_cell;
		options.dayLayout = R.layout.forecast_monochrome_day_cell;
		options.liveLayout = R.layout.forecast_monochrome_time_cell;
		int iconBase = R.drawable.weather_icons_00;
		options.iconBase = iconBase;
		options.showTodayDate = true;
		this.viewBuilder = new ForecastRemoteViews(context, this.model.getLocation(), this.model.getMomentModel().moment, options, clickIntentFactory, timeBarClickIntentFactory);
		Configuration configuration = this.context.getResources().getConfiguration();
		boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
		boolean isLive;
		int availableWidthPx;
		int cellHeightPx;
		// AppWidgetManager.getAppWidgetOptions exists only from API 16, so older devices fall back
		// to fixed sizes below.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
			Bundle bundle = appWidgetManager.getAppWidgetOptions(state.id);
			this.widgetOptions = new WidgetOptions(bundle);
			WidgetOptions fixedWidgetOptions = this.checkProblemWidgetSize(this.widgetOptions);
			// In portrait the host's minWidth and the height stored in minHeight apply; in
			// landscape maxWidth and maxHeight apply, following AppWidgetManager's option
			// semantics.
			availableWidthPx = LayoutUtils.convertDipToPixels(this.context, isPortrait?fixedWidgetOptions.minWidth:fixedWidgetOptions.maxWidth);
			cellHeightPx = LayoutUtils.convertDipToPixels(this.context, isPortrait?fixedWidgetOptions.minHeight:fixedWidgetOptions.maxHeight);
			isLive = this.isTallEnough(cellHeightPx);
		}
		else {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			isLive = true;
			// Fixed fallback width of 640 px on large screens, otherwise 320 px; live mode is
			// always on here regardless of height.
			availableWidthPx = DisplayUtils.isLargeScreen(this.context) ? 640 : 320;
			cellHeightPx = LayoutUtils.convertDipToPixels(this.context, 110);
		}

		this.viewBuilder.setAvailableWidth(availableWidthPx);
		this.viewBuilder.setCellHeight(cellHeightPx);
		this.viewBuilder.setLiveMode(isLive);
		// The controls setting is read from the registry rather than the constructor's state, and
		// the builder is left unchanged if no entry exists for this widget id.
		WidgetState widgetState = Host.getInstance().getAppSettings().getWidgetRegistry().getWidget(this.getWidgetId());
		if(widgetState != null) {
			boolean showControls = widgetState.getShowControls();
			if (showControls) {
				this.viewBuilder.setSecondaryLayout(R.layout.forecast_buttons_cell_layout);
				this.viewBuilder.setRowDecorator(this);
			} else {
				this.viewBuilder.setSecondaryLayout(0);
				this.viewBuilder.setRowDecorator(null);
			}
		}

		this.includeForecast = true;
	}

	/**
	 * Returns a corrected copy of the options and never mutates the argument. A minWidth wider
	 * than the screen's short side, or not positive, marks the reported size as unreliable; in
	 * portrait it is replaced by screen width minus one forecast cell, in dp. Example: widthPixels
	 * 1080, cell width 200 px, density 3 gives (1080 - 200) / 3 = 293 dp.
	 */
	private WidgetOptions checkProblemWidgetSize(WidgetOptions options) {
		this.logDebug("ForecastWidgetController", "checkProblemWidgetSize: %s", new Object[]{options});
		DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
		int minWidthPx = LayoutUtils.convertDipToPixels(this.context, options.minWidth);
		int shortSidePx = Math.min(metrics.widthPixels, metrics.heightPixels);
		boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		boolean isSuspiciousDevice = minWidthPx > shortSidePx || minWidthPx <= 0;
		WidgetOptions fixedOptions = options.copy();
		// Registers for orientation callbacks so that onOrientationChanged reruns this sizing
		// after rotation.
		Host.getInstance().addOrientationListener(this);
		this.logDebug("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", new Object[]{Boolean.valueOf(isSuspiciousDevice), Boolean.valueOf(isPortrait)});
		if (isSuspiciousDevice && isPortrait) {
			int cellWidthPx = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
			int customMinWidth = (int)((float)(metrics.widthPixels - cellWidthPx) / metrics.density);
			fixedOptions.minWidth = customMinWidth;
			this.logDebug("ForecastWidgetController", "checkProblemWidgetSize: display:w=%d,h=%d,den=%f, customMinWidth=%d", new Object[]{Integer.valueOf(metrics.widthPixels), Integer.valueOf(metrics.heightPixels), Float.valueOf(metrics.density), Integer.valueOf(customMinWidth)});
		}

		if (isPortrait) {
			// In portrait minHeight is overwritten with maxHeight, so the portrait height used by
			// callers is the taller bound.
			fixedOptions.minHeight = options.maxHeight;
		}

		this.logDebug("ForecastWidgetController", "checkProblemWidgetSize: using %s", new Object[]{fixedOptions});
		return fixedOptions;
	}

	private PendingIntent createPendingIntent(Intent intent, boolean live, int requestCode) {
		// Live clicks open an activity; others go back to the widget provider as a broadcast. Each
		// call receives a fresh request code because FLAG_UPDATE_CURRENT would otherwise let
		// intents differing only in extras share one PendingIntent and overwrite each other's
		// extras.
		return live?PendingIntent.getActivity(this.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT):PendingIntent.getBroadcast(this.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private Intent createLaunchIntent(boolean live, int index) {
		Intent intent;
		if(live) {
			intent = new Intent(this.getContext(), MainActivity.class);
			intent.setAction("open");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		else {
			// Non-live clicks reuse ACTION_APPWIDGET_UPDATE with the row index so the provider can
			// route them back into onIntent.
			intent = new Intent(this.getContext(), ForecastWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra("extra_item_id", index);
		}

		return intent;
	}

	private void putDateExtras(Intent intent, Date day) {
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.model.getWidgetInfo().id);
		intent.putExtra("locationId", this.model.getLocation().getLocationId());
		// Written as a plain date, which onIntent reads back with DateUtils.parseSimpleDate.
		intent.putExtra("date", DateUtils.formatDate(day));
	}

	@Override
	public void onOptionsChanged(Bundle bundle) {
		super.onOptionsChanged(bundle);
		this.logDebug("ForecastWidgetController", "onAppWidgetOptionsChanged", new Object[0]);
		this.widgetOptions = new WidgetOptions(bundle);
		this.updateWidgetOptions();
	}

	/**
	 * Recomputes width, height and live mode from the stored raw bounds. Live mode is re-derived
	 * from the height, so it is covered by the height check that gates the redraw.
	 */
	private void updateWidgetOptions() {
		WidgetOptions fixedWidgetOptions = this.checkProblemWidgetSize(this.widgetOptions);
		Configuration configuration = this.context.getResources().getConfiguration();
		boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
		int availableWidthPx = LayoutUtils.convertDipToPixels(this.context, isPortrait?fixedWidgetOptions.minWidth:fixedWidgetOptions.maxWidth);
		int old_availableWidthPx = this.viewBuilder.getAvailableWidth();
		int cellHeightPx = LayoutUtils.convertDipToPixels(this.context, isPortrait?fixedWidgetOptions.minHeight:fixedWidgetOptions.maxHeight);
		int old_cellHeightPx = this.viewBuilder.getCellHeight();
		boolean isLive = this.isTallEnough(cellHeightPx);
		this.viewBuilder.setLiveMode(isLive);
		this.viewBuilder.setAvailableWidth(availableWidthPx);
		this.viewBuilder.setCellHeight(cellHeightPx);
		// Only a change in width or height triggers an immediate redraw, which avoids pushing
		// identical views on repeated option callbacks.
		if(old_availableWidthPx != availableWidthPx || old_cellHeightPx != cellHeightPx) {
			this.updateViews();
		}

	}

	/**
	 * Live (time-bar) mode needs the cell height to reach at least 124 dp converted to pixels.
	 */
	private boolean isTallEnough(int cellHeightPx) {
		int dp = LayoutUtils.convertDipToPixels(this.context, 124);
		return cellHeightPx >= dp;
	}

	protected void putLocationExtras(Intent intent, LocationInfo info, Date day) {
		intent.putExtra("locationId", info.getId());
		if(day != null) {
			// Time is sent only when a day is given and is parsed back in onIntent with
			// DateUtils.parseDate; without it onIntent may fall through to setting the moment
			// live.
			intent.putExtra("time", DateUtils.formatIsoDateTime(day));
		}

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.model.getWidgetInfo().id);
	}

	@Override
	protected void onStart() {
		LocationWeather locationWeather = this.model.getLocation().weather;
		if(!Log2.disableWeatherAutoUpdate) {
			ForecastWeather fw = locationWeather.forecast;
			WeatherUpdater updater = fw.getAutoUpdater();
			updater.background = true;
			updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			fw.setAutoUpdate(true);
		}

		this.requestUpdate();
		this.model.getMomentModel().onChange.add(this.modelListener);
		Host.getInstance().getSecondaryHelper().locationChangeEvent.add(this.locationListener);
	}

	@Override
	protected void onStop() {
		this.model.getMomentModel().onChange.remove(this.modelListener);
		Host.getInstance().getSecondaryHelper().locationChangeEvent.remove(this.locationListener);
	}

	@Override
	public void decorate(RemoteViews views) {
		// Runs for each decorated row; the counter increment gives each configuration
		// PendingIntent its own request code.
		this.updateRefreshControls(views);
		++this.requestCounter;
		int requestCode = this.requestCounter;
		Intent intent = this.createIntent(ForecastWidgetConfigurationActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
	}

	@Override
	public void onOrientationChanged(boolean isPortrait) {
		this.logDebug("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", new Object[]{Boolean.valueOf(isPortrait)});
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			this.updateWidgetOptions();
			// onPause requests a full update unless one is already in progress, so the view
			// reflects the new orientation.
			this.onPause();
		}
	}

	@Override
	protected void updateViews() {
		// The highlighted day is read from SecondaryHelper per widget id, so a selection made
		// through a broadcast click survives later redraws.
		int selectedIndex;
		Host host = Host.getInstance();
		SecondaryHelper helper = host.getSecondaryHelper();
		selectedIndex = helper.getSelectedIndex(this.model.getWidgetInfo().id);
		this.logDebug("ForecastWidgetController", "doUpdateRemoteViews: id=%d, selectedDay=%d", new Object[]{Integer.valueOf(this.model.getWidgetInfo().id), Integer.valueOf(selectedIndex)});
		this.viewBuilder.setTodayIndex(selectedIndex);
		// The controls setting is re-read on every render so toggling it takes effect without
		// recreating the controller.
		WidgetState widgetState = Host.getInstance().getAppSettings().getWidgetRegistry().getWidget(this.getWidgetId());
		if(widgetState != null) {
			boolean showControls = widgetState.getShowControls();
			if (showControls) {
				this.viewBuilder.setSecondaryLayout(R.layout.forecast_buttons_cell_layout);
				this.viewBuilder.setRowDecorator(this);
			} else {
				this.viewBuilder.setSecondaryLayout(0);
				this.viewBuilder.setRowDecorator(null);
			}
		}
		RemoteViews views = this.viewBuilder.createRemoteViews();
		AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this.context);
		mAppWidgetManager.updateAppWidget(this.getWidgetId(), views);
	}

	@Override
	public void onIntent(Intent intent) {
		this.logDebug("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", new Object[]{Integer.valueOf(this.model.getWidgetInfo().id), intent});
		Bundle extras = intent.getExtras();
		// Intents without a location id are ignored.
		String locationId = extras.getString("locationId");
		if(locationId != null) {
			String dateText = extras.getString("date");
			Date date = DateUtils.parseSimpleDate(dateText);
			String timeText = extras.getString("time");
			Date localTime = DateUtils.parseDate(timeText);
			this.logDebug("ForecastWidgetController", "onReceive: dateText=" + dateText + ", timeText=" + timeText, new Object[0]);
			this.logDebug("ForecastWidgetController", "onReceive: date=" + date + ", localTime=" + localTime, new Object[0]);
			if(this.model != null) {
				MomentModel momentModel = this.model.getMomentModel();
				Moment moment = momentModel.moment;
				boolean momentChanged = false;
				if (date != null) {
					// A date moves the moment to that local day when it is on a different day or
					// the day part is not "day"; otherwise a time moves it to that exact instant;
					// with neither, the moment returns to live. momentChanged records whether any
					// of these applied.
					if (DateUtils.daysBetween(moment.getLocalTime(), date) != 0L || !"day".equals(moment.getDayPart())) {
						moment.setLocalDay(date);
						momentChanged = true;
					}
				} else if (localTime != null) {
					if (moment.getLocalTimeMs() != localTime.getTime()) {
						moment.setLocalTime(localTime);
						momentChanged = true;
					}
				} else if (!moment.isLive()) {
					moment.setLive();
					momentChanged = true;
				}

				Host host = Host.getInstance();
				SecondaryHelper helper = host.getSecondaryHelper();
				if (intent.hasExtra("extra_item_id")) {
					int index = intent.getIntExtra("extra_item_id", -1);
					// Index -1, used by time-bar clicks, leaves the stored selection untouched.
					if (index != -1) {
						int selectedDayIndex = intent.getExtras().getInt("extra_item_id");
						helper.setSelectedIndex(this.model.getWidgetInfo().id, selectedDayIndex);
					}
				}

				String selectedLocationId = helper.getLocationId();
				String selectedLocationRealId = Host.getInstance().getAppSettings().getLocationManager().resolveId(selectedLocationId);
				// A click that changes nothing on the already-selected location (by raw or
				// resolved id) opens the main activity with the date and time texts. Otherwise the
				// location is selected with the moment, and the moment and whole model are
				// applied, which fires the model listener.
				if(!momentChanged && (StringUtils.equals(selectedLocationId, locationId) || StringUtils.equals(selectedLocationRealId, locationId))) {
					this.startMainActivity(dateText, timeText);
				}
				else {
					helper.select(locationId, moment);
					moment.apply();
					momentModel.invalidateAll();
					momentModel.apply();
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Skipped while refreshing so a pause during an update does not queue a second one.
		if(!this.refreshing) {
			this.requestUpdate();
		}
	}

	/**
	 * Widget bounds in dp as reported by AppWidgetManager; copy gives an independent instance for
	 * checkProblemWidgetSize to alter.
	 */
	private static class WidgetOptions {
		private int maxWidth;
		private int minWidth;
		private int maxHeight;
		private int minHeight;

		@Override
		public Object clone() {
			return copy();
		}

		public WidgetOptions(Bundle options) {
			this.maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			this.minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			this.maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			this.minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		}

		private WidgetOptions() {
		}

		@Override
		public String toString() {
			return String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d", new Object[]{Integer.valueOf(this.maxWidth), Integer.valueOf(this.maxHeight), Integer.valueOf(this.minWidth), Integer.valueOf(this.minHeight)});
		}

		public WidgetOptions copy() {
			ForecastWidgetController.WidgetOptions result = new ForecastWidgetController.WidgetOptions();
			result.minWidth = this.minWidth;
			result.minHeight = this.minHeight;
			result.maxHeight = this.maxHeight;
			result.maxWidth = this.maxWidth;
			return result;
		}
	}

    private EventListener modelListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Events during a refresh are dropped; otherwise only deltas touching everything,
			// weather, day or location request an update, so other moment changes do not redraw
			// the widget.
			if(refreshing) return;
			DataEvent de = (DataEvent)e;
			MomentModelDelta delta = (MomentModelDelta)de.data;
			if(delta.all || delta.weather || delta.day || delta.location != null) {
				requestUpdate();
			}
		}
	};

	private EventListener locationListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			LocationChangeEvent in = (LocationChangeEvent)e;
			// Ignores events for other locations, comparing ids without case. Moment data is taken
			// over only on an exact match of the location id or resolved id; a match that differs
			// only in case takes the else branch and returns the moment to live.
			if (!in.locationId.equalsIgnoreCase(model.getLocation().getLocationId())) return;
			MomentModel momentModel = model.getMomentModel();
			Moment moment = momentModel.moment;
			Location location = model.getLocation();
			if (StringUtils.equals(location.getLocationId(), in.locationId) || StringUtils.equals(location.getResolvedId(), in.locationId)) {
				moment.setData(in.data);
			} else {
				moment.setLive();
				moment.apply();
			}
		}
	};
}

package yo.lib.ui.forecastPanel;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Quad;
import rs.lib.display.Texture;
import rs.lib.display.TouchEvent;
import rs.lib.display.WeatherIconMc;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;

import yo.lib.AppContext;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.timeBar.TimeBar;

/**
 * A row of day tiles, from today to the last day of the forecast, separated by lines. The tile of
 * the moment's day is selected; tapping a tile moves the moment to that day (today: back to live).
 * A row wider than the panel is dragged sideways.
 */
public class ForecastPanel extends Control {
	private static final int MAX_DAYS = 10;
	private static final float DAY_MS = 24 * 3600000f;

	public float minCellWidth = 0;
	public int background = 0x7d7d7d;
	public float backgroundAlpha = 0;
	/**
	 * The tiles share the panel's width instead of being at least minCellWidth wide.
	 */
	public boolean isFixedWidth = false;
	public int topMargin = 0;
	public int sideMargin = 0;
	/**
	 * Half tiles at the edges hint that the row goes on.
	 */
	public boolean showSideFields = true;

	private MomentModel myMomentModel;
	private TimeBar myTimeBar;
	private boolean myIsRoundTop = false;
	private Quad myBackground;
	private DisplayObjectContainer myRow;
	private DayOutline myOutline;
	private ArrayList<DayTile> myTiles = new ArrayList<DayTile>();
	private ArrayList<DayTileSeparator> mySeparators = new ArrayList<DayTileSeparator>();
	private boolean myIsTilesInvalid = true;
	private float myScrollX = 0;
	private float myDragStartX = Float.NaN;
	private float myDragStartScrollX;
	private int myLimitedDaysCount = -1;

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateSelection();
		}
	};

	private EventListener onForecastChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myIsTilesInvalid = true;
			invalidate();
		}
	};

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// the day limit changed (the free edition was unlocked)
			if (myMomentModel.weatherController.getLimitedDaysCount() != myLimitedDaysCount) {
				myIsTilesInvalid = true;
				invalidate();
			}
		}
	};

	private EventListener onTileMotion = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			if (!e.isTap()) return;
			for (DayTile tile : myTiles) {
				if (tile.isHit()) {
					selectDay(tile);
					return;
				}
			}
		}
	};

	private EventListener onPanelMotion = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			// the panel's touches, its tiles' among them, are not also gestures of the stage (a
			// drag there seeks the time, a tap plays the day)
			e.consumed = true;
			if (e.isBegan()) {
				myDragStartX = e.getX();
				myDragStartScrollX = myScrollX;
			} else if (e.isMove() && !Float.isNaN(myDragStartX)) {
				setScrollX(myDragStartScrollX + e.getX() - myDragStartX);
			} else if (e.isEnd()) {
				myDragStartX = Float.NaN;
			}
		}
	};

	public ForecastPanel(MomentModel momentModel) {
		myMomentModel = momentModel;
		name = "forecastPanel";
		myBackground = new Quad();
		addChild(myBackground);
		myRow = new DisplayObjectContainer();
		addChild(myRow);
		setInteractive(true);
		onMotion.add(onPanelMotion);
		momentModel.onChange.add(onMomentModelChange);
		momentModel.moment.onChange.add(onMomentChange);
		momentModel.location.weather.forecast.onChange.add(onForecastChange);
		// The location's own changes build the tiles again as well, among them the change as a
		// whole that follows a change of the units.
		momentModel.location.onChange.add(onForecastChange);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		if (myOutline == null) {
			myOutline = new DayOutline(this);
			addChild(myOutline);
		}
	}

	@Override
	protected void doDispose() {
		onMotion.remove(onPanelMotion);
		myMomentModel.onChange.remove(onMomentModelChange);
		myMomentModel.moment.onChange.remove(onMomentChange);
		myMomentModel.location.weather.forecast.onChange.remove(onForecastChange);
		myMomentModel.location.onChange.remove(onForecastChange);
		myMomentModel = null;
	}

	public void setTimeBar(TimeBar timeBar) {
		myTimeBar = timeBar;
	}

	public void setRoundTop(boolean value) {
		if (myIsRoundTop == value) return;
		myIsRoundTop = value;
		invalidate();
	}

	public DayTile getSelectedTile() {
		for (DayTile tile : myTiles) {
			if (tile.isSelected()) return tile;
		}
		return null;
	}

	/**
	 * Moves the moment to the tile's day; today's tile puts the moment back to live.
	 */
	private void selectDay(DayTile tile) {
		Moment moment = myMomentModel.moment;
		if (DateUtils.daysBetween(tile.getDate(), moment.getLocalDate()) == 0) {
			moment.setLive();
		} else {
			moment.setLocalDay(tile.getDate());
		}
		moment.apply();
	}

	private void updateSelection() {
		Date day = myMomentModel.moment.getLocalTime();
		for (int i = 0; i < myTiles.size(); i++) {
			DayTile tile = myTiles.get(i);
			boolean selected = DateUtils.daysBetween(tile.getDate(), day) == 0;
			tile.setSelected(selected);
		}
		for (int i = 0; i < mySeparators.size(); i++) {
			mySeparators.get(i).setSelected(myTiles.get(i).isSelected() || myTiles.get(i + 1).isSelected());
		}
		if (myOutline != null) myOutline.update();
	}

	/**
	 * One tile per local day from today while the forecast covers the day; the days from the free
	 * edition's day limit on show "?", as the HUD does for them.
	 */
	private void rebuildTiles() {
		for (DayTile tile : myTiles) {
			tile.onMotion.remove(onTileMotion);
			tile.dispose();
		}
		myTiles.clear();
		for (DayTileSeparator separator : mySeparators) separator.dispose();
		mySeparators.clear();

		Texture[] frames = null;
		AppContext context = AppContext.getInstance();
		Texture strip = context == null ? null : context.textureManager.getTexture("weather_icons");
		if (strip != null) frames = new WeatherIconMc(strip).getIconFrame();

		ForecastWeather forecast = myMomentModel.location.weather.forecast;
		myLimitedDaysCount = myMomentModel.weatherController.getLimitedDaysCount();
		float timeZone = myMomentModel.moment.getTimeZone();
		long dayStart = DateUtils.startOfDayMillis(myMomentModel.moment.getLocalDate());
		for (int i = 0; i < MAX_DAYS; i++) {
			long start = dayStart + (long) (i * DAY_MS);
			long gmtStart = start - (long) (timeZone * 3600000f);
			float max = Float.NaN;
			float min = Float.NaN;
			for (WeatherPoint p : forecast.forecastPoints) {
				long t = p.getStart().getTime();
				if (t < gmtStart || t >= gmtStart + (long) DAY_MS) continue;
				float v = p.getWeather().temperature.getValue();
				if (Float.isNaN(v)) continue;
				max = Float.isNaN(max) ? v : Math.max(max, v);
				min = Float.isNaN(min) ? v : Math.min(min, v);
			}
			if (Float.isNaN(max) && i != 0) break;
			// the day's weather is the one of the early afternoon
			Weather noon = forecast.findWeatherForGmt(new Date(gmtStart + 14 * 3600000L));
			DayTile tile = new DayTile(new Date(start), frames);
			tile.name = "day_" + i;
			if (i != 0) {
				DayTileSeparator separator = new DayTileSeparator();
				separator.name = "separator_" + i;
				myRow.addChild(separator);
				separator.init();
				mySeparators.add(separator);
			}
			myRow.addChild(tile);
			tile.init();
			if (myLimitedDaysCount != -1 && i >= myLimitedDaysCount) {
				tile.setWeather(null, WeatherUtil.UNKNOWN, WeatherUtil.UNKNOWN);
			} else {
				tile.setWeather(noon, formatTemperature(max), formatTemperature(min));
			}
			tile.onMotion.add(onTileMotion);
			myTiles.add(tile);
		}
		updateSelection();
	}

	private static String formatTemperature(float value) {
		Weather w = new Weather();
		if (Float.isNaN(value)) return WeatherUtil.UNKNOWN;
		w.have = true;
		w.temperature.setValue(value);
		return WeatherUtil.formatTemperature(w, false);
	}

	private void setScrollX(float value) {
		float rowWidth = myRow.getWidth();
		float min = Math.min(0, getWidth() - 2 * sideMargin - rowWidth);
		myScrollX = Math.max(min, Math.min(0, value));
		myRow.setX((float) Math.floor(sideMargin + myScrollX));
	}

	@Override
	protected void doLayout() {
		if (myIsTilesInvalid) {
			myIsTilesInvalid = false;
			rebuildTiles();
		}
		float density = stage.getUiManager().dpiScale;
		float width = Float.isNaN(myWidth) ? 0 : myWidth;
		float height = Float.isNaN(myHeight) ? 96 * density : myHeight;
		myBackground.setColor(background);
		myBackground.setAlpha(backgroundAlpha);
		myBackground.setSize(width, height);
		int n = myTiles.size();
		float separatorWidth = Math.max(1, (float) Math.floor(density));
		float inner = width - 2 * sideMargin - (n - 1) * separatorWidth;
		float cellWidth = n == 0 ? 0 : inner / n;
		if (!isFixedWidth) cellWidth = Math.max(minCellWidth, cellWidth);
		cellWidth = (float) Math.floor(cellWidth);
		float tileHeight = height - topMargin;
		float x = 0;
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				DayTileSeparator separator = mySeparators.get(i - 1);
				separator.setSize(separatorWidth, tileHeight);
				separator.setX(x);
				separator.setY(topMargin);
				x += separatorWidth;
			}
			DayTile tile = myTiles.get(i);
			tile.setSize(cellWidth, tileHeight);
			tile.validate();
			tile.setX(x);
			tile.setY(topMargin);
			x += cellWidth;
		}
		setSizeInternal(width, height, false);
		setScrollX(myScrollX);
		if (myOutline != null) myOutline.update();
	}
}

package yo.lib.ui.timeBar;

import java.util.Date;

import rs.lib.controls.Control;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geom.Point;
import rs.lib.locale.LocaleManager;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The day of the moment as a bar from 0:00 to 24:00 between the side margins: weather icons on
 * top, temperatures under them, the hour stripe at the bottom and the cursor at the moment's time.
 * Dragging along the bar moves the moment within its day; a drag released on the live mark puts
 * the moment back to live.
 */
public class TimeBar extends Control {
	/**
	 * Distance of 0:00 and 24:00 from the bar's edges.
	 */
	public float sideMargin = 0;
	/**
	 * Vertical gap between the layers.
	 */
	public float gap = 0;
	/**
	 * In right-to-left locales the day runs from right to left.
	 */
	public boolean supportsRtl = true;

	private MomentModel myMomentModel;
	private WeatherLayer myWeatherLayer;
	private TemperatureLayer myTemperatureLayer;
	private TimeLayer myTimeLayer;
	private TimeBarCursor myCursor;
	private boolean myIsDragging = false;

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myWeatherLayer.invalidateAll();
			myTemperatureLayer.invalidateAll();
			myTimeLayer.invalidateAll();
			myCursor.invalidate();
			invalidate();
		}
	};

	private EventListener onTouch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchEvent e = (TouchEvent) event;
			if (e.isBegan()) {
				myIsDragging = true;
				e.consumed = true;
				seek(e);
			} else if (e.isMove() && myIsDragging) {
				e.consumed = true;
				seek(e);
			} else if (e.isEnd() && myIsDragging) {
				myIsDragging = false;
				seek(e);
				snapToLive(e);
			}
		}
	};

	public TimeBar(MomentModel momentModel) {
		myMomentModel = momentModel;
		name = "timeBar";
		myWeatherLayer = new WeatherLayer(this);
		addChild(myWeatherLayer);
		myTemperatureLayer = new TemperatureLayer(this);
		addChild(myTemperatureLayer);
		myTimeLayer = new TimeLayer(this);
		addChild(myTimeLayer);
		myCursor = new TimeBarCursor(this);
		addChild(myCursor);
		setInteractive(true);
		onMotion.add(onTouch);
		momentModel.moment.onChange.add(onMomentChange);
	}

	@Override
	protected void doDispose() {
		onMotion.remove(onTouch);
		myMomentModel.moment.onChange.remove(onMomentChange);
		myMomentModel = null;
	}

	public Location getLocation() {
		return myMomentModel.location;
	}

	public Moment getMoment() {
		return myMomentModel.moment;
	}

	public TimeLayer getTimeLayer() {
		return myTimeLayer;
	}

	public TemperatureLayer getTemperatureLayer() {
		return myTemperatureLayer;
	}

	public TimeBarCursor getCursor() {
		return myCursor;
	}

	/**
	 * The cursor and the time stripe show the focus (TV).
	 */
	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		myTimeLayer.invalidateAll();
		myCursor.invalidate();
	}

	/**
	 * Whether the focus (TV) is on the bar or its cursor.
	 */
	public boolean isFocusPartOfMe() {
		return isFocused() || myCursor.isFocused();
	}

	private boolean isRtl() {
		return supportsRtl && LocaleManager.rightToLeft;
	}

	/**
	 * The x of a local-field date's time of day on the bar.
	 */
	public float getXForTime(Date date) {
		return getXForHour(DateUtils.hoursOfDay(date));
	}

	private float getXForHour(float hour) {
		float width = getWidth() - 2 * sideMargin;
		float t = hour / 24f;
		if (isRtl()) t = 1 - t;
		return sideMargin + t * width;
	}

	private float getHourForX(float x) {
		float width = getWidth() - 2 * sideMargin;
		if (width <= 0) return 0;
		float t = (x - sideMargin) / width;
		if (isRtl()) t = 1 - t;
		t = Math.max(0, Math.min(1, t));
		// 24:00 would be the next day
		return Math.min(t * 24f, 24f - 1f / 60);
	}

	private float toLocalX(TouchEvent e) {
		return globalToLocal(new Point(e.getX(), e.getY())).x;
	}

	private void seek(TouchEvent e) {
		Moment moment = getMoment();
		moment.setLocalRealHour(getHourForX(toLocalX(e)));
		moment.apply();
	}

	/**
	 * A release on the live mark (within the cursor's width of now) on today's bar goes live.
	 */
	private void snapToLive(TouchEvent e) {
		Moment moment = getMoment();
		if (!moment.isLiveInDay()) return;
		float nowX = getXForTime(moment.getLocalDate());
		float reach = Math.max(myCursor.getWidth(), stage == null ? 0 : 16 * stage.getUiManager().dpiScale);
		if (Math.abs(toLocalX(e) - nowX) <= reach / 2) {
			moment.setLive();
			moment.apply();
		}
	}

	@Override
	protected void doLayout() {
		float width = getWidth();
		float innerWidth = Math.max(0, width - 2 * sideMargin);
		float y = 0;
		myWeatherLayer.setX(sideMargin);
		myWeatherLayer.setWidth(innerWidth);
		myWeatherLayer.validate();
		myWeatherLayer.setY(y);
		y += myWeatherLayer.getHeight() + gap;
		myTemperatureLayer.setX(0);
		myTemperatureLayer.setWidth(width);
		myTemperatureLayer.validate();
		myTemperatureLayer.setY(y);
		myTimeLayer.setX(0);
		myTimeLayer.setWidth(width);
		myTimeLayer.validate();
		float bottom = Float.isNaN(myHeight) ? y + myTemperatureLayer.getHeight() + gap + myTimeLayer.getHeight() : myHeight;
		myTimeLayer.setY((float) Math.floor(bottom - myTimeLayer.getHeight()));
		myCursor.setHeight(bottom);
		myCursor.validate();
		myCursor.setX((float) Math.floor(getXForTime(getMoment().getLocalTime()) - myCursor.getWidth() / 2));
		myCursor.setY(0);
		setSizeInternal(width, bottom, false);
	}
}

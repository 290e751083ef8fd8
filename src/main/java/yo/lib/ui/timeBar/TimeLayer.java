/*
 * Draws the time scale of a time bar: hour labels spread evenly over the bar's width, a background
 * stripe that shows only while focus is inside the host, and a marker at the current time.
 * Location, date, time-format and theme-scheme events only mark the layer invalid. doLayout then
 * rebuilds labels or moves the marker, depending on which flags are set. A one-minute ticker keeps
 * the marker moving while the host moment is live. Layout reads the stripe's bar height, so
 * setStripe has to be called before the layer is laid out.
 */
package yo.lib.ui.timeBar;

import java.util.Date;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.controls.Control;
import rs.lib.display.StageThemeInfo;
import rs.lib.image.ScalableImage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.DataEvent;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.locale.LocaleManager;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Quad;
import rs.lib.time.DateChangeMonitor;
import rs.lib.time.DateUtils;
import rs.lib.time.TimeFormats;
import rs.lib.util.Ticker;

import yo.lib.model.location.LocationDelta;

public class TimeLayer extends Control {
	public FontStyle fontStyle;
	private TimeBar myHost;
	private Quad myLiveMark;
	private DateChangeMonitor myDateChangeMonitor;
	private ScalableImage myStripe;
	private DisplayObjectContainer myLabelsContainer;
	/**
	 * A time-format switch changes every label's text, so the whole layer is invalidated.
	 */
	private EventListener onTimeFormatChange = new EventListener() {
		public void onEvent(Event e) {
			invalidateAll();
		}
	};
	private EventListener onSchemeChange = new EventListener() {
		public void onEvent(Event e) {
			updateColor();
		}
	};
	/**
	 * Only a full location change invalidates labels; partial deltas leave them alone.
	 */
	private EventListener onLocationChange = new EventListener() {
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			if (delta.all) invalidateAll();
		}
	};
	private Ticker myMinuteTimer;
	private EventListener onMinuteTick = new EventListener() {
		public void onEvent(Event e) {
			invalidateLiveMark();
		}
	};
	private EventListener onDateChange = new EventListener() {
		public void onEvent(Event event) {
			invalidateAll();
		}
	};
	
	/**
	 * Children are added in order: live mark, then labels container. A stripe added later goes to
	 * index 0, behind both.
	 */
	public TimeLayer(TimeBar host) {
		myHost = host;
		name = "timeLayer";
		myLiveMark = new Quad();
		
		addChild(myLiveMark);
		myLabelsContainer = new DisplayObjectContainer();
		this.addChild(myLabelsContainer);
		myHost.getLocation().onChange.add(onLocationChange);
		myDateChangeMonitor = new DateChangeMonitor(host.getMoment());
		myDateChangeMonitor.dateChanged.add(onDateChange);
		Dispatcher.getAppContext().timeFormatChange.add(onTimeFormatChange);
		// Ticks every 60000 ms, one minute, which is enough to advance the live mark.
		myMinuteTimer = new Ticker(60000);
		myMinuteTimer.onTick.add(onMinuteTick);
		validateMinuteTimer();
		invalidateLiveMark();
	}
	
	/**
	 * Unhooks every listener registered in the constructor and stops the ticker; the scheme
	 * listener is removed in doStageRemoved instead.
	 */
	@Override 
	protected void doDispose() {
		myHost.getLocation().onChange.remove(onLocationChange);
		myDateChangeMonitor.dateChanged.remove(onDateChange);
		myDateChangeMonitor.dispose();
		Dispatcher.getAppContext().timeFormatChange.remove(onTimeFormatChange);
		myMinuteTimer.onTick.remove(onMinuteTick);
		myMinuteTimer.stop();
		myMinuteTimer = null;
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getTheme().schemeChange.add(onSchemeChange);
	}
	
	@Override
	protected void doStageRemoved() {
		stage.getTheme().schemeChange.remove(onSchemeChange);
		super.doStageRemoved();
	}
	
	@Override
	protected void doLayout() {
		// Labels are rebuilt only on full or size invalidation. The live mark also follows its own
		// flag, so minute ticks move only the marker.
		if (myIsAllInvalid || myIsSizeInvalid) layoutMarks();
		if (myIsAllInvalid || myIsSizeInvalid || myIsLiveMarkInvalid) updateLiveMark();
		if (myStripe != null) updateColor();
	}

	private void layoutMarks() {
		// In right-to-left mode labels run from the right edge leftward, via the sign factor rtlf.
		boolean rtl = myHost.supportsRtl && LocaleManager.rightToLeft;
		int rtlf = rtl ? -1 : 1;
		
		Date now = DateUtils.getNowOffset(myHost.getMoment().getTimeZone());
		boolean isLive = myHost.getMoment().isLiveInDay();

		long t1 = System.currentTimeMillis();

		//position myStripe
		StageThemeInfo theme = stage.getTheme();
		float scale = theme.scale;
		float p = 80 * scale;
		if (myStripe != null) {
			myStripe.setX(myHost.sideMargin - p);
			myStripe.setY(0);
			myStripe.setSize(getWidth() - 2 * myHost.sideMargin + 2 * p, getHeight() - 1 * theme.scale);
		}
		//position labels
		float zero = myHost.sideMargin;
		if (rtl) zero = getWidth() - myHost.sideMargin;
		float width = getWidth() - 2 * myHost.sideMargin;
		// Wide bars get 9 marks every 3 hours, others 5 marks every 6 hours. Example: 2000 px at
		// scale 1 exceeds 1800, giving 9 marks.
		int nMarks = 1 + (width / scale > 1800 ? 8 : 4);

		Date tmpDate = DateUtils.copyDate(now);
		
		for (int i = 0; i < nMarks; i++) {
			// t runs from 0 to 1 inclusive. With 9 marks, i = 2 gives t = 0.25 and 06:00.
			float t = (float)i / (float)(nMarks - 1);
			float timeOfDay = 24f * t;
			String labelName = "txt_" + i;
			DateUtils.setTimeOfDay(tmpDate, timeOfDay);
			
			TimeFormats f = Dispatcher.getAppContext().getTimeFormats();
			
			String text = f.formatTime(tmpDate);
			// The last mark is set to hour 24, so in 24-hour format it is written explicitly as
			// end of day.
			if (f.is24Hour() && timeOfDay == 24) text = "24:00";
			
			// Labels are named txt_i and reused between layouts; a new TextField is created only
			// the first time an index appears.
			TextField label = (TextField)myLabelsContainer.getChildByName(labelName);
			if (label == null) {
				label = new TextField(fontStyle);
				label.name = labelName;
				myLabelsContainer.addChild(label);
			}
			label.setText(text);
			label.setAlpha(0.9f);

			label.setVisible(true);
			
			// While live, labels earlier than one hour after now are hidden, leaving room for the
			// live mark. At 10:30, 09:00 is hidden and 12:00 is shown.
			label.setVisible(!(isLive && tmpDate.getTime() < now.getTime() + 60 * 60 * 1000));
			
			
			float y = myStripe.getBarHeight() / 2 - label.getTextHeight() / 2;
			
			
			// Centers the label on its fraction of the width from zero. In RTL, zero is the right
			// margin and rtlf = -1 steps leftward.
			float x = (float)Math.floor((zero + rtlf * width * t - label.getTextWidth() / 2));
			label.setX(x);
			label.setY((float)Math.floor(y));
		}
		// Labels left over from an earlier, larger count are hidden, not removed. myLastNMarks
		// starts at -1, so nothing happens on the first pass.
		int prevNMarks = myLastNMarks;
		for (int i = nMarks; i < prevNMarks; i++) {
			String labelName = "txt_" + i;
			TextField label = (TextField)myLabelsContainer.getChildByName(labelName);
			label.setVisible(false);
		}
		
		myLastNMarks = nMarks;
		
		if (Log2.profile) {
			long t2 = System.currentTimeMillis();
			long dt = t2 - t1;
			Log2.log("TimeLayer.doLayout() ms=" + dt);	
		}
	}
	
	/**
	 * The stripe is fully transparent white unless focus is inside the host; then it takes the
	 * theme's focusColor at full alpha.
	 */
	private void updateColor() {
		int color = 0xFFFFFF;
		float alpha = 0;

		if (myHost.isFocusPartOfMe()) {
			color = stage.getTheme().getColor("focusColor");
			alpha = 1;
		}

		myStripe.setColor(color);
		myStripe.setAlpha(alpha);
	}
	
	private boolean myIsLiveMarkInvalid = false;
	
	/**
	 * The mark shows only when the moment's local date falls on the same day as now in the
	 * location's time zone. It is white while focused and a fixed blue otherwise.
	 */
	private void updateLiveMark() {
		if (myLiveMark != null) {
			Date offsetLive = myHost.getMoment().getLocalDate();
			boolean isVisible = true;
			Date now = DateUtils.getNowOffset(myHost.getMoment().getTimeZone());
			if (DateUtils.daysBetween(now, offsetLive) != 0) isVisible = false;
			myLiveMark.setVisible(isVisible);
			if (isVisible) {
				StageThemeInfo theme = stage.getTheme();
				float scale = theme.scale;
				int color = 0xFFFFFF;
				if (!myHost.isFocusPartOfMe()) color = 0x117EB1;
				myLiveMark.setColor(color);
				float x = myHost.getXForTime(now);
				myLiveMark.setX(x - myLiveMark.getWidth() / 2);
				myLiveMark.setY(0);
				myLiveMark.setWidth(12 * scale);
				myLiveMark.setHeight(myStripe.getBarHeight());						
			}			
		}
	}
	
	/**
	 * Only the first stripe is accepted; later calls log a warning and change nothing.
	 */
	public void setStripe(ScalableImage value) {
		if (myStripe != null) {
			Log2.warn("stripe already set");
			return;
		}
		addChildAt(value, 0);
		myStripe = value;
		invalidateAll();
	}
	
	/**
	 * Called only from the constructor, so whether the ticker runs depends on the moment being
	 * live at construction time.
	 */
	private void validateMinuteTimer() {
		if (myHost.getMoment().isLive()) myMinuteTimer.start();
		else myMinuteTimer.stop();
	}

	public void invalidateLiveMark() {
		myIsLiveMarkInvalid = true;
		invalidate();
	}
	
	private int myLastNMarks = -1;

	public DisplayObjectContainer getLabelsContainer() {
		return myLabelsContainer;
	}
}

/*
 * Draws forecast temperature labels across the host time bar's day and lays them out again when
 * the host location's weather changes. doLayout picks the number of marks from the scaled inner
 * width, converts each mark's local hour of the moment's day to GMT to look up the forecast, and
 * centres each label on the host's x for that local time. Labels are created on demand by name and
 * reused; those beyond the current mark count are hidden, not removed.
 */
package yo.lib.ui.timeBar;

import java.util.Date;

import rs.lib.controls.Control;
import rs.lib.display.StageThemeInfo;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.time.DateUtils;

import yo.lib.model.location.LocationDelta;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

/**
 * The forecast temperature at the hour marks of the time bar (every 6 hours, every 3 on wide
 * bars), centred on the marks. Marks without a forecast stay empty.
 */
public class TemperatureLayer extends Control {
	public FontStyle fontStyle;

	private TimeBar myHost;

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta) ((DataEvent) event).data;
			// Only deltas that touch the weather, or everything, redo the labels.
			if (delta.all || delta.weather != null) invalidateAll();
		}
	};

	public TemperatureLayer(TimeBar host) {
		myHost = host;
		name = "temperatureLayer";
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myHost.getLocation().onChange.add(onLocationChange);
		// Lays the labels out again on joining the stage, since changes made while off stage were
		// not listened to.
		invalidateAll();
	}

	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.remove(onLocationChange);
		super.doStageRemoved();
	}

	@Override
	protected void doLayout() {
		StageThemeInfo theme = stage.getTheme();
		float scale = theme.scale;
		float width = getWidth() - 2 * myHost.sideMargin;
		// An inner width over 1800 theme-scaled units gives 9 marks (every 3 hours), otherwise 5
		// (every 6 hours); the first and last marks are 0:00 and 24:00.
		int nMarks = 1 + (width / scale > 1800 ? 8 : 4);
		float timeZone = myHost.getMoment().getTimeZone();
		long dayStart = DateUtils.startOfDayMillis(myHost.getMoment().getLocalTime());
		float height = Float.isNaN(myHeight) ? 0 : myHeight;
		int i = 0;
		for (; i < nMarks; i++) {
			String labelName = "temperature_" + i;
			TextField label = (TextField) getChildByName(labelName);
			if (label == null) {
				label = new TextField(fontStyle);
				label.name = labelName;
				addChild(label);
			}
			label.setFontStyle(fontStyle != null ? fontStyle : theme.fonts.getFont());
			// With 5 marks, i = 3 gives 24 * 3 / 4 = 18 hours.
			float hours = 24f * i / (nMarks - 1);
			// the forecast is kept in GMT, the day is local
			Date gmt = new Date(dayStart + (long) (hours * 3600000f) - (long) (timeZone * 3600000f));
			Weather w = myHost.getLocation().weather.forecast.findWeatherForGmt(gmt);
			label.setVisible(w != null && w.have);
			if (!label.isVisible()) continue;
			label.setText(WeatherUtil.formatTemperature(w, false));
			label.setColor(theme.getColor("color"));
			label.setAlpha(theme.getAlpha("alpha"));
			float x = myHost.getXForTime(new Date(dayStart + (long) (hours * 3600000f)));
			label.setX((float) Math.floor(x - label.getWidth() / 2));
			// Without an explicit height, the layer grows to the tallest visible label, and each
			// label is centred vertically in the height reached so far.
			if (Float.isNaN(myHeight)) height = Math.max(height, label.getHeight());
			label.setY((float) Math.floor((height - label.getHeight()) / 2));
		}
		// Hides labels left from a wider layout, e.g. temperature_5 to temperature_8 after
		// dropping from 9 marks to 5.
		for (; i < children.size(); i++) {
			TextField label = (TextField) getChildByName("temperature_" + i);
			if (label != null) label.setVisible(false);
		}
		setSizeInternal(getWidth(), height, false);
	}
}

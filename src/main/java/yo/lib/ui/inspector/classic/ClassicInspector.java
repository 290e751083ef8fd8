/*
 * Shows the moment model's weather as three stacked text fields: a temperature, a description, and
 * a block of translated "label: value" lines ending with sunrise, sunset and the update time.
 * doInit creates the fields, update refills their text and invalidates, and doLayout colours them
 * from the stage theme and stacks them top-down with padding. update does nothing until doInit has
 * created the fields.
 */
package yo.lib.ui.inspector.classic;

import java.util.Date;

import rs.lib.Dispatcher;
import rs.lib.display.StageThemeInfo;
import rs.lib.locale.LocaleManager;
import rs.lib.text.TextField;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.inspector.Inspector;

/**
 * The large-screen inspector (TV, classic wallpaper): one left-aligned column with the
 * temperature in the large font, the description, then "name: value" lines in the small font.
 */
public class ClassicInspector extends Inspector {
	private TextField myTemperatureTxt;
	private TextField myDescriptionTxt;
	private TextField myDetailsTxt;

	public ClassicInspector(MomentModel momentModel) {
		super(momentModel);
	}

	@Override
	protected void doInit() {
		myTemperatureTxt = new TextField(temperatureFontStyle);
		myTemperatureTxt.name = "temperature";
		addChild(myTemperatureTxt);
		myDescriptionTxt = new TextField(fontStyle);
		myDescriptionTxt.name = "description";
		addChild(myDescriptionTxt);
		myDetailsTxt = new TextField(smallFontStyle);
		myDetailsTxt.name = "details";
		addChild(myDetailsTxt);
		super.doInit();
	}

	@Override
	public void update() {
		// update can be called before doInit has created the fields; it then returns without
		// touching anything.
		if (myTemperatureTxt == null) return;
		Weather w = myMomentModel.weather;
		myTemperatureTxt.setText(WeatherUtil.formatTemperature(w, true));
		myDescriptionTxt.setText(WeatherUtil.formatDescription(w));
		StringBuilder s = new StringBuilder();
		s.append(LocaleManager.translate("Wind")).append(": ").append(WeatherUtil.formatWindSpeed(w)).append("\n");
		s.append(LocaleManager.translate("Pressure")).append(": ").append(WeatherUtil.formatPressureValue(w)).append("\n");
		s.append(LocaleManager.translate("Humidity")).append(": ").append(WeatherUtil.formatHumidity(w)).append("\n");
		s.append(LocaleManager.translate("Visibility")).append(": ").append(WeatherUtil.formatVisibility(w)).append("\n");
		// A null sunrise or sunset is shown by formatTime as the translated "Absent" instead of a
		// time.
		s.append(LocaleManager.translate("Sunrise")).append(": ").append(formatTime(myMomentModel.day.getSunRiseSetTime().getSunrise())).append("\n");
		s.append(LocaleManager.translate("Sunset")).append(": ").append(formatTime(myMomentModel.day.getSunRiseSetTime().getSunset())).append("\n");
		// The update-time line gets no trailing newline, so the block does not end with an empty
		// line.
		s.append(WeatherUtil.formatUpdateTime(w));
		myDetailsTxt.setText(s.toString());
		invalidate();
	}

	private static String formatTime(Date date) {
		if (date == null) return LocaleManager.translate("Absent");
		return Dispatcher.getInstance().getTimeFormat().formatTime(date, false, true);
	}

	@Override
	protected void doLayout() {
		// Padding is 8 dp scaled by the stage's dpi; off stage it is 0, and the colour falls back
		// to white at full alpha.
		float pad = stage == null ? 0 : 8 * stage.getUiManager().dpiScale;
		int color = 0xffffff;
		float alpha = 1;
		if (stage != null) {
			StageThemeInfo theme = stage.getThemeInfo();
			color = theme.getColor("color");
			alpha = theme.getAlpha("alpha");
		}
		float y = pad;
		float width = 0;
		TextField[] rows = {myTemperatureTxt, myDescriptionTxt, myDetailsTxt};
		for (TextField txt : rows) {
			txt.setColor(color);
			txt.setAlpha(alpha);
			txt.setX(pad);
			txt.setY((float) Math.floor(y));
			// y gains each row's height plus one pad, so it ends one pad below the last row: pad 8
			// and heights 40, 20, 60 put the rows at 8, 56 and 84 and end y at 152.
			y += txt.getHeight() + pad;
			width = Math.max(width, txt.getWidth());
		}
		// The width is the widest row plus padding on both sides unless an explicit width is set
		// (myWidth not NaN); the height is always the accumulated y.
		setSizeInternal(Float.isNaN(myWidth) ? width + 2 * pad : myWidth, y, false);
	}
}

/*
 * Shows a moment model's weather as an optional large icon followed by its temperature text. The
 * constructor builds the children once. Each update() copies the model's weather into them and
 * invalidates the control. doLayout() then places them in one row, using the theme's font and
 * colour, and sizes the control to fit.
 */
package yo.app.hud;

import rs.lib.controls.Control;
import rs.lib.display.StageThemeInfo;
import rs.lib.display.Texture;
import rs.lib.display.WeatherIconMc;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;

import yo.lib.AppContext;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.ui.weather.WeatherIcon;

/**
 * The large weather icon of a moment model with its temperature beside it, on the panel skin,
 * padding inside.
 */
public class WeatherIcon2 extends Control {
	/**
	 * Space around the whole row and between icon and text.
	 */
	public float padding = 0;
	public FontStyle fontStyle;

	private MomentModel myMomentModel;
	private WeatherIcon myIcon;
	private TextField myTemperatureTxt;

	public WeatherIcon2(MomentModel momentModel) {
		myMomentModel = momentModel;
		name = "weatherIcon";
		AppContext context = AppContext.getInstance();
		// With no app context or no texture, myIcon stays null; every later use checks for that,
		// and the control then shows only the temperature.
		Texture strip = context == null ? null : context.textureManager.getTexture("weather_icons_large");
		if (strip != null) {
			myIcon = new WeatherIcon(new WeatherIconMc(strip).getIconFrame());
			addChild(myIcon);
		}
		myTemperatureTxt = new TextField(null);
		myTemperatureTxt.name = "temperature";
		addChild(myTemperatureTxt);
	}

	@Override
	protected void doDispose() {
		myMomentModel = null;
	}

	/**
	 * Reads the weather of the moment model.
	 */
	public void update() {
		if (myIcon != null) {
			// Without weather data the icon is hidden, so doLayout leaves out its width and gap.
			if (myMomentModel.weather.have) {
				myIcon.setVisible(true);
				myIcon.selectWeather(myMomentModel.weather, myMomentModel.isNight());
			} else {
				myIcon.setVisible(false);
			}
		}
		myTemperatureTxt.setText(WeatherUtil.formatTemperature(myMomentModel.weather, false));
		// Makes doLayout measure the new text again.
		invalidate();
	}

	@Override
	protected void doLayout() {
		StageThemeInfo theme = stage.getThemeInfo();
		myTemperatureTxt.setFontStyle(fontStyle != null ? fontStyle : theme.fonts.getFont());
		myTemperatureTxt.setColor(theme.getColor("color"));
		float x = padding;
		float height = myTemperatureTxt.getHeight();
		if (myIcon != null && myIcon.isVisible()) {
			height = Math.max(height, myIcon.getHeight());
			myIcon.setX(x);
			myIcon.setY(padding + (height - myIcon.getHeight()) / 2);
			x += myIcon.getWidth() + padding;
		}
		myTemperatureTxt.setX(x);
		// With padding 4, a 40x40 icon and a 30x20 text: height is 40, the icon goes to (4, 4),
		// the text to (48, floor(4 + 10)) = (48, 14), and the size becomes 82x48.
		myTemperatureTxt.setY((float) Math.floor(padding + (height - myTemperatureTxt.getHeight()) / 2));
		x += myTemperatureTxt.getWidth() + padding;
		setSizeInternal(x, height + 2 * padding, false);
	}
}

/*
 * Wraps a small non-interactive button that shows the chance of rain, snow or other precipitation
 * for the current moment. It recalculates on every moment model change and is hidden when there is
 * no precipitation data or when Log2 hides details. dispose only removes that change listener.
 */
package yo.app.hud;

import rs.lib.Log2;
import rs.lib.display.StageThemeInfo;
import rs.lib.controls.Button;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.display.Image;
import rs.lib.util.StringUtils;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;

public class PrecipitationPanel {
	private PanelHost context;
	private Button panel;
	private Image icon;

	public PrecipitationPanel(PanelHost context) {
		this.context = context;
		StageThemeInfo stageThemeInfo = context.stage.getThemeInfo();
		Button button = new Button();
		button.setAlphaKey("alpha");
		button.setColorKey("color");
		button.init();
		button.getStyle().setFontStyle(stageThemeInfo.fontStyles.getSmall());
		button.setInteractive(false);
		panel = button;

		this.context.getApp().getModel().getMomentModel().onChange.add(changeListener);
		panel.setVisible(false);
		updateProbability();
	}

	private void updateProbability() {
		Weather weather = this.context.getApp().getModel().getMomentModel().weather;
		// NaN stands for no precipitation and keeps the panel hidden.
		float probability = Float.NaN;
		Precipitation precipitation = weather.sky.precipitation;
		if (precipitation.have()) {
			probability = precipitation.probability;
		}
		boolean visible = !Float.isNaN(probability) && !Log2.hideDetails;
		this.panel.setVisible(visible);
		if (visible) {
			// The icon is passed only when the probability is under 0.6. From 0.6 upward the
			// button gets null.
			this.panel.setIcon(probability < 0.6 ? this.icon : null);
			// Probability is a fraction, so 0.35 shows as 35% and 0.004 rounds to 0%.
			String amount = Math.round(probability * 100) + "%";
			String text;
			String mode = precipitation.mode;
			// The phrase depends on the mode: rain, snow, or a general phrase for any other mode.
			if (StringUtils.equal(mode, "rain")) {
				text = LocaleManager.translate("Rain chance") + " " + amount;
			}
			else if (StringUtils.equal(mode, "snow")) {
				text = LocaleManager.translate("Snow chance") + " " + amount;
			}
			else {

				text = LocaleManager.translate("Precipitation chance") + " " + amount;
			}
			panel.setText(text);
		}

	}

	private final EventListener changeListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			updateProbability();
		}
	};

	public Button getPanel() {
		return this.panel;
	}

	public void dispose() {
		this.context.getApp().getModel().getMomentModel().onChange.remove(changeListener);
	}

}

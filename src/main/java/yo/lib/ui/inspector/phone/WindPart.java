/*
 * Fills the wind view with the current wind: a direction arrow, a speed or speed range with its
 * unit, and a direction or state word. update picks one of four displays: no data, calm, variable
 * direction, or direction with speed. It then sets each piece's visibility, recolours the pieces,
 * and invalidates the view so its layout runs again. The view is created on the first attach.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.locale.LocaleManager;
import rs.lib.unit.NumberFormatter;
import rs.lib.unit.UnitSymbols;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;

public class WindPart extends PhoneInspectorPart{
	public WindView myView;
	public WindPart() {
	}

	@Override
	public void doAttach() {
		if (myView == null) {
			myView = new WindView(myHost);
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	@Override
	public void update() {
		Weather weatherData = myHost.getMomentModel().weather;
		Wind wind = weatherData.wind;
		float speed = wind.speed.getValue();
		boolean arrowVisible = true;
		
		// Missing data or a wind error hides all three pieces.
		if (wind.error == null && weatherData.have) {
			myView.stateTxt.setVisible(true);
			if (wind.speed.calm) {
				arrowVisible = false;
				myView.speedTxt.setVisible(false);
				String calmStr = LocaleManager.translate("Calm");
				myView.stateTxt.setText(calmStr);
			}
			else {
				String minSpeedStr = NumberFormatter.getInstance().formatValue("wind_speed", Math.abs(speed), false);
				float gust = wind.gustsSpeed.getValue();
				String windSpeed = minSpeedStr;
				// Gusts show as a range only when they differ from the speed by more than 0.01 and
				// format to different text. For example, a speed of 5 and a gust of 8 give 5-8,
				// while values that format to the same text stay a single value.
				if (!Float.isNaN(gust) && Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01) {
					String maxSpeedStr = NumberFormatter.getInstance().formatValue("wind_speed", Math.abs(gust), false);
					if (maxSpeedStr == null || !maxSpeedStr.equals(minSpeedStr)) {
						windSpeed = minSpeedStr + "-" + maxSpeedStr;
					}
				}

				String windUnit = NumberFormatter.getInstance().getUnitSystem().getUnit("wind_speed");

				float windValue = 0;
				String windState;
				if(wind.direction.variable ) {
					windState = LocaleManager.translate("Variable");
					myView.speedTxt.setVisible(false);
					arrowVisible = false;
					myView.stateTxt.setText(windState);
				}
				else {
					windValue = wind.direction.getValue();
					// Degrees are turned into radians for the arrow, e.g. 90 becomes about 1.571.
					myView.arrow.setDirection((float)(windValue * Math.PI / 180));
					String speedString = windSpeed + " " + UnitSymbols.get(windUnit);
					windState = WeatherUtil.formatWindDirection(windValue, true, false);
					myView.stateTxt.setText(windState);
					myView.speedTxt.setText(speedString);
					myView.speedTxt.setVisible(true);
				}

				
			}
			
		}
		else {
			arrowVisible = false;
			myView.speedTxt.setVisible(false);
			myView.stateTxt.setVisible(false);
		}
		
		myView.arrow.setVisible(arrowVisible);

		updateColor();
		myView.invalidate();
	}
	
	private void updateColor() {
		int color = myHost.getTextColor();
		float alpha = myHost.getTextAlpha();
		// The arrow image is always tinted white, and only its alpha follows the host scheme.
		myView.arrow.getImage().setColor(0xffffff);
		myView.arrow.getImage().setAlpha(alpha);
		myView.speedTxt.setColor(color);
		myView.speedTxt.setAlpha(alpha);
		myView.stateTxt.setColor(color);
		myView.stateTxt.setAlpha(alpha);
	
	}

	@Override
	public DisplayObject getView() {
		return myView;
	}
}

/*
 * Shows when the current weather was last updated, using text formatted by the weather utilities
 * and tinted with the host's text colour and alpha. The text field is created on the first attach.
 * update and doDetach both stop the ticker, which is built with a 1000 ms interval.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.TextField;
import rs.lib.util.Ticker;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class UpdateTimePart extends PhoneInspectorPart {
	private TextField myTxt;
	private Ticker myUpdateTimer = new Ticker(1000L);
	
	public UpdateTimePart() {
	}

	@Override
	public void doAttach() {
		if (myTxt == null) {
			myTxt = myHost.createSimpleTextField("[updateTime]");
		}
	}

	@Override
	public void doDetach() {
		myUpdateTimer.stop();
	}

	@Override
	public void update() {
		myUpdateTimer.stop();
		Weather weatherData = myHost.getMomentModel().weather;
		String txt = WeatherUtil.formatUpdateTime(weatherData);
		myTxt.setText(txt);
		updateColor();
	}
	
	@Override
	public DisplayObject getView() {
		return myTxt;
	}
	
	@Override
	public void onSchemeChange() {
		updateColor();
	}
	
	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}
}

/*
 * Shows the current weather's temperature as one text field in the host's temperature font, tinted
 * with the host's text colour and alpha. The field is created on the first attach, so update must
 * not run before doAttach.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class TemperaturePart extends PhoneInspectorPart {
	public TextField myTxt;
	
	public TemperaturePart() {
	}

	@Override
	public void doAttach() {
		if (myTxt == null) {
			myTxt = new TextField(myHost.temperatureFontStyle);
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		Weather weatherData = myHost.getMomentModel().weather;
		String txt = WeatherUtil.formatTemperature(weatherData, false);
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

/*
 * Shows the current weather's visibility as a single text field, formatted by the weather
 * utilities and coloured with the host's text colour and alpha. The field is created lazily on the
 * first attach, so update depends on doAttach having run.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.display.DisplayObject;
import rs.lib.text.TextField;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class VisibilityPart extends PhoneInspectorPart {
	private TextField myTxt;
	
	public VisibilityPart() {
	}

	@Override
	public void doAttach() {
		if (myTxt == null) {
			myTxt = myHost.createSimpleTextField("[visibility]");
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		Weather weatherData = myHost.getMomentModel().weather;
		String txt = WeatherUtil.formatVisibility(weatherData);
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

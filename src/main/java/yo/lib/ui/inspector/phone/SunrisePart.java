/*
 * Shows the sunrise time of the host's current day beside a sunrise icon, or a lowercased
 * translated Absent when there is none. doAttach builds the label only once, and later attaches
 * reuse it. update and getView therefore rely on doAttach having run first. Every update and
 * scheme change sets the colour to the host's text colour and alpha.
 */
package yo.lib.ui.inspector.phone;

import java.util.Date;
import java.util.Locale;

import rs.lib.Dispatcher;
import rs.lib.controls.ImageLabel;
import rs.lib.display.layout.HorizontalLayout;
import rs.lib.display.DisplayObject;
import rs.lib.display.Image;
import rs.lib.gl.GlRenderer;
import rs.lib.locale.LocaleManager;
import rs.lib.text.TextField;

public class SunrisePart extends PhoneInspectorPart {
	private ImageLabel myLabel;

	@Override
	public void doAttach() {
		if (myLabel == null) {
			GlRenderer stage = GlRenderer.getInstance();
			float density = stage.getUiManager().dpiScale;
			float hSkipPx = 8 * density;
			TextField simpleTextField = myHost.createSimpleTextField("[sunrise]");
			Image sunriseImage = yo.lib.AppContext.getInstance().uiAtlas.createBitmap("sunrise");
			myLabel = new ImageLabel(sunriseImage, simpleTextField);
			myLabel.setGap(hSkipPx);
			// The label's layout is cast to HorizontalLayout, so ImageLabel must keep using that
			// layout type or this throws.
			HorizontalLayout layout = (HorizontalLayout) myLabel.getLayout();
			layout.setVerticalAlign(2);
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		Date sunrise = myHost.getMomentModel().day.getSunRiseSetTime().getSunrise();
		String value = null;
		// A null date takes the fallback text instead of being formatted.
		if (sunrise != null) {
			value = Dispatcher.getInstance().getTimeFormat().formatTime(sunrise, false, true);
		}
		else {
			String s = LocaleManager.translate("Absent");
			s = s.toLowerCase(Locale.getDefault());
			value = s;
		}
		myLabel.getTextField().setText(value);
		updateColor();
	}

	@Override
	public DisplayObject getView() {
		return myLabel;
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myLabel.setColor(myHost.getTextColor());
		myLabel.setAlpha(myHost.getTextAlpha());
	}
}

/*
 * Shows the sunset time of the host's current day next to a sunset icon, with a lowercased
 * translated Absent when no sunset is known. The label is created only on the first doAttach, so
 * update must not be called before it. Text colour and alpha are copied from the host on each
 * update and on every scheme change.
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

public class SunsetPart extends PhoneInspectorPart {
	private ImageLabel myLabel;

	@Override
	public void doAttach() {
		if (myLabel == null) {
			float density = GlRenderer.getInstance().getUiManager().dpiScale;
			float hSkipPx = 8 * density;
			TextField simpleTextField = myHost.createSimpleTextField("[sunset]");
			Image sunsetImage = yo.lib.AppContext.getInstance().uiAtlas.createBitmap("sunset");
			myLabel = new ImageLabel(sunsetImage, simpleTextField);
			myLabel.setGap(hSkipPx);
			// The cast assumes ImageLabel's layout is a HorizontalLayout, and any other layout
			// type would fail here.
			HorizontalLayout layout = (HorizontalLayout) myLabel.getLayout();
			layout.setVerticalAlign(2);
		}
	}

	@Override
	public void doDetach() {

	}

	@Override
	public void update() {
		Date sunset = myHost.getMomentModel().day.getSunRiseSetTime().getSunset();
		String value = null;
		// Only a non-null sunset is formatted, and null takes the Absent path.
		if (sunset != null) {
			value = Dispatcher.getInstance().getTimeFormat().formatTime(sunset, false, true);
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

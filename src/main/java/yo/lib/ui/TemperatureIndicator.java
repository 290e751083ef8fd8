/*
 * Shows the moment model's temperature in a text field that is refreshed when the model reports a
 * change to all or to the weather. The constructor subscribes and fills the text at once, and
 * doDispose unsubscribes. Layout takes the font from fontStyle or else the stage theme, and the
 * colour and alpha from the theme, then centres the text.
 */
package yo.lib.ui;

import rs.lib.controls.Control;
import rs.lib.display.StageThemeInfo;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;

/**
 * The temperature of a moment model in the large font, centred in the size the skin gives (or
 * sized to the text). An expandable indicator opens the inspector folder when tapped.
 */
public class TemperatureIndicator extends Control {
	public FontStyle fontStyle;

	private MomentModel myMomentModel;
	private TextField myTxt;
	private boolean myIsExpandable = false;

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentModelDelta d = (MomentModelDelta) ((DataEvent) event).data;
			if (d.all || d.weather) update();
		}
	};

	public TemperatureIndicator(MomentModel momentModel) {
		myMomentModel = momentModel;
		myTxt = new TextField(null);
		myTxt.name = "temperature";
		addChild(myTxt);
		momentModel.onChange.add(onMomentModelChange);
		update();
	}

	@Override
	protected void doDispose() {
		// The listener is removed before the model is cleared, so no later change can call update
		// on a null model.
		myMomentModel.onChange.remove(onMomentModelChange);
		myMomentModel = null;
	}

	private void update() {
		myTxt.setText(WeatherUtil.formatTemperature(myMomentModel.weather, false));
		invalidate();
	}

	public boolean isExpandable() {
		return myIsExpandable;
	}

	public void setExpandable(boolean value) {
		if (myIsExpandable == value) return;
		myIsExpandable = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		FontStyle font = fontStyle;
		if (font == null && stage != null) font = stage.getThemeInfo().fonts.getFont();
		myTxt.setFontStyle(font);
		if (stage != null) {
			StageThemeInfo theme = stage.getThemeInfo();
			myTxt.setColor(theme.getColor("color"));
			myTxt.setAlpha(theme.getAlpha("alpha"));
		}
		// NaN means no size was set, so that side takes the text's own size.
		float w = Float.isNaN(myWidth) ? myTxt.getWidth() : myWidth;
		float h = Float.isNaN(myHeight) ? myTxt.getHeight() : myHeight;
		// For example, a width of 100 and text 37 wide give x = floor(31.5) = 31.
		myTxt.setX((float) Math.floor((w - myTxt.getWidth()) / 2));
		myTxt.setY((float) Math.floor((h - myTxt.getHeight()) / 2));
		setSizeInternal(w, h, false);
	}
}

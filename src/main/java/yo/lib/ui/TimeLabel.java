package yo.lib.ui;

import rs.lib.Dispatcher;
import rs.lib.controls.Control;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.time.Moment;

/**
 * Shows the local time of a moment in the app's time format, following the moment's changes.
 */
public class TimeLabel extends Control {
	/**
	 * Set by the skin; the stage's default font when null.
	 */
	public FontStyle fontStyle;

	private Moment myMoment;
	private TextField myTxt;

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};

	public TimeLabel(Moment moment) {
		myMoment = moment;
		myTxt = new TextField(null);
		addChild(myTxt);
		moment.onChange.add(onMomentChange);
	}

	@Override
	protected void doDispose() {
		myMoment.onChange.remove(onMomentChange);
		myMoment = null;
	}

	@Override
	protected void doLayout() {
		FontStyle font = fontStyle;
		if (font == null && stage != null) font = stage.getThemeInfo().fonts.getFont();
		myTxt.setFontStyle(font);
		myTxt.setText(Dispatcher.getInstance().getTimeFormats().formatTime(myMoment.getLocalTime(), false, true));
		setSizeInternal(Float.isNaN(myWidth) ? myTxt.getWidth() : myWidth, myTxt.getHeight(), false);
	}
}

package yo.lib.ui;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.time.Moment;

/**
 * The time of a moment on the default skin. The transparent skin (none when null) is kept for
 * when the indicator sits on a panel of its own.
 */
public class TimeIndicator extends Control {
	private TimeLabel myLabel;
	private DisplayObject myTransparentSkin;

	public TimeIndicator(Moment moment) {
		myLabel = new TimeLabel(moment);
		addChild(myLabel);
	}

	public void setTransparentSkin(DisplayObject skin) {
		myTransparentSkin = skin;
	}

	@Override
	protected void doLayout() {
		float pad = stage == null ? 0 : 8 * stage.getUiManager().dpiScale;
		myLabel.validate();
		myLabel.setX(pad);
		myLabel.setY(pad);
		setSizeInternal(myLabel.getWidth() + 2 * pad, myLabel.getHeight() + 2 * pad, false);
	}
}

package yo.lib.ui.timeBar;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;

/**
 * The mark of the moment's time on the time bar: the live skin while the moment is live, the
 * current skin otherwise, or their focused variants (TV) while focused. As high as the bar.
 */
public class TimeBarCursor extends Control {
	private TimeBar myHost;
	private DisplayObject myLiveSkin;
	private DisplayObject myCurrentSkin;
	private DisplayObject myLiveFocusedSkin;
	private DisplayObject myCurrentFocusedSkin;
	private DisplayObject myShown;

	public TimeBarCursor(TimeBar host) {
		myHost = host;
		name = "cursor";
	}

	public void setLiveSkin(DisplayObject value) {
		myLiveSkin = value;
		invalidate();
	}

	public void setCurrentSkin(DisplayObject value) {
		myCurrentSkin = value;
		invalidate();
	}

	public void setLiveFocusedSkin(DisplayObject value) {
		myLiveFocusedSkin = value;
		invalidate();
	}

	public void setCurrentFocusedSkin(DisplayObject value) {
		myCurrentFocusedSkin = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		boolean live = myHost.getMoment().isLive();
		DisplayObject skin = live ? myLiveSkin : myCurrentSkin;
		DisplayObject focused = live ? myLiveFocusedSkin : myCurrentFocusedSkin;
		if (myHost.isFocusPartOfMe() && focused != null) skin = focused;
		if (myShown != skin) {
			if (myShown != null && myShown.parent == this) removeChild(myShown);
			myShown = skin;
			if (skin != null) addChild(skin);
		}
		float height = Float.isNaN(myHeight) ? 0 : myHeight;
		float width = 0;
		if (myShown != null) {
			width = myShown.getWidth();
			myShown.setX(0);
			myShown.setY((float) Math.floor((height - myShown.getHeight()) / 2));
		}
		setSizeInternal(width, height, false);
	}
}

package yo.lib.stage.landscape;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * Top of a landscape's part tree. It has no display object; its children draw into the landscape
 * itself, each in a layer container of its own unless it brings one.
 */
public class LandscapeRootPart extends LandscapePart {

	public LandscapeRootPart(Landscape landscape) {
		super("root");
		setLandscape(landscape);
	}

	@Override
	public DisplayObjectContainer getContentContainer() {
		return myLandscape;
	}

	@Override
	public DisplayObject buildDobForKey(String key) {
		DisplayObjectContainer layer = new DisplayObjectContainer();
		layer.name = key;
		return layer;
	}

	/**
	 * True while the landscape is attached to a host.
	 */
	public boolean isStarted() {
		return isAttached();
	}
}

package yo.lib.stage.sky;

import rs.lib.display.Image;
import rs.lib.texture.TextureAtlas;

/**
 * The "amelie" special event: while enabled, the event shows the "amelie" cloud in the sky for a
 * while.
 */
public class AmelieController {
	private static final long SHOW_MS = 10000;

	private CumulusClouds myClouds;
	private Image myCloud;
	private boolean myIsEnabled = true;

	private Runnable hide = new Runnable() {
		@Override
		public void run() {
			if (myCloud != null && myCloud.parent != null) {
				myCloud.parent.removeChild(myCloud);
			}
		}
	};

	public AmelieController(CumulusClouds clouds, TextureAtlas atlas) {
		myClouds = clouds;
		if (atlas != null) {
			myCloud = atlas.createBitmap("amelie");
		}
	}

	public void setEnabled(boolean value) {
		myIsEnabled = value;
		if (!value) hide.run();
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}

	/**
	 * Shows the cloud when enabled; it goes away by itself.
	 */
	public void play() {
		if (!myIsEnabled || myCloud == null || myCloud.parent != null) return;
		myClouds.addChild(myCloud);
		if (myClouds.stage != null) {
			myClouds.getThreadController().queueDelayed(hide, SHOW_MS);
		}
	}

	void layout(float width, float height) {
		if (myCloud == null) return;
		myCloud.setX(width / 2 - myCloud.getWidth() / 2);
		myCloud.setY(height * 0.15f);
	}
}

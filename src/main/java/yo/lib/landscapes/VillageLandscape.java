package yo.lib.landscapes;

import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.landscape.Landscape;

/**
 * The default landscape: a village under the sky, with hills, a house with a smoking chimney, a
 * tree that follows the seasons and birds in daylight.
 */
public class VillageLandscape extends Landscape {
	public static final String ID = "com.yowindow.village";

	public VillageLandscape() {
		name = "VillageLandscape";
	}

	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		getRootPart().add(mySkyPart);

		myLandPart = new VillageLand();
		getRootPart().add(myLandPart);
	}
}

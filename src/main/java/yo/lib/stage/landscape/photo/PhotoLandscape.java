package yo.lib.stage.landscape.photo;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.PhotoLand;
import yo.lib.stage.sky.SkyPart;

/**
 * Landscape of a photo (a .yla file): the sky behind the photo, whose masked-out part lets the sky
 * through.
 */
public class PhotoLandscape extends Landscape {

	public PhotoLandscape() {
		name = "PhotoLandscape";
	}

	@Override
	protected void doInit() {
		mySkyPart = new SkyPart("sky");
		getRootPart().add(mySkyPart);

		myLandPart = new PhotoLand("land");
		getRootPart().add(myLandPart);
	}
}

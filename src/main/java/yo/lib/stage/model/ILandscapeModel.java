package yo.lib.stage.model;

/**
 * What the sky asks of the landscape in front of it.
 */
public interface ILandscapeModel {
	boolean wantSky();

	boolean wantSkyMist();

	boolean wantMist();

	/**
	 * How much of the sun at (x, y), in screen pixels, is seen through the land, 0..1.
	 */
	float getSunShineThroughLevel(float x, float y, float sunAzimWidth);
}

package yo.lib.stage.model;

import rs.lib.InterpolationPoint;
import rs.lib.color.ColorUtil;
import rs.lib.color.Interpolator;

import yo.lib.model.location.moment.MomentModel;

/**
 * Light on the landscape, from the sun elevation and the cloud cover.
 */
public class LightModel {
	/**
	 * Below this sun elevation, in degrees, a human needs artificial light (civil twilight).
	 */
	private static final float DARK_FOR_HUMAN_ELEVATION = -6;

	private static Interpolator ourSunLevelToLight = new Interpolator(new InterpolationPoint[] {
		new InterpolationPoint<Integer>(-12, 0x1E2A44),
		new InterpolationPoint<Integer>(-6, 0x3C4C70),
		new InterpolationPoint<Integer>(-2, 0x8C7C8C),
		new InterpolationPoint<Integer>(2, 0xE0B090),
		new InterpolationPoint<Integer>(8, 0xF4ECE0),
		new InterpolationPoint<Integer>(20, 0xFFFFFF)
	});

	private static final int OVERCAST_DIMMING = 0xB4B4B4;

	private MomentModel myMomentModel;

	public LightModel(MomentModel momentModel) {
		myMomentModel = momentModel;
	}

	public float getSunElevation() {
		return (float) myMomentModel.astro.sunMoonState.sun.elevation;
	}

	public boolean isDarkForHuman() {
		return getSunElevation() < DARK_FOR_HUMAN_ELEVATION;
	}

	/**
	 * Colour of the light falling on the land: sunlight by elevation, dimmed under an overcast
	 * sky.
	 */
	public int getAmbientLightColor() {
		int color = ourSunLevelToLight.get(getSunElevation());
		float overcast = myMomentModel.weather.sky.getOvercastTransitionPhase();
		if (overcast > 0) {
			color = ColorUtil.mix(color, ColorUtil.multiply(color, OVERCAST_DIMMING), overcast);
		}
		return color;
	}

	/**
	 * Colour of the light on the underside of an overcast cloud sheet: the sunlight, scattered
	 * and dimmed by the sheet.
	 */
	public int getOvercastSheetLightColor() {
		int color = ourSunLevelToLight.get(getSunElevation());
		return ColorUtil.multiply(color, OVERCAST_DIMMING);
	}
}

/*
 * Builds an elevation-to-color table from the sky gradient keyframes, keeping their elevations as
 * breakpoints.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.InterpolationPoint;
import rs.lib.color.Interpolator;
import rs.lib.gradient.GradientPoint;

/**
 * Interpolates from sun level to color of the lowest sky gradient point that is associated with air.
 */
public class SunLevelToAirColorInterpolator extends Interpolator {

	public SunLevelToAirColorInterpolator() {
		super(createInput());
	}
	
	private static InterpolationPoint<Integer>[] createInput() {
		SunLevelToSkyGradientInterpolator i = new SunLevelToSkyGradientInterpolator();
		ArrayList<Float> x = i.getXVector();
		ArrayList<Object> y = i.getYVector();
		int count = x.size();
		
		InterpolationPoint<Integer>[] result = new InterpolationPoint[count];
		for (int j = 0; j < count; j++) {
			float v = x.get(j);
			ArrayList<GradientPoint> v1 = (ArrayList<GradientPoint>) y.get(j);
			// The last stop of every keyframe sits at ratio 0xFF, the bottom of the sky, so its
			// color is taken.
			int value = v1.get(v1.size() - 1).color;
			result[j] = new InterpolationPoint<Integer>(v, value);
		}
		
		return result;
	}
}

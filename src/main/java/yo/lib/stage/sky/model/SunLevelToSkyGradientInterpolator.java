/*
 * Supplies sky gradient keyframes, each a list of color stops keyed by a sun elevation, to the
 * GradientInterpolator base. SkyModel.getGradient samples them by raw sun elevation and mixes in
 * mist, and SunLevelToAirColorInterpolator reads the last stop of each. Stop ratios run from 0 to
 * 0xFF; SkyModel.getSkyColor maps ratio 0 to the top of the sky and 0xFF to the horizon.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.InterpolationPoint;
import rs.lib.gradient.GradientInterpolator;
import rs.lib.gradient.GradientPoint;

public final class SunLevelToSkyGradientInterpolator extends GradientInterpolator {
	
	public SunLevelToSkyGradientInterpolator () {
		super(createInput());
	}
	
	@SuppressWarnings("unchecked")
	private static InterpolationPoint<ArrayList<GradientPoint>>[] createInput() {
		// Keyframes are added in ascending elevation: -15, -8, -6, -1, 3, 6 and 25.
		ArrayList<InterpolationPoint<ArrayList<GradientPoint>>> input = new ArrayList<InterpolationPoint<ArrayList<GradientPoint>>>();
		
		
		{
			ArrayList<GradientPoint> v = new ArrayList<GradientPoint>();
			
			// Stop counts differ between keyframes (3, 4, 4, 4, 3, 2, 2), and some ratios appear
			// twice in one list.
			v.add(new GradientPoint(0xA19, 0));
			v.add(new GradientPoint(0x1964, 0xFF));
			v.add(new GradientPoint(0x1964, 0xFF));
			// The first four keys are written as an offset plus -3, here -12 + -3 = -15.
			input.add(new InterpolationPoint<ArrayList<GradientPoint>>(-12 + -3, v));
		}
		
		{
			ArrayList<GradientPoint> v = new ArrayList<GradientPoint>();
			
			v.add(new GradientPoint(0xA19, 0));
			v.add(new GradientPoint(0x195F, 0x7D));
			v.add(new GradientPoint(0x4B7D, 0xFF));
			v.add(new GradientPoint(0x4B7D, 0xFF));
			input.add(new InterpolationPoint<ArrayList<GradientPoint>>(-5 + -3, v));
		}
		
		{
			ArrayList<GradientPoint> v = new ArrayList<GradientPoint>();
			
			v.add(new GradientPoint(0x51423, 0));
			v.add(new GradientPoint(0xA2341, 0x54));
			v.add(new GradientPoint(0x19285E, 0xA8));
			v.add(new GradientPoint(0x9B3737, 0xFF));
			input.add(new InterpolationPoint<ArrayList<GradientPoint>>(-3 + -3, v));
		}
		
		{
			ArrayList<GradientPoint> v = new ArrayList<GradientPoint>();
			
			v.add(new GradientPoint(0x13764, 0));
			v.add(new GradientPoint(0x204664, 0x60));
			v.add(new GradientPoint(0x204664, 0x60));
			v.add(new GradientPoint(0xF9825F, 0xFF));
			input.add(new InterpolationPoint<ArrayList<GradientPoint>>(2 + -3, v));
		}
		
		{
			ArrayList<GradientPoint> v = new ArrayList<GradientPoint>();
			
			v.add(new GradientPoint(0x486E95, 0));
			v.add(new GradientPoint(0xF59363, 0xFF));
			v.add(new GradientPoint(0xF59363, 0xFF));
			input.add(new InterpolationPoint<ArrayList<GradientPoint>>(3, v));
		}
		
		{
			ArrayList<GradientPoint> v = new ArrayList<GradientPoint>();
			
			v.add(new GradientPoint(0x55AB4, 0));
			v.add(new GradientPoint(0x87C3C3, 0xFF));
			input.add(new InterpolationPoint<ArrayList<GradientPoint>>(6, v));
		}
		
		{
			ArrayList<GradientPoint> v = new ArrayList<GradientPoint>();
			
			v.add(new GradientPoint(0x669CB, 0));
			v.add(new GradientPoint(0x90D8FF, 0xFF));
			input.add(new InterpolationPoint<ArrayList<GradientPoint>>(25, v));
		}
		
		// The array is created untyped and cast, which the unchecked suppression above covers.
		return (InterpolationPoint<ArrayList<GradientPoint>>[])input.toArray(new InterpolationPoint[input.size()]);
	}

}

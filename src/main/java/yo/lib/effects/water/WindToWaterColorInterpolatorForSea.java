package yo.lib.effects.water;

import rs.lib.InterpolatorPoint;
import rs.lib.interpolation.Interpolator;

public class WindToWaterColorInterpolatorForSea extends Interpolator {
	
	public static WindToWaterColorInterpolatorForSea instance = new WindToWaterColorInterpolatorForSea();

	public WindToWaterColorInterpolatorForSea ()
	{
		super(createInput());
	}
	
	private static InterpolatorPoint[] createInput()
	{
		
		// The value at input 0 matches the pond and river versions; only the value at 20 differs.
		InterpolatorPoint[] v = {
				new InterpolatorPoint(0, 0x7DA8), 
				new InterpolatorPoint(20, 0x06184B)};
		return v;
	}
}

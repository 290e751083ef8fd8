package yo.lib.model.weather.model;

import yo.lib.model.yodata.YoNumber;

/**
 * Visibility distance in metres, NaN when unknown.
 */
public class Visibility extends YoNumber {

	public void set(Visibility v) {
		setNumber(v);
	}

	/**
	 * Distance in metres, NaN when unknown or reported as an error.
	 */
	public float resolveDistance() {
		return error != null ? Float.NaN : value;
	}
}

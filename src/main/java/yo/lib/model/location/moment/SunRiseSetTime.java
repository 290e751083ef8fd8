package yo.lib.model.location.moment;

import java.util.Date;

/**
 * Sunrise and sunset of one day at the location's clock (local-field dates). Null when the sun
 * does not rise or set that day (polar day or night) or the place is unknown.
 */
public class SunRiseSetTime {
	private Date mySunrise;
	private Date mySunset;

	public SunRiseSetTime(Date sunrise, Date sunset) {
		mySunrise = sunrise;
		mySunset = sunset;
	}

	public Date getSunrise() {
		return mySunrise;
	}

	public Date getSunset() {
		return mySunset;
	}

	@Override
	public String toString() {
		return "sunrise=" + mySunrise + ", sunset=" + mySunset;
	}
}

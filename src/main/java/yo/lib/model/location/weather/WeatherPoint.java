package yo.lib.model.location.weather;

import java.util.Date;

import yo.lib.model.weather.model.Weather;

/**
 * One forecast interval: its start and end (GMT), the next point for interpolation and the
 * weather of the interval.
 */
public class WeatherPoint {
	private Date myStart;
	private Date myEnd;
	private String myStartText;
	private WeatherPoint myNext;
	private Weather myWeather = new Weather();

	public Date getStart() {
		return myStart;
	}

	public void setStart(Date value) {
		myStart = value;
	}

	public Date getEnd() {
		return myEnd;
	}

	public void setEnd(Date value) {
		myEnd = value;
	}

	public String getStartText() {
		return myStartText;
	}

	public void setStartText(String value) {
		myStartText = value;
	}

	public WeatherPoint getNext() {
		return myNext;
	}

	public void setNext(WeatherPoint value) {
		myNext = value;
	}

	public Weather getWeather() {
		return myWeather;
	}

	/**
	 * The interval and its weather, without following next.
	 */
	public String toStringShallow() {
		return myStart + " - " + myEnd + "\n" + myWeather;
	}

	@Override
	public String toString() {
		return toStringShallow();
	}
}

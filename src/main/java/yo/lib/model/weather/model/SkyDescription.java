package yo.lib.model.weather.model;

/**
 * The weather service's own words for the sky, such as "Light Rain, Mist"; null when not given.
 */
public class SkyDescription {
	private String myValue = null;

	public String getValue() {
		return myValue;
	}

	public void setValue(String value) {
		myValue = value;
	}

	@Override
	public String toString() {
		return String.valueOf(myValue);
	}
}

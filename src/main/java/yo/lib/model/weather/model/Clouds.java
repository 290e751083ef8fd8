package yo.lib.model.weather.model;

/**
 * Cloud cover: "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast"; null when unknown.
 */
public class Clouds {
	public static final String OVERCAST = "overcast";

	private String myValue = null;

	public String getValue() {
		return myValue;
	}

	public void setValue(String value) {
		myValue = value;
	}

	public void setString(Clouds clouds) {
		myValue = clouds.myValue;
	}

	@Override
	public String toString() {
		return String.valueOf(myValue);
	}
}

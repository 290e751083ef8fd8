package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The provider's page for the weather shown, read from the response's {"url": ...} link node.
 */
public class WeatherLink {
	private String myUrl = null;

	/**
	 * A null node clears the url.
	 */
	public void readJson(JSONObject node) {
		myUrl = JsonUtil.getString(node, "url");
	}

	public String getUrl() {
		return myUrl;
	}

	@Override
	public String toString() {
		return String.valueOf(myUrl);
	}
}

/*
 * Groups the sky parts of a weather reading and derives an overcast degree from the current and
 * the coming cloud cover. readJson fills clouds, precipitation, thunderstorm and description, but
 * leaves cloudsNext and the phase at their cleared values. A cloud change therefore only exists
 * when it is set directly or copied in by setContent.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtils;

/**
 * Sky: clouds, precipitation, thunderstorm and description. While clouds change, cloudsNext holds
 * the coming cover and the transition phase (0..1) how far the change has gone; 0 means no change
 * is going on.
 */
public class WeatherSky {
	public Clouds clouds = new Clouds();
	public Clouds cloudsNext = new Clouds();
	public Precipitation precipitation = new Precipitation();
	public Thunderstorm thunderstorm = new Thunderstorm();
	public SkyDescription description = new SkyDescription();
	private float myCloudsTransitionPhase = 0;

	public float getCloudsTransitionPhase() {
		return myCloudsTransitionPhase;
	}

	public void setCloudsTransitionPhase(float value) {
		myCloudsTransitionPhase = value;
	}

	/**
	 * How overcast the sky is, 0..1, taking a running cloud change into account.
	 */
	public float getOvercastTransitionPhase() {
		// Overcast counts as 1 and any other cover as 0. During a change the result is a straight
		// blend, e.g. overcast toward fair at phase 0.25 gives 1 + (0 - 1) * 0.25 = 0.75.
		boolean now = StringUtils.equal(clouds.getValue(), Clouds.OVERCAST);
		if (myCloudsTransitionPhase == 0) return now ? 1 : 0;
		boolean next = StringUtils.equal(cloudsNext.getValue(), Clouds.OVERCAST);
		float from = now ? 1 : 0;
		float to = next ? 1 : 0;
		return from + (to - from) * myCloudsTransitionPhase;
	}

	public boolean isOvercast() {
		// The cut at 0.5 flips the answer halfway through a change between overcast and any other
		// cover.
		return getOvercastTransitionPhase() >= 0.5f;
	}

	public void setContent(WeatherSky sky) {
		clouds.setString(sky.clouds);
		cloudsNext.setString(sky.cloudsNext);
		myCloudsTransitionPhase = sky.myCloudsTransitionPhase;
		precipitation.setContent(sky.precipitation);
		thunderstorm.setContent(sky.thunderstorm);
		description.setValue(sky.description.getValue());
	}

	public void clear() {
		clouds.setValue(null);
		cloudsNext.setValue(null);
		myCloudsTransitionPhase = 0;
		precipitation.clear();
		thunderstorm.clear();
		description.setValue(null);
	}

	public void readJson(JSONObject node) {
		// Clearing first means fields missing from the node end up unknown rather than keeping old
		// values.
		clear();
		if (node == null) return;
		clouds.setValue(JsonUtil.getString(JsonUtil.getJsonObject(node, "clouds"), "value"));
		precipitation.readJson(JsonUtil.getJsonObject(node, "precipitation"));
		thunderstorm.readJson(JsonUtil.getJsonObject(node, "thunderstorm"));
		description.setValue(JsonUtil.getString(JsonUtil.getJsonObject(node, "description"), "value"));
	}

	@Override
	public String toString() {
		return "clouds=" + clouds + (myCloudsTransitionPhase == 0 ? "" : " -> " + cloudsNext + " (" + myCloudsTransitionPhase + ")") + ", precipitation: " + precipitation + ", thunderstorm=" + thunderstorm + ", description=" + description;
	}
}

/*
 * Event carrying a type string and either the load task that produced it or explicit location and
 * request ids. Both getters read the task's request when a task is set, ignoring the explicit ids.
 */
package yo.lib.model.weather;

import rs.lib.event.Event;

public class WeatherManagerEvent extends Event {
	public static String WEATHER_RECEIVED = "weatherReceived";
	public static String PROVIDER_CHANGE = "providerChange";
	public WeatherLoadTask task;
	private String myLocationId;
	private String myRequestId;

	public WeatherManagerEvent(String type) {
		super(type);
	}

	public void setLocationId(String value){ myLocationId = value; }
	public String getLocationId() { return task != null ? task.getRequest().locationId : myLocationId; }
	public void setRequestId(String value) { myRequestId = value; }
	public String getRequestId() { return task != null ? task.getRequest().requestId : myRequestId; }
}

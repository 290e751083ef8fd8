package yo.host.core;

import rs.lib.task.CompositeTask;
import rs.lib.util.StringUtils;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.stage.YoStage;
import yo.lib.stage.YoStageLandscapeSelectTask;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Switches a stage to a location: the stage's location takes the id, then the location's
 * landscape (or the one given by setLandscape) is loaded unless the stage already shows it. Fails
 * when the location's info is missing. Runs on the stage's thread.
 */
public class LocationSelectTask extends CompositeTask {
	private YoStage myStage;
	private String myLocationId;
	private String myLandscape;

	public LocationSelectTask(YoStage stage, String locationId) {
		myStage = stage;
		myLocationId = locationId;
		setLabel("Selecting location...");
	}

	/**
	 * Replaces the location's own landscape; call before start.
	 */
	public void setLandscape(String landscape) {
		myLandscape = landscape;
	}

	public String getLocationId() {
		return myLocationId;
	}

	@Override
	protected void doInit() {
		Location location = myStage.getModel().getLocation();
		location.setLocationId(myLocationId);
		// setLocationId skips an id whose info is missing or incomplete: the selection fails then
		if (!StringUtils.equal(location.getLocationId(), myLocationId)) {
			errorFinish(new Exception("Location info missing, id=" + myLocationId));
			return;
		}
		location.apply();

		String landscape = myLandscape;
		if (landscape == null) {
			landscape = Host.getInstance().getAppSettings().getLocationLandscape(myLocationId);
		}
		if (landscape == null) return;
		Landscape current = myStage.getLandscape();
		if (current != null && StringUtils.equal(LandscapeInfo.normalizeUrl(current.info.getLandscapeString()), LandscapeInfo.normalizeUrl(landscape))) {
			return;
		}
		add(new YoStageLandscapeSelectTask(myStage, landscape));
	}
}

package yo.lib.model.location;

/**
 * What to ask the location server for: an id ("auto" lets the server detect the location), or
 * coordinates when the id is null.
 */
public class ServerLocationInfoRequest {
	private String myId;
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private boolean myIsForceUpdate = false;

	public ServerLocationInfoRequest(String id) {
		myId = id;
	}

	public ServerLocationInfoRequest(double latitude, double longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public String getId() {
		return myId;
	}

	public boolean haveCoordinates() {
		return !Double.isNaN(myLatitude) && !Double.isNaN(myLongitude);
	}

	public double getLatitude() {
		return myLatitude;
	}

	public double getLongitude() {
		return myLongitude;
	}

	public void setForceUpdate(boolean value) {
		myIsForceUpdate = value;
	}

	public boolean isForceUpdate() {
		return myIsForceUpdate;
	}
}

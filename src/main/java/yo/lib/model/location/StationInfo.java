/*
 * Describes one weather station that is read from and written to JSON, and tracks whether it is a
 * personal weather station (PWS) through the "pws:" id prefix. Instances come only from fromJson,
 * and every state accessor is synchronized.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.event.EventTarget;
import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtils;

public class StationInfo extends EventTarget {
    public static final String PWS_PREFIX = "pws:";
    public static final String TYPE_PWS = "pws";
    private EarthPosition myEarthPosition;
    private String myId;
    private String myName;
    /**
     * The id with the "pws:" prefix removed; it equals myId when there is no prefix.
     */
    private String myCleanId = null;
    private boolean myIsPws = false;

    private StationInfo() {
    }

    public static StationInfo fromJson(JSONObject json) {
        StationInfo stationInfo = new StationInfo();
        boolean ok = stationInfo.readJson(json);
        // readJson returns false only for null JSON, so this method returns null only then.
        if (!ok) return null;
        return stationInfo;
    }

    public synchronized String getName() {
        return myName;
    }
    public synchronized void setName(String name) {
		this.myName = name;
	}
    
    /**
     * Does nothing when the id is unchanged. For example, "pws:ABC" gives cleanId "ABC" and isPws
     * true. Id "ABC" with type "pws" gives cleanId "ABC", id "pws:ABC" and isPws true.
     */
    private synchronized void setId(String id, String type) {
        if (!StringUtils.equal(myId, id)) {
            myId = id;
            int prefixIndex = myId.indexOf(PWS_PREFIX);
            myCleanId = myId;
            if (prefixIndex != -1) {
                myCleanId = myId.substring(PWS_PREFIX.length());
                myIsPws = true;
            }

            if (StringUtils.equal(type, TYPE_PWS)) {
                myIsPws = true;
                myId = PWS_PREFIX + myId;
            }

        }

    }

    public synchronized String getId() {
        return myId;
    }

    public synchronized String getCleanId() {
        return myCleanId;
    }

    public synchronized EarthPosition getEarthPosition() {
        return myEarthPosition;
    }

    public synchronized boolean readJson(JSONObject json) {

        boolean result = true;

        if (json == null) {
            return false;
        }
        String id = JsonUtil.getString(json, "id");
        String type = JsonUtil.getString(json, "type");
        setId(id, type);

        myName = JsonUtil.getString(json, "name");

        float lat = JsonUtil.getFloat(json, "latitude");
        float lon = JsonUtil.getFloat(json, "longitude");

        // A position is built only when neither value is NaN; otherwise any earlier position is
        // kept.
        if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
            myEarthPosition = new EarthPosition(lat, lon);
        }

        return result;
    }


    public synchronized void writeJson(JSONObject json) {
        // The written id keeps the "pws:" prefix and no type is written, so reading this JSON back
        // marks the station as PWS through the prefix.
        JsonUtil.putString(json, "id", myId);
        JsonUtil.putString(json, "name", myName);
        if (myEarthPosition != null) {
            JsonUtil.putString(json, "latitude", Double.toString(myEarthPosition.getLatitude()));
            JsonUtil.putString(json, "longitude", Double.toString(myEarthPosition.getLongitude()));
        }

    }
    
    public synchronized boolean isPws() {
        return myIsPws;
    }
    
    @Override
    public String toString() {
        return "id=" + myId + ", name=" + myName;
    }

}

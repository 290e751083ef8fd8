/*
 * Plain record of one widget's settings: its id, provider id, location id, background alpha and
 * whether controls are shown. It converts to and from the JSON objects that WidgetRegistry stores.
 */
package yo.widget;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class WidgetState {

    /**
     * Both ids stay -1 until set; WidgetHost treats a provider id of -1 as invalid.
     */
    public int id = -1;
    public int providerId = -1;
    public String locationId;
    public float backgroundAlpha;
    /**
     * Starts true for states built in code; fromJson and the configuration flow overwrite it.
     */
    private boolean showControls = true;

    public WidgetState(int id, int providerId, String locationId) {
        this.id = id;
        this.providerId = providerId;
        this.locationId = locationId;
    }

    public static WidgetState fromJson(JSONObject jsonObject) {
        int widgetId = JsonUtil.getInt(jsonObject, "id");
        int providerId = JsonUtil.getInt(jsonObject, "providerId");
        String locationId = JsonUtil.getString(jsonObject, "locationId");
        // When the key is missing, provider 3, the forecast controller in WidgetHost, defaults to
        // hidden controls; all other providers default to shown.
        boolean defaultShowControls = providerId == 3 ? false : true;
        boolean showControls = JsonUtil.getBoolean(jsonObject, "showControls", defaultShowControls);
        WidgetState result = new WidgetState(widgetId, providerId, locationId);
        if (jsonObject != null) {
            result.setShowControls(showControls);
            result.backgroundAlpha = 0.4f;
            // Same fallback as the registry: backgroundAlpha if present; else showBackground, true
            // as 0.4 and false as 0; else 0.4.
            if (jsonObject.has("backgroundAlpha")) {
                result.backgroundAlpha = JsonUtil.getFloat(jsonObject, "backgroundAlpha", 0.4f);
            } else if (jsonObject.has("showBackground")) {
                boolean showBackground = JsonUtil.getBoolean(jsonObject, "showBackground", false);
                result.backgroundAlpha = showBackground ? 0.4f : 0;
            }

        }
            return result;
    }

    public void toJson (JSONObject m) {
        JsonUtil.putString(m, "id", "" + id);
        JsonUtil.putInt(m, "providerId", providerId);
        JsonUtil.putString(m, "locationId", locationId);
        JsonUtil.putDouble(m, "backgroundAlpha", (double) backgroundAlpha);
        JsonUtil.putBoolean(m, "showControls", showControls);
    }

    @Override
    public String toString () {
        // Leaves out the alpha and the controls flag.
        String locationString = "locationId=" + locationId;
        return "id=" + id + ", providerId=" + providerId + ", " + locationString;
    }

    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
    }

    public boolean getShowControls() {
        return showControls;
    }
}

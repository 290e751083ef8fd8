/*
 * Holds the saved state of every installed widget in a list, kept in step with an id map for
 * lookups. It also keeps a shared background alpha and a flag that records whether any widget was
 * ever added. fromJson and toJson move the registry to and from a JSON object holding these two
 * values and a "widget" array of WidgetState objects.
 */
package yo.widget;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Stores information about each installed widget
 */
public class WidgetRegistry {
    /**
     * Keeps the order used by toJson; widgetsById holds the same states for lookup by id.
     */
    private ArrayList<WidgetState> widgets = new ArrayList<WidgetState>();
    private SparseArray<WidgetState> widgetsById = new SparseArray<WidgetState>();
    private boolean wasCreated;
    private float backgroundAlpha = 0.4f;


    public void fromJson (JSONObject obj) throws JSONException {
        if (obj == null) return;
        // A missing wasCreated reads as false.
        wasCreated = JsonUtil.getBoolean(obj, "wasCreated", false);
        backgroundAlpha = 0.4f;
        // An explicit backgroundAlpha wins. Otherwise the older showBackground boolean maps to 0.4
        // when true and 0 when false, and with neither key the alpha stays 0.4.
        if (obj.has("backgroundAlpha")) {
            backgroundAlpha = JsonUtil.getFloat(obj, "backgroundAlpha", 0.4f);
        } else if (obj.has("showBackground")) {
            boolean showBackground = JsonUtil.getBoolean(obj, "showBackground", false);
            backgroundAlpha = showBackground ? 0.4f : 0;
        }
        JSONArray ja = JsonUtil.getJsonArray(obj, "widget");
        // Without a widget array no states are loaded, but the flag and alpha read above are kept.
        if (ja == null) return;
        for(int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            WidgetState widgetState = WidgetState.fromJson(jo);
            // Each parsed state is added to both the id map and the list.
            widgetsById.put(widgetState.id, widgetState);
            widgets.add(widgetState);
        }

    }

    public void toJson (JSONObject m) throws JSONException {
        JsonUtil.putBoolean(m, "wasCreated", wasCreated);
        JsonUtil.putDouble(m, "backgroundAlpha", (double) backgroundAlpha);
        JSONArray ja = new JSONArray();
        m.put("widget", ja);
        int n = widgets.size();
        for (int i = 0; i < n; i++) {
            WidgetState state = widgets.get(i);
            JSONObject jo = new JSONObject();
            state.toJson(jo);
            ja.put(jo);
        }

    }

    @Nullable
    public WidgetState getWidget (int id) {
        return widgetsById.get(id);
    }

    public void addWidget (WidgetState widget) {
        widgets.add(widget);
        widgetsById.put(widget.id, widget);
        // Set on every add and not cleared by removeWidget.
        wasCreated = true;
    }

    public void removeWidget(int id) {
        // Looks up the state in the id map, then removes it from both collections.
        WidgetState state = widgetsById.get(id);
        widgets.remove(state);
        widgetsById.remove(id);
    }

    public ArrayList<WidgetState> getWidgets () {
        return widgets;
    }

    public boolean getWasCreated () {
        return wasCreated;
    }

    public void setBackgroundAlpha (float a) {
        if (backgroundAlpha != a) backgroundAlpha = a;
    }

    public float getBackgroundAlpha() {
        return backgroundAlpha;
    }

}

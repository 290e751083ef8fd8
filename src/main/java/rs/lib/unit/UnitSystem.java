package rs.lib.unit;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A named choice of unit per value id (see {@link ParamNames}). Presets are fixed; the "custom"
 * system is read from the user's settings.
 */
public class UnitSystem {

    public static final String TYPE_PRESET = "preset";
    public static final String TYPE_CUSTOM = "custom";

    /** Allowed values per id; the first one is used when the settings hold none or an unknown one. */
    private static final HashMap<String, String[]> ourAllowed = new HashMap<String, String[]>();

    static {
        ourAllowed.put(ParamNames.TEMPERATURE, new String[] {"c", "f"});
        ourAllowed.put(ParamNames.WIND_SPEED, new String[] {"mps", "kph", "mph", "knot"});
        ourAllowed.put(ParamNames.PRESSURE, new String[] {"hpa", "mmhg", "inhg"});
        ourAllowed.put(ParamNames.PRESSURE_LEVEL, new String[] {"sea", "station"});
        ourAllowed.put(ParamNames.DISTANCE, new String[] {"km", "mile"});
        ourAllowed.put(ParamNames.RAIN, new String[] {"mm", "in"});
    }

    private final String myId;
    private final String myName;
    private final String myType;
    private final LinkedHashMap<String, String> myUnits = new LinkedHashMap<String, String>();

    /**
     * @param units one value per id of {@link ParamNames#IDS}, in that order
     */
    UnitSystem(String id, String name, String type, String... units) {
        myId = id;
        myName = name;
        myType = type;
        for (int i = 0; i < ParamNames.IDS.length; i++) {
            myUnits.put(ParamNames.IDS[i], units[i]);
        }
    }

    public String getId() {
        return myId;
    }

    public String getName() {
        return myName;
    }

    /** "custom" for the user's own system, "preset" otherwise. */
    public String getType() {
        return myType;
    }

    public String get(String param) {
        return myUnits.get(param);
    }

    public String getUnit(String param) {
        return myUnits.get(param);
    }

    /** Whether values formatted without their unit already carry a degree sign; they never do. */
    public boolean hasDegreeSign() {
        return false;
    }

    /** Reads the unit of every id that the node names; apply() then repairs missing or unknown ones. */
    public void readJson(JSONObject json) {
        for (String id : ParamNames.IDS) {
            String unit = JsonUtil.getString(json, id);
            if (unit != null) {
                myUnits.put(id, unit);
            }
        }
    }

    public void writeJson(JSONObject json) {
        for (String id : ParamNames.IDS) {
            JsonUtil.putString(json, id, myUnits.get(id));
        }
    }

    /** Replaces any value that is not allowed for its id with the id's first allowed value. */
    public void apply() {
        for (String id : ParamNames.IDS) {
            String[] allowed = ourAllowed.get(id);
            String unit = myUnits.get(id);
            boolean ok = false;
            for (String a : allowed) {
                if (a.equals(unit)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                myUnits.put(id, allowed[0]);
            }
        }
    }
}

package rs.lib.unit;

import java.util.LinkedHashMap;
import java.util.Locale;

import rs.lib.locale.LocaleManager;

/**
 * Formats model values in the selected unit system. Model values are in the units of the "cwf"
 * system (°C, m/s, hPa, km, mm).
 */
public class NumberFormatter {

    private static final NumberFormatter ourInstance = new NumberFormatter();

    private final LinkedHashMap<String, UnitSystem> mySystems = new LinkedHashMap<String, UnitSystem>();
    private final UnitSystem myBase;
    private volatile UnitSystem mySelected;

    public static NumberFormatter getInstance() {
        return ourInstance;
    }

    private NumberFormatter() {
        // Order of units: temperature, wind_speed, pressure, pressureLevel, distance, rain.
        add(new UnitSystem("metric", "Metric", UnitSystem.TYPE_PRESET, "c", "kph", "hpa", "sea", "km", "mm"));
        add(new UnitSystem("us", "US", UnitSystem.TYPE_PRESET, "f", "mph", "inhg", "sea", "mile", "in"));
        add(new UnitSystem("uk", "UK", UnitSystem.TYPE_PRESET, "c", "mph", "hpa", "sea", "mile", "mm"));
        add(new UnitSystem("russia", "Russia", UnitSystem.TYPE_PRESET, "c", "mps", "mmhg", "station", "km", "mm"));
        add(new UnitSystem("custom", "Custom", UnitSystem.TYPE_CUSTOM, "c", "kph", "hpa", "sea", "km", "mm"));
        myBase = new UnitSystem("cwf", "cwf", UnitSystem.TYPE_PRESET, "c", "mps", "hpa", "sea", "km", "mm");
        add(myBase);
        mySelected = mySystems.get("metric");
    }

    private void add(UnitSystem system) {
        mySystems.put(system.getId(), system);
    }

    /** The system for the id, or null if there is none. */
    public UnitSystem getUnitSystem(String id) {
        return mySystems.get(id);
    }

    public UnitSystem getUnitSystem() {
        return mySelected;
    }

    public UnitSystem getCurrentUnitSystem() {
        return mySelected;
    }

    public UnitSystem getSelected() {
        return mySelected;
    }

    public UnitSystem getValues() {
        return mySelected;
    }

    /** The system that fits the default locale: "us", "uk", "russia" or "metric". */
    public String getDefaultId() {
        if (LocaleManager.isEnglishUs()) return "us";
        if (LocaleManager.isBritishEnglish()) return "uk";
        if (LocaleManager.isRussianOrUkrainian()) return "russia";
        return "metric";
    }

    public void select(String id) {
        UnitSystem system = mySystems.get(id);
        if (system == null) {
            throw new IllegalArgumentException("Unknown unit system, id=" + id);
        }
        mySelected = system;
    }

    /**
     * The model value of the param converted to the selected system's unit and rounded, e.g. 10 m/s
     * as "36" for km/h, or "36 km/h" with the unit.
     */
    public String formatValue(String param, float value, boolean withUnit) {
        String unit = mySelected.getUnit(param);
        float v = UnitConverter.getInstance().convert(myBase.getUnit(param), unit, value);
        int decimals = getDecimals(unit);
        String s;
        if (decimals == 0) {
            s = Integer.toString(Math.round(v));
        } else {
            s = String.format(Locale.getDefault(), "%." + decimals + "f", v);
        }
        if (withUnit) {
            s += (ParamNames.TEMPERATURE.equals(param) ? "" : " ") + UnitSymbols.get(unit);
        }
        return s;
    }

    public String format(String param, float value, boolean withUnit) {
        return formatValue(param, value, withUnit);
    }

    private static int getDecimals(String unit) {
        if ("inhg".equals(unit) || "in".equals(unit)) return 2;
        if ("km".equals(unit) || "mile".equals(unit) || "mm".equals(unit)) return 1;
        return 0;
    }
}

package rs.lib.unit;

import java.util.HashMap;

/**
 * Converts values between units of one kind. Unit ids: temperature "c", "f"; speed "mps", "kph",
 * "mph", "knot"; pressure "hpa", "mmhg", "inhg"; distance "km", "mile"; rain "mm", "in".
 */
public class UnitConverter {

    private static final UnitConverter ourInstance = new UnitConverter();

    /** Unit id to {kind, factor}: value in the unit = value in the kind's base unit * factor. */
    private final HashMap<String, Object[]> myUnits = new HashMap<String, Object[]>();

    public static UnitConverter getInstance() {
        return ourInstance;
    }

    private UnitConverter() {
        // Temperature is converted by formula; the factor is unused.
        add("c", "temperature", 1);
        add("f", "temperature", 1);
        add("mps", "speed", 1);
        add("kph", "speed", 3.6);
        add("mph", "speed", 3600 / 1609.344);
        add("knot", "speed", 3600 / 1852.0);
        add("hpa", "pressure", 1);
        add("mmhg", "pressure", 760 / 1013.25);
        add("inhg", "pressure", 1 / 33.8638866667);
        add("km", "distance", 1);
        add("mile", "distance", 1 / 1.609344);
        add("mm", "rain", 1);
        add("in", "rain", 1 / 25.4);
    }

    private void add(String unit, String kind, double factor) {
        myUnits.put(unit, new Object[] {kind, factor});
    }

    /**
     * The value in unit from, expressed in unit to.
     *
     * @throws IllegalArgumentException for an unknown unit or units of different kinds
     */
    public float convert(String from, String to, float value) {
        if (from.equals(to)) {
            return value;
        }
        Object[] a = myUnits.get(from);
        Object[] b = myUnits.get(to);
        if (a == null || b == null || !a[0].equals(b[0])) {
            throw new IllegalArgumentException("Can't convert from " + from + " to " + to);
        }
        if ("temperature".equals(a[0])) {
            return "c".equals(from) ? value * 9 / 5 + 32 : (value - 32) * 5 / 9;
        }
        return (float) (value / (Double) a[1] * (Double) b[1]);
    }
}

/*
 * Maps unit ids to the text shown after formatted values. get() falls back to the id itself, so a
 * unit missing from the table still shows, though unformatted.
 */
package rs.lib.unit;

import java.util.HashMap;

/**
 * Display symbols of unit ids ("kph" is "km/h"). An unknown id is its own symbol.
 */
public class UnitSymbols {

    /**
     * Filled once in the static block and only read after that.
     */
    private static final HashMap<String, String> ourSymbols = new HashMap<String, String>();

    static {
        ourSymbols.put("c", "°C");
        ourSymbols.put("f", "°F");
        ourSymbols.put("mps", "m/s");
        ourSymbols.put("kph", "km/h");
        ourSymbols.put("mph", "mph");
        ourSymbols.put("knot", "kn");
        ourSymbols.put("hpa", "hPa");
        ourSymbols.put("mmhg", "mmHg");
        ourSymbols.put("inhg", "inHg");
        ourSymbols.put("km", "km");
        ourSymbols.put("mile", "mi");
        ourSymbols.put("mm", "mm");
        ourSymbols.put("in", "in");
    }

    public static String get(String unit) {
        // Both an unknown id and a null unit give null from the map, so either comes back
        // unchanged.
        String symbol = ourSymbols.get(unit);
        return symbol != null ? symbol : unit;
    }
}

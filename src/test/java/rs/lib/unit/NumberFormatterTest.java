/*
 * Checks the unit singletons. UnitConverter is checked for conversions within one kind of unit and
 * for refusing conversions across kinds. NumberFormatter is checked for formatting model values in
 * whichever unit system is selected, and the custom system for reading and writing its units as
 * JSON. NumberFormatter is a singleton whose selection outlives each test, so the after-hook
 * selects metric again.
 */
package rs.lib.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class NumberFormatterTest {

    @After
    public void selectMetric() {
        NumberFormatter.getInstance().select("metric");
    }

    @Test
    public void convertsWithinEachKindOfUnit() {
        UnitConverter c = UnitConverter.getInstance();
        assertEquals(32f, c.convert("c", "f", 0), 0.001f);
        // (100 − 32) × 5/9 gives 37.778.
        assertEquals(37.778f, c.convert("f", "c", 100), 0.001f);
        assertEquals(36f, c.convert("mps", "kph", 10), 0.001f);
        assertEquals(22.369f, c.convert("mps", "mph", 10), 0.001f);
        assertEquals(19.438f, c.convert("mps", "knot", 10), 0.001f);
        // 1013.25 hPa, the standard atmosphere, is 760 mmHg.
        assertEquals(760f, c.convert("hpa", "mmhg", 1013.25f), 0.01f);
        assertEquals(29.921f, c.convert("mmhg", "inhg", 760), 0.001f);
        assertEquals(1.609f, c.convert("mile", "km", 1), 0.001f);
        assertEquals(1f, c.convert("mm", "in", 25.4f), 0.001f);
        // Celsius and miles per hour are of different kinds, so convert throws
        // IllegalArgumentException instead of returning a number.
        try {
            c.convert("c", "mph", 1);
            fail("units of different kinds must not convert");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void formatsModelValuesInTheSelectedSystem() {
        NumberFormatter nf = NumberFormatter.getInstance();
        assertNull(nf.getUnitSystem("nonexistent"));

        nf.select("us");
        // In the US system 20 °C becomes 68 °F, and 10 m/s (22.369 mph) rounds to 22. Passing true
        // as the last argument appends the unit.
        assertEquals("68", nf.formatValue("temperature", 20, false));
        assertEquals("22 mph", nf.format("wind_speed", 10, true));
        assertEquals("f", nf.getCurrentUnitSystem().getUnit("temperature"));

        nf.select("metric");
        // Metric wind speed is in kph, so 10 m/s shows as 36. Below, -0.4 rounds to a plain 0 with
        // no minus sign, and -2.6 rounds to -3 with the degree suffix.
        assertEquals("36", nf.formatValue("wind_speed", 10, false));
        assertEquals("0", nf.formatValue("temperature", -0.4f, false));
        assertEquals("-3°C", nf.formatValue("temperature", -2.6f, true));
    }

    @Test
    public void customSystemReadsUnitsAndRepairsUnknownOnes() throws Exception {
        UnitSystem custom = NumberFormatter.getInstance().getUnitSystem("custom");
        // furlongs is not a known unit, so after apply the wind speed falls back to mps. writeJson
        // then writes the repaired value, not the one that was read.
        custom.readJson(new JSONObject("{\"temperature\":\"f\",\"wind_speed\":\"furlongs\"}"));
        custom.apply();
        assertEquals("f", custom.getUnit("temperature"));
        assertEquals("mps", custom.getUnit("wind_speed"));

        JSONObject out = new JSONObject();
        custom.writeJson(out);
        assertEquals("f", out.getString("temperature"));
        assertEquals("mps", out.getString("wind_speed"));
    }
}

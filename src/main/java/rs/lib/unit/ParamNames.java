package rs.lib.unit;

/**
 * Ids of the values a unit system sets. All but pressureLevel name a unit; pressureLevel says which
 * pressure is shown ("sea" level or "station" level).
 */
public class ParamNames {

    public static final String TEMPERATURE = "temperature";
    public static final String WIND_SPEED = "wind_speed";
    public static final String PRESSURE = "pressure";
    public static final String PRESSURE_LEVEL = "pressureLevel";
    public static final String DISTANCE = "distance";
    public static final String RAIN = "rain";

    public static final String[] IDS = new String[] {TEMPERATURE, WIND_SPEED, PRESSURE, PRESSURE_LEVEL, DISTANCE, RAIN};
}

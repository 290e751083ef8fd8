package rs.lib.display;

import java.util.HashMap;

import rs.lib.event.ChangeNotifier;
import rs.lib.font.FontManager;

/**
 * The stage's colour scheme (keys as set by the host, e.g. "color", "alpha", "minorColor",
 * "backgroundColor", "darkBackgroundColor", "backgroundAlpha", "denseBackgroundAlpha",
 * "highlightColor", "focusColor") plus its density and fonts.
 */
public class StageThemeInfo {
    /**
     * Pixels per dp.
     */
    public float density = 1;
    /**
     * UI scale, kept equal to the stage's UiManager scale (design pixels are xhdpi pixels).
     */
    public float scale = 1;
    public FontManager fonts;
    public FontStyles fontStyles = new FontStyles();
    /**
     * Dispatched by apply() after the colours were changed.
     */
    public ChangeNotifier onChange = new ChangeNotifier();
    public ChangeNotifier schemeChange = onChange;

    private HashMap<String, Object> myColors = new HashMap<>();
    private boolean myIsChanged = false;

    public StageThemeInfo() {
    }

    public void setDensity(float value) {
        density = value;
        fonts = new FontManager(value);
    }

    /**
     * Takes a copy of the given scheme; the change is announced by apply().
     */
    public void setColors(HashMap<String, Object> colors) {
        myColors = new HashMap<>(colors);
        myIsChanged = true;
    }

    public void apply() {
        if (!myIsChanged) {
            return;
        }
        myIsChanged = false;
        onChange.dispatch(null);
    }

    /**
     * 0xRRGGBB; white when the key is not set.
     */
    public int getColor(String key) {
        Object value = myColors.get(key);
        if (value == null) {
            return 0xffffff;
        }
        return ((Number) value).intValue();
    }

    public int getInt(String key) {
        return getColor(key);
    }

    /**
     * 1 when the key is not set.
     */
    public float getAlpha(String key) {
        Object value = myColors.get(key);
        if (value == null) {
            return 1;
        }
        return ((Number) value).floatValue();
    }

    public float getFloat(String key) {
        return getAlpha(key);
    }

    /**
     * The standard font styles of the stage's theme.
     */
    public class FontStyles {
        public rs.lib.text.FontStyle getSmall() {
            return fonts.getFont();
        }
    }
}

package rs.lib.controls;

import java.util.HashMap;

import rs.lib.text.FontStyle;

/**
 * The skin registry of a UI: a Skinner per control class and style name. A control's init() uses
 * the skinner of its class and name, else the one of its class without a name, else goes on with
 * the superclass (up to Control).
 */
public class Theme {
    public FontStyle smallFontStyle;
    public FontStyle mediumFontStyle;
    public FontStyle largeFontStyle;
    public FontStyle timeFontStyle;
    public FontStyle temperatureFontStyle;

    private HashMap<String, Skinner> mySkinners = new HashMap<>();

    public Theme() {
        doInit();
    }

    protected void doInit() {
    }

    public void addSkin(Skinner skinner, Class<? extends Control> c) {
        addSkin(skinner, c, null);
    }

    public void addSkin(Skinner skinner, Class<? extends Control> c, String style) {
        mySkinners.put(key(c, style), skinner);
    }

    public Skinner findSkinner(Class<?> c, String style) {
        while (c != null && Control.class.isAssignableFrom(c)) {
            Skinner skinner = null;
            if (style != null) {
                skinner = mySkinners.get(key(c, style));
            }
            if (skinner == null) {
                skinner = mySkinners.get(key(c, null));
            }
            if (skinner != null) {
                return skinner;
            }
            c = c.getSuperclass();
        }
        return null;
    }

    private static String key(Class<?> c, String style) {
        return style == null ? c.getName() : c.getName() + "#" + style;
    }

    public FontStyle getFontStyle() {
        return mediumFontStyle;
    }

    public FontStyle getSmallFontStyle() {
        return smallFontStyle;
    }

    public FontStyle getMediumFontStyle() {
        return mediumFontStyle;
    }

    public FontStyle getTemperatureFontStyle() {
        return temperatureFontStyle;
    }

    public void dispose() {
        mySkinners.clear();
    }

    /**
     * Skins a control of the class it is registered for.
     */
    public static abstract class Skinner {
        public abstract void apply(Control target);
    }
}

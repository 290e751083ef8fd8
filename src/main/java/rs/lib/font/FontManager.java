package rs.lib.font;

import rs.lib.text.FontStyle;

/**
 * Hands out the font style used when a caller names none.
 */
public class FontManager {
    private FontStyle myDefaultFont;

    public FontManager(float scale) {
        myDefaultFont = new FontStyle("sans-serif", Math.round(16 * scale));
    }

    public FontStyle getFont() {
        return myDefaultFont;
    }

    public FontStyle getDefaultFont() {
        return myDefaultFont;
    }
}

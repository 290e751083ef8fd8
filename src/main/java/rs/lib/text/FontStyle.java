package rs.lib.text;

import android.graphics.Typeface;

/**
 * A font family and a pixel size. The typeface is resolved once, on first use.
 */
public class FontStyle {
    public String family;
    public float size;
    private Typeface myTypeface;

    public FontStyle(String family, float size) {
        this.family = family;
        this.size = size;
    }

    public Typeface getTypeface() {
        if (myTypeface == null) {
            myTypeface = Typeface.create(family, Typeface.NORMAL);
        }
        return myTypeface;
    }

    @Override
    public String toString() {
        return family + " " + size + "px";
    }
}

package rs.lib.text;

/**
 * The text look of a control: its font style.
 */
public class TextStyle {
    private FontStyle myFontStyle;

    public TextStyle(FontStyle fontStyle) {
        myFontStyle = fontStyle;
    }

    public FontStyle getFontStyle() {
        return myFontStyle;
    }

    public void setFontStyle(FontStyle value) {
        myFontStyle = value;
    }
}

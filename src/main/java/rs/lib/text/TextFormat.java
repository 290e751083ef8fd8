package rs.lib.text;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;

/**
 * Text and colour for a label, with a font style. Each change is reported through onChange, so the
 * label that shows this format redraws.
 */
public class TextFormat {
    public FontStyle fontStyle;
    public ChangeNotifier onChange = new ChangeNotifier();
    private String myText;
    private int myColor = 0xffffff;

    public TextFormat(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getText() {
        return myText;
    }

    public void setText(String value) {
        if (value == null ? myText == null : value.equals(myText)) return;
        myText = value;
        onChange.dispatch(new Event("change"));
    }

    public int getColor() {
        return myColor;
    }

    public void setColor(int value) {
        if (myColor == value) return;
        myColor = value;
        onChange.dispatch(new Event("change"));
    }
}

package rs.lib.text;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * A text field that shows the text and colour of a TextFormat and follows its changes.
 */
public class Label extends TextField {
    private final TextFormat myFormat;

    private EventListener onFormatChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            apply();
        }
    };

    /**
     * A null text keeps the format's text.
     */
    public Label(String text, TextFormat format) {
        super(format.fontStyle);
        myFormat = format;
        if (text != null) {
            format.setText(text);
        }
        format.onChange.add(onFormatChange);
        apply();
    }

    public TextFormat getTextFormat() {
        return myFormat;
    }

    @Override
    public void setText(String value) {
        myFormat.setText(value);
    }

    /**
     * Takes the format's current font, text and colour.
     */
    public void apply() {
        setFontStyle(myFormat.fontStyle);
        super.setText(myFormat.getText());
        super.setColor(myFormat.getColor());
    }

    @Override
    protected void doDispose() {
        myFormat.onChange.remove(onFormatChange);
        super.doDispose();
    }
}

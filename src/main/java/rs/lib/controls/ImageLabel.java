/*
 * Puts the given image and text field side by side in a HorizontalLayout; setGap changes the
 * spacing that layout leaves between them and asks for a new layout.
 */
package rs.lib.controls;

import rs.lib.display.Image;
import rs.lib.display.LayoutContainer;
import rs.lib.display.layout.HorizontalLayout;
import rs.lib.text.TextField;

/**
 * An image beside a text, in a horizontal layout.
 */
public class ImageLabel extends LayoutContainer {
    private TextField myTextField;

    public ImageLabel(Image image, TextField textField) {
        super(new HorizontalLayout());
        myTextField = textField;
        addChild(image);
        addChild(textField);
    }

    public TextField getTextField() {
        return myTextField;
    }

    public void setGap(float value) {
        myLayout.setGap(value);
        invalidate();
    }
}

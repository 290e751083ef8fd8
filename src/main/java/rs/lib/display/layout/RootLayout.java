package rs.lib.display.layout;

import java.util.ArrayList;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;

/**
 * Puts every child at the padding corner; with a size of its own the target stretches its child
 * controls to the inner size, else it takes the size of its largest child.
 */
public class RootLayout extends Layout {

    @Override
    public float[] apply(Control target, float width, float height) {
        ArrayList<DisplayObject> items = collectItems(target);
        float w = 0;
        float h = 0;
        for (DisplayObject dob : items) {
            if (!Float.isNaN(width)) {
                stretchWidth(dob, width - myPaddingLeft - myPaddingRight);
            }
            if (!Float.isNaN(height)) {
                stretchHeight(dob, height - myPaddingTop - myPaddingBottom);
            }
            dob.setX(myPaddingLeft);
            dob.setY(myPaddingTop);
            w = Math.max(w, dob.getWidth());
            h = Math.max(h, dob.getHeight());
        }
        return new float[]{
                Float.isNaN(width) ? w + myPaddingLeft + myPaddingRight : width,
                Float.isNaN(height) ? h + myPaddingTop + myPaddingBottom : height};
    }
}

/*
 * Stacks children in one column. The widest child sets the inner width unless the target has a
 * width of its own; each child is aligned or stretched across that width, and y advances by each
 * height plus the gap.
 */
package rs.lib.display.layout;

import java.util.ArrayList;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;

/**
 * Stacks the children top to bottom, gap apart, aligned across by setAlign.
 */
public class VerticalLayout extends Layout {
    private int myAlign = START;

    public void setAlign(int value) {
        myAlign = value;
    }

    @Override
    public float[] apply(Control target, float width, float height) {
        ArrayList<DisplayObject> items = collectItems(target);
        float contentWidth = 0;
        for (DisplayObject dob : items) {
            contentWidth = Math.max(contentWidth, dob.getWidth());
        }
        float innerWidth;
        if (!Float.isNaN(width)) {
            innerWidth = width - myPaddingLeft - myPaddingRight;
        } else {
            innerWidth = contentWidth;
            // The max width only caps a self-sized column; e.g. max 200 with paddings 10 caps
            // content 300 to 180.
            if (!Float.isNaN(myMaxWidth)) {
                innerWidth = Math.min(innerWidth, myMaxWidth - myPaddingLeft - myPaddingRight);
            }
        }
        float y = myPaddingTop;
        for (int i = 0; i < items.size(); i++) {
            DisplayObject dob = items.get(i);
            if (i != 0) {
                y += myGap;
            }
            if (myAlign == STRETCH) {
                stretchWidth(dob, innerWidth);
            }
            dob.setX((float) Math.floor(align(myAlign, myPaddingLeft, innerWidth, dob.getWidth())));
            dob.setY((float) Math.floor(y));
            y += dob.getHeight();
        }
        // The height is the final y plus the bottom padding; with no items it is the top plus the
        // bottom padding.
        return new float[]{innerWidth + myPaddingLeft + myPaddingRight, y + myPaddingBottom};
    }
}

package rs.lib.display.layout;

import java.util.ArrayList;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;

/**
 * Places the children left to right, gap apart, and starts a new row (gap below) where the next
 * child would pass the target's width (or the max width).
 */
public class FlowLayout extends Layout {

    @Override
    public float[] apply(Control target, float width, float height) {
        ArrayList<DisplayObject> items = collectItems(target);
        float limit = Float.isNaN(width) ? myMaxWidth : width;
        float right = limit - myPaddingRight;
        float x = myPaddingLeft;
        float y = myPaddingTop;
        float rowHeight = 0;
        float maxRight = myPaddingLeft;
        for (int i = 0; i < items.size(); i++) {
            DisplayObject dob = items.get(i);
            float w = dob.getWidth();
            if (x != myPaddingLeft && x + myGap + w > right) {
                x = myPaddingLeft;
                y += rowHeight + myGap;
                rowHeight = 0;
            } else if (x != myPaddingLeft) {
                x += myGap;
            }
            dob.setX((float) Math.floor(x));
            dob.setY((float) Math.floor(y));
            x += w;
            maxRight = Math.max(maxRight, x);
            rowHeight = Math.max(rowHeight, dob.getHeight());
        }
        float w = Float.isNaN(width) ? maxRight + myPaddingRight : width;
        return new float[]{w, y + rowHeight + myPaddingBottom};
    }
}

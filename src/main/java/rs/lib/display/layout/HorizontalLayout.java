/*
 * Lays out a target's children in one row. A first pass sums their widths plus gaps and takes the
 * tallest height; a second pass places each child from an aligned start x and aligns or stretches
 * it vertically. The order can be reversed for right-to-left locales, and the returned size
 * includes the paddings.
 */
package rs.lib.display.layout;

import java.util.ArrayList;
import java.util.Collections;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.locale.LocaleManager;

/**
 * Places the children left to right, gap apart. setAlign places the row within the target's
 * width, setVerticalAlign each child within the row's height.
 */
public class HorizontalLayout extends Layout {
    /**
     * Children in their order, whatever the locale.
     */
    public static final int ORIENTATION_FIXED = 1;
    /**
     * Children right to left in right-to-left locales.
     */
    public static final int ORIENTATION_LOCALE = 2;

    private int myAlign = START;
    private int myVerticalAlign = START;
    private int myOrientation = ORIENTATION_FIXED;

    public void setAlign(int value) {
        myAlign = value;
    }

    public void setVerticalAlign(int value) {
        myVerticalAlign = value;
    }

    public void setOrientation(int value) {
        myOrientation = value;
    }

    @Override
    public float[] apply(Control target, float width, float height) {
        ArrayList<DisplayObject> items = collectItems(target);
        // Only the collected list is reversed, so the target's children keep their own order.
        if (myOrientation == ORIENTATION_LOCALE && LocaleManager.rightToLeft) {
            Collections.reverse(items);
        }
        float contentWidth = 0;
        float contentHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            DisplayObject dob = items.get(i);
            if (i != 0) {
                contentWidth += myGap;
            }
            contentWidth += dob.getWidth();
            contentHeight = Math.max(contentHeight, dob.getHeight());
        }
        // With a fixed width the row is aligned within the inner space; e.g. width 100, paddings
        // 10 and content 50 with CENTER give x = 10 + (80 - 50) / 2 = 25.
        float innerWidth = Float.isNaN(width) ? contentWidth : width - myPaddingLeft - myPaddingRight;
        float innerHeight = Float.isNaN(height) ? contentHeight : height - myPaddingTop - myPaddingBottom;
        float x = align(myAlign, myPaddingLeft, innerWidth, contentWidth);
        for (int i = 0; i < items.size(); i++) {
            DisplayObject dob = items.get(i);
            if (i != 0) {
                x += myGap;
            }
            // The stretch happens before y is computed, so align sees the new height; a
            // non-control keeps its size, and since STRETCH matches no case in align it sits at
            // the top.
            if (myVerticalAlign == STRETCH) {
                stretchHeight(dob, innerHeight);
            }
            dob.setX((float) Math.floor(x));
            dob.setY((float) Math.floor(align(myVerticalAlign, myPaddingTop, innerHeight, dob.getHeight())));
            x += dob.getWidth();
        }
        return new float[]{innerWidth + myPaddingLeft + myPaddingRight, innerHeight + myPaddingTop + myPaddingBottom};
    }
}

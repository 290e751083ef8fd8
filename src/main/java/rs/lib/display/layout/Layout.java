package rs.lib.display.layout;

import java.util.ArrayList;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;

/**
 * Places the children of a control. Alignment values: 1 start (left/top), 2 centre, 3 end
 * (right/bottom), 5 stretch (the child gets the full inner width/height).
 */
public abstract class Layout {
    public static final int START = 1;
    public static final int CENTER = 2;
    public static final int END = 3;
    public static final int STRETCH = 5;

    protected float myPaddingLeft = 0;
    protected float myPaddingRight = 0;
    protected float myPaddingTop = 0;
    protected float myPaddingBottom = 0;
    protected float myGap = 0;
    protected float myMaxWidth = Float.NaN;

    public void setPadding(float value) {
        myPaddingLeft = value;
        myPaddingRight = value;
        myPaddingTop = value;
        myPaddingBottom = value;
    }

    public void setPaddingLeft(float value) {
        myPaddingLeft = value;
    }

    public void setPaddingRight(float value) {
        myPaddingRight = value;
    }

    public void setPaddingTop(float value) {
        myPaddingTop = value;
    }

    public void setPaddingBottom(float value) {
        myPaddingBottom = value;
    }

    public float getGap() {
        return myGap;
    }

    public void setGap(float value) {
        myGap = value;
    }

    /**
     * The widest the laid out content may get (NaN = no limit).
     */
    public void setMaxWidth(float value) {
        myMaxWidth = value;
    }

    /**
     * Places the children of the target. width/height are the target's own size, NaN where the
     * target sizes itself. Returns {width, height} of the result, paddings included.
     */
    public abstract float[] apply(Control target, float width, float height);

    /**
     * The visible children to place, except the skin; controls among them are validated, so
     * their sizes are current.
     */
    protected ArrayList<DisplayObject> collectItems(Control target) {
        ArrayList<DisplayObject> items = new ArrayList<>();
        for (int i = 0; i < target.children.size(); i++) {
            DisplayObject dob = target.children.get(i);
            if (dob == target.mySkin || !dob.isVisible()) {
                continue;
            }
            if (dob instanceof Control) {
                ((Control) dob).validate();
            }
            items.add(dob);
        }
        return items;
    }

    protected static float align(int align, float start, float space, float size) {
        if (align == CENTER) {
            return start + (space - size) / 2;
        }
        if (align == END) {
            return start + space - size;
        }
        return start;
    }

    /**
     * The child's width stretched to the given one (a control is sized, other objects keep
     * theirs).
     */
    protected static void stretchWidth(DisplayObject dob, float width) {
        if (dob instanceof Control) {
            dob.setWidth(width);
            ((Control) dob).validate();
        }
    }

    protected static void stretchHeight(DisplayObject dob, float height) {
        if (dob instanceof Control) {
            dob.setHeight(height);
            ((Control) dob).validate();
        }
    }
}

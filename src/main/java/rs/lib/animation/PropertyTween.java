package rs.lib.animation;

import rs.lib.display.DisplayObject;

/**
 * Moves one property of a display object ("x" or "y") from its value at
 * start() to the target set by setValues().
 */
public class PropertyTween extends Tween {
    private DisplayObject myTarget;
    private String myProperty;
    private float myFrom;
    private float myTo;

    private PropertyTween(DisplayObject target, String property) {
        myTarget = target;
        myProperty = property;
        if (!"x".equals(property) && !"y".equals(property)) {
            throw new IllegalArgumentException("Unknown property: " + property);
        }
        myTo = get();
    }

    public static PropertyTween create(DisplayObject target, String property) {
        return new PropertyTween(target, property);
    }

    /**
     * The value to move to.
     */
    public void setValues(float to) {
        myTo = to;
    }

    @Override
    protected void doStart() {
        myFrom = get();
    }

    @Override
    protected void doUpdate(float phase) {
        set(myFrom + (myTo - myFrom) * phase);
    }

    private float get() {
        if ("x".equals(myProperty)) {
            return myTarget.getX();
        }
        return myTarget.getY();
    }

    private void set(float value) {
        if ("x".equals(myProperty)) {
            myTarget.setX(value);
        } else {
            myTarget.setY(value);
        }
    }
}

package rs.lib.graphics;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.geom.Point;

public class DisplayUtil {

    /**
     * Adds the child to the parent or removes it, as needed to make its presence match. A child
     * never made (null) is simply absent.
     */
    public static void addOrRemoveChild(DisplayObjectContainer parent, DisplayObject child, boolean add) {
        if (add) {
            if (child.parent != parent) {
                parent.addChild(child);
            }
        } else if (child != null && child.parent == parent) {
            parent.removeChild(child);
        }
    }

    public static float getWidth(DisplayObject dob) {
        return dob.getWidth();
    }

    public static float getHeight(DisplayObject dob) {
        return dob.getHeight();
    }

    /**
     * Converts p in place from the object's coordinates to the stage's, and returns it.
     */
    public static Point localToGlobal(DisplayObject dob, Point p) {
        return dob.localToGlobal(p);
    }

    /**
     * Converts p from stage coordinates to the object's into out (which may be p), and returns
     * out.
     */
    public static Point globalToLocal(DisplayObject dob, Point p, Point out) {
        out.x = p.x;
        out.y = p.y;
        return dob.globalToLocal(out);
    }
}

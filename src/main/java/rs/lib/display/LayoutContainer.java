package rs.lib.display;

import rs.lib.controls.Control;
import rs.lib.display.layout.Layout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * A control whose children are placed by a Layout. Adding or removing a child invalidates it;
 * with auto layout on, so does a resize of a child control.
 */
public class LayoutContainer extends Control {
    private boolean myIsAutoLayout = false;

    public LayoutContainer(Layout layout) {
        myLayout = layout;
    }

    public void setAutoLayout(boolean value) {
        if (myIsAutoLayout == value) {
            return;
        }
        myIsAutoLayout = value;
        for (DisplayObject dob : children) {
            if (value) {
                dob.onResize.add(onChildResize);
            } else {
                dob.onResize.remove(onChildResize);
            }
        }
    }

    @Override
    public void addChildAt(DisplayObject child, int index) {
        super.addChildAt(child, index);
        if (myIsAutoLayout) {
            child.onResize.add(onChildResize);
        }
        invalidate();
    }

    @Override
    public void removeChild(DisplayObject child) {
        super.removeChild(child);
        if (myIsAutoLayout) {
            child.onResize.remove(onChildResize);
        }
        invalidate();
    }

    private EventListener onChildResize = new EventListener() {
        @Override
        public void onEvent(Event e) {
            invalidate();
        }
    };
}

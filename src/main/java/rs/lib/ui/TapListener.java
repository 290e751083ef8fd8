/*
 * Listens for motion on one display object at a time and passes only tap events to the callback.
 * attach() detaches first, so switching targets leaves no listener behind on the old one. detach()
 * does nothing when no target is attached.
 */
package rs.lib.ui;

import rs.lib.display.DisplayObject;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Calls back when a display object is tapped.
 */
public class TapListener {
    private DisplayObject myTarget;
    private Callback myCallback;

    public void attach(DisplayObject target, Callback callback) {
        detach();
        myTarget = target;
        myCallback = callback;
        target.onMotion.add(onMotion);
    }

    public void detach() {
        if (myTarget == null) {
            return;
        }
        myTarget.onMotion.remove(onMotion);
        myTarget = null;
        myCallback = null;
    }

    private EventListener onMotion = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // The cast expects onMotion to dispatch TouchEvent instances; any other event type
            // would throw here.
            TouchEvent e = (TouchEvent) event;
            if (e.isTap()) {
                myCallback.handle(e);
            }
        }
    };

    public interface Callback {
        void handle(TouchEvent e);
    }
}

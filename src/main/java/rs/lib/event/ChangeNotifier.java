package rs.lib.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners called synchronously, on the dispatching thread, in the order they were
 * added. Each dispatch walks a snapshot of the list, so a listener may add or remove listeners,
 * itself included, while it runs; such changes take effect from the next dispatch. Adding a
 * listener that is already present does nothing.
 */
public class ChangeNotifier
{
    private final CopyOnWriteArrayList<EventListener> myListeners = new CopyOnWriteArrayList<EventListener>();

    public void add(EventListener listener)
    {
        myListeners.addIfAbsent(listener);
    }

    public void remove(EventListener listener)
    {
        myListeners.remove(listener);
    }

    public void addListener(EventListener listener)
    {
        add(listener);
    }

    public void removeListener(EventListener listener)
    {
        remove(listener);
    }

    /**
     * The event may be null.
     */
    public void dispatch(Event e)
    {
        for (EventListener listener : myListeners)
        {
            listener.onEvent(e);
        }
    }

    public void dispatchEvent(Event e)
    {
        dispatch(e);
    }
}

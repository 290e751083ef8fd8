package rs.lib.event;

import java.util.concurrent.ConcurrentHashMap;

import rs.lib.thread.Lifetime;

/**
 * Keeps listeners per event type. dispatchEvent sets this object as the event's target and calls
 * the listeners of the event's type.
 */
public class EventTarget
{
    private final ConcurrentHashMap<String, ChangeNotifier> myNotifiers = new ConcurrentHashMap<String, ChangeNotifier>();

    public void addEventListener(String type, EventListener listener)
    {
        ChangeNotifier notifier = myNotifiers.get(type);
        if (notifier == null)
        {
            myNotifiers.putIfAbsent(type, new ChangeNotifier());
            notifier = myNotifiers.get(type);
        }
        notifier.add(listener);
    }

    public void removeEventListener(String type, EventListener listener)
    {
        ChangeNotifier notifier = myNotifiers.get(type);
        if (notifier != null)
        {
            notifier.remove(listener);
        }
    }

    /**
     * Calls the listeners synchronously on the current thread.
     */
    public void dispatchEvent(Event e)
    {
        e.setTarget(this);
        ChangeNotifier notifier = myNotifiers.get(e.getType());
        if (notifier != null)
        {
            notifier.dispatch(e);
        }
    }

    /**
     * Calls the listeners on the lifetime's thread: at once when already there, else posted. With
     * no lifetime, the listeners are called on the current thread.
     */
    public void dispatchEvent(final Event e, Lifetime lifetime)
    {
        if (lifetime == null)
        {
            dispatchEvent(e);
            return;
        }
        lifetime.invoke(new Runnable()
        {
            @Override
            public void run()
            {
                dispatchEvent(e);
            }
        });
    }
}

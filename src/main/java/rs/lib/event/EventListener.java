package rs.lib.event;

public interface EventListener
{
    /**
     * The event may be null, since notifiers are also dispatched with null.
     */
    void onEvent(Event e);
}

package rs.lib.event;

/**
 * An event has a type and, once dispatched through an EventTarget, the target that sent it.
 */
public class Event
{
    private String myType;
    private Object myTarget;

    public Event(String type)
    {
        myType = type;
    }

    public String getType()
    {
        return myType;
    }

    public Object getTarget()
    {
        return myTarget;
    }

    public void setTarget(Object value)
    {
        myTarget = value;
    }
}

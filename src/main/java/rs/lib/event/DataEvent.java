package rs.lib.event;

/**
 * An event that carries a payload, usually a delta of the object that changed.
 */
public class DataEvent<T> extends Event
{
    public T data;

    public DataEvent(String type, T data)
    {
        super(type);
        this.data = data;
    }
}

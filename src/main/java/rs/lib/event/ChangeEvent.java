/*
 * A DataEvent carrying any object as its payload, under a type string.
 */
package rs.lib.event;

public class ChangeEvent extends DataEvent<Object>
{
    public ChangeEvent(String type, Object data)
    {
        super(type, data);
    }
}

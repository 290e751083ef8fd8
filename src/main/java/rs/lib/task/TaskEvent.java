/*
 * Event for task lifecycle changes that carries its own target, progress units, an ErrorCallback
 * for retry decisions, and a handled flag that listeners set to claim an error. copy() keeps the
 * type, units and callback but not the target or the handled flag. getTarget falls back to the
 * base Event's target when none was set here.
 */
package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event
{
	public interface ErrorCallback
	{
		void handle (Exception e, boolean retry);
	}
	
	private Object target;
	
	public int units = 0;
	public int totalUnits = 0;
	public ErrorCallback errorCallback = null;
	private boolean handled = false;
	
	@Override
	public Object clone()
	{
		return copy();
	}

	public TaskEvent(String type)
	{
		super(type);
	}

	public Event copy ()
	{
		TaskEvent e = new TaskEvent(getType());
		if (units != 0)
		{
			e.units = units;
		}
		if (totalUnits != 0)
		{
			e.totalUnits = totalUnits;
		}
        if(errorCallback != null)
        {
            e.errorCallback = errorCallback;
        }
		return e;
	}
	
	public Task2 getTask ()
	{
		return (Task2)getTarget();
	}
	
	public void markHandled()
	{
		handled = true;
	}
	
	public boolean isHandled()
	{
		return handled;
	}
	
	@Override
	public void setTarget(Object value)
	{
		target = value;
	}
	
	@Override
	public Object getTarget()
	{
		return this.target == null ? super.getTarget() : target;
	}

}

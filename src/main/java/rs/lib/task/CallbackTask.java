/*
 * Task whose start only hands the task to an optional callback; without one, starting it does
 * nothing more.
 */
package rs.lib.task;

public class CallbackTask extends Task2
{
	public interface Callback
	{
		public void onStart (CallbackTask task);
	}
	
	public Callback callback;
	
	public CallbackTask ()
	{
		this(null);
	}
	
	public CallbackTask (Callback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected void doStart ()
	{
		if (callback != null)
		{
			callback.onStart(this);
		}
	}
}

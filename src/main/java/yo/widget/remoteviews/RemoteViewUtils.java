/*
 * Static helpers that queue int-valued view method calls on RemoteViews by method name.
 */
package yo.widget.remoteviews;

import android.widget.RemoteViews;

public class RemoteViewUtils {

	public static void setColorFilter(RemoteViews remoteViews, int viewId, int color) {
		setInt(remoteViews, viewId, "setColorFilter", color);
	}
	
	public static void setBackgroundColor(RemoteViews remoteViews, int viewId, int color)
	{
		setInt(remoteViews, viewId, "setBackgroundColor", color);
	}

	public static void setBackgroundResource(RemoteViews remoteViews, int viewId, int resId)
	{
		setInt(remoteViews, viewId, "setBackgroundResource", resId);
	}
	
	/**
	 * RemoteViews invokes the named method on the target view when the views are applied, so the
	 * view's class must have a remotable method of that name taking an int.
	 */
	private static void setInt(RemoteViews remoteViews, int viewId, String methodName, int value )
	{
		remoteViews.setInt(viewId, methodName, value );
	}

}

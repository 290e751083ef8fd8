/*
 * Starts the widget controllers each time the service is started, unless the host failed to
 * initialise. Both paths return START_STICKY, so the system may restart the service after killing
 * it. Binding is not supported.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.lib.Log2;
import yo.host.Host;

public class WidgetUpdateService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.log("WidgetUpdateService.onStartCommand(), startId=" + startId);

		if (Host.getInstance().initError != null) {
			Log2.log("WidgetUpdateService.onStartCommand() skipped because of launchException");
			return START_STICKY;
		}
		Host.getInstance().getWidgetManager().startControllers();
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
        Log2.log("WidgetUpdateService.onDestroy()");
	}
}

package yo.app.screen.hud;

import yo.app.AppController;
import yo.lib.ui.TimeIndicator;

/**
 * The time indicator of the app's moment model. On tablets it slides off to the left while the
 * inspector folder opens.
 */
public class TimePanelController {
	private TimeIndicator myTimeIndicator;

	public TimePanelController(AppController app) {
		myTimeIndicator = new TimeIndicator(app.getModel().getMomentModel().moment);
	}

	public void dispose() {
		myTimeIndicator.dispose();
		myTimeIndicator = null;
	}

	public TimeIndicator getTimeIndicator() {
		return myTimeIndicator;
	}
}

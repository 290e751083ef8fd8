package yo.app.screen.hud;

import rs.lib.controls.Control;

import yo.app.AppController;
import yo.lib.ui.timeBar.TimeBar;

/**
 * The time bar of the app's moment model.
 */
public class TimeBarPanelController {
	private TimeBar myTimeBar;

	public TimeBarPanelController(AppController app) {
		myTimeBar = new TimeBar(app.getModel().getMomentModel());
	}

	public void dispose() {
		myTimeBar.dispose();
		myTimeBar = null;
	}

	public Control getView() {
		return myTimeBar;
	}

	public TimeBar getTimeBar() {
		return myTimeBar;
	}

	/**
	 * The view shown over the landscape under the time bar; this HUD has none.
	 */
	public static Control getOverlayView() {
		return null;
	}
}

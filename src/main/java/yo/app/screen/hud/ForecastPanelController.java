package yo.app.screen.hud;

import rs.lib.controls.Control;

import yo.app.AppController;
import yo.lib.ui.forecastPanel.ForecastPanel;

/**
 * The forecast panel of the app's moment model.
 */
public class ForecastPanelController {
	private ForecastPanel myPanel;

	public ForecastPanelController(AppController app) {
		myPanel = new ForecastPanel(app.getModel().getMomentModel());
	}

	public void dispose() {
		myPanel.dispose();
		myPanel = null;
	}

	public Control getView() {
		return myPanel;
	}

	public ForecastPanel getPanel() {
		return myPanel;
	}

	/**
	 * The panel as first created, for the host to set it up.
	 */
	public ForecastPanel getInitialPanel() {
		return myPanel;
	}
}

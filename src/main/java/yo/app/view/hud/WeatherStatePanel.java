package yo.app.view.hud;

import rs.lib.controls.Control;

import yo.app.hud.PanelHost;

/**
 * The weather state panel (update state, errors, reload) of the host's moment model.
 */
public class WeatherStatePanel {
	private yo.lib.ui.weather.WeatherStatePanel myPanel;

	public WeatherStatePanel(PanelHost host) {
		myPanel = new yo.lib.ui.weather.WeatherStatePanel(host.getApp().getModel().getMomentModel());
		myPanel.setHudReadConflict(host.getHudReadConflict());
	}

	public void dispose() {
		myPanel.dispose();
		myPanel = null;
	}

	public Control getView() {
		return myPanel;
	}
}

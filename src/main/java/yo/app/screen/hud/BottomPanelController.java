package yo.app.screen.hud;

import rs.lib.controls.Control;

import yo.app.hud.PanelHost;

/**
 * The panel at the bottom of the phone HUD, under the info column. The phone HUD puts nothing
 * there, so it has no view.
 */
public class BottomPanelController {
	private PanelHost myHost;

	public BottomPanelController(PanelHost host) {
		myHost = host;
	}

	public Control getView() {
		return null;
	}
}

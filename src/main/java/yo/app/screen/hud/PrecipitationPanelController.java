package yo.app.screen.hud;

import yo.app.hud.PanelHost;
import yo.app.hud.PrecipitationPanel;

/**
 * The precipitation panel under the name the HUD screens declare it by.
 */
public class PrecipitationPanelController extends PrecipitationPanel {
	public PrecipitationPanelController(PanelHost context) {
		super(context);
	}
}

package yo.app.screen.hud;

import rs.lib.display.DisplayObject;

/**
 * The temperature panel that moves under the inspector folder while it opens on tablets. This HUD
 * shows the temperature in the folder itself, so the panel has no display object.
 */
public class TemperaturePanelController {

	public DisplayObject getDisplayObject() {
		return null;
	}
}

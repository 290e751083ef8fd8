package yo.app.hud;

import rs.lib.controls.Control;

/**
 * The HUD's controls as the remote (TV) moves the focus among them.
 */
public class HudControls {
	private PanelHost myHost;

	public HudControls(PanelHost host) {
		myHost = host;
	}

	/**
	 * The control that takes the focus when the focused one goes away: the time bar, whose
	 * cursor has focused skins on TV.
	 */
	public Control getDefaultFocusTarget() {
		return myHost.timeBarPanel.getTimeBar();
	}
}

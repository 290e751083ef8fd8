package yo.app.inspector.panel;

import rs.lib.controls.Control;

import yo.app.hud.PanelHost;

/**
 * A panel opened over the HUD. At most one is open at a time; the screen controller knows it, so
 * results coming back from other activities can close it.
 */
public class OverlayPanel extends Control {
	protected PanelHost host;
	private boolean myIsOpen = false;

	public OverlayPanel(PanelHost host) {
		this.host = host;
	}

	public boolean isOpen() {
		return myIsOpen;
	}

	/**
	 * Shows the panel over the HUD, closing the panel that was open before.
	 */
	public void open() {
		if (myIsOpen) {
			return;
		}
		OverlayPanel other = host.getApp().getScreenController().getOpenPanel();
		if (other != null) {
			other.close();
		}
		myIsOpen = true;
		host.addChild(this);
		host.getApp().getScreenController().setOpenPanel(this);
		host.invalidate();
	}

	public void close() {
		if (!myIsOpen) {
			return;
		}
		myIsOpen = false;
		if (parent != null) {
			parent.removeChild(this);
		}
		if (host.getApp().getScreenController().getOpenPanel() == this) {
			host.getApp().getScreenController().setOpenPanel(null);
		}
		host.invalidate();
	}
}

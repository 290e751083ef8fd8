package yo.lib.ui.inspector.phone;

import rs.lib.display.DisplayObject;

/**
 * One row of the phone inspector. attach() gives the part its host and lets it build its view;
 * update() reads the host's moment model into the view.
 */
public abstract class PhoneInspectorPart {
	protected PhoneInspector myHost;

	public void attach(PhoneInspector host) {
		myHost = host;
		doAttach();
	}

	public void detach() {
		doDetach();
		myHost = null;
	}

	public abstract void doAttach();

	public abstract void doDetach();

	public abstract void update();

	public abstract DisplayObject getView();

	/**
	 * The stage's colour scheme changed.
	 */
	public void onSchemeChange() {
	}
}

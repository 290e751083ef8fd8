/*
 * Shows a time label bound to the host's moment, created once on the first attach. update is
 * empty, so this part never rewrites the label after creating it.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.display.DisplayObject;

import yo.lib.ui.TimeLabel;

public class TimePart extends PhoneInspectorPart {
	private TimeLabel myLabel;

	@Override
	public void doAttach() {
		if (myLabel == null) {
			myLabel = new TimeLabel(myHost.getMomentModel().moment);
		}
	}
	
	@Override
	public void doDetach() {
	}
	
	@Override
	public void update() {
		
	}

	@Override
	public DisplayObject getView() {
		return myLabel;
	}

}

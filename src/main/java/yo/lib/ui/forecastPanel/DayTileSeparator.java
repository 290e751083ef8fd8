package yo.lib.ui.forecastPanel;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;

/**
 * The line between two day tiles; it shows the selected skin while a tile next to it is
 * selected.
 */
public class DayTileSeparator extends Control {
	public DisplayObject selectedSkin;

	private boolean myIsSelected = false;

	public void setSelected(boolean value) {
		if (myIsSelected == value) return;
		myIsSelected = value;
		updateSkin();
	}

	@Override
	protected void updateSkin() {
		if (myIsSelected && selectedSkin != null) {
			setSkin(selectedSkin);
			return;
		}
		super.updateSkin();
	}
}

/*
 * Carries the landscape shown before the switch, which is null on the stage's first selection, and
 * the landscape shown now.
 */
package yo.lib.stage;

import rs.lib.event.Event;

import yo.lib.stage.landscape.Landscape;

/**
 * Dispatched on YoStage.onLandscapeChange after the stage switched landscapes.
 */
public class LandscapeChangeEvent extends Event {
	public Landscape oldLandscape;
	public Landscape newLandscape;

	public LandscapeChangeEvent(Landscape oldLandscape, Landscape newLandscape) {
		super("landscapeChange");
		this.oldLandscape = oldLandscape;
		this.newLandscape = newLandscape;
	}
}

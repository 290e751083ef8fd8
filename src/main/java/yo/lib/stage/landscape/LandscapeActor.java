/*
 * An actor bound to a landscape that follows the stage model's play state and ticker while it is
 * on stage. When added, it copies the play flag, listens for play changes and takes the ticker.
 * When removed, it stops playing, unregisters the listener and drops the ticker.
 */
package yo.lib.stage.landscape;

import rs.lib.actor.Actor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObject;

import yo.lib.model.weather.model.Weather;

public class LandscapeActor extends Actor {
	protected Landscape myLandscape;

	public LandscapeActor(Landscape landscape, DisplayObject dob) {
		super(dob);
		setLandscape(landscape);
	}
	
	@Override
	protected void doDispose () {
		super.doDispose();
	}
	
	public void setLandscape (Landscape landscape) {
		// This only stores the reference; subscribing to the stage model happens in doAdded().
		if (myLandscape == landscape)
			return;
		myLandscape = landscape;
	}
	
	public Landscape getLandscape () {
		return myLandscape;
	}
	
	@Override
	protected void doAdded () {
		super.doAdded();
		// Without a landscape, the actor keeps its own play state and ticker.
		if (myLandscape == null) return;
		setPlay(myLandscape.getStageModel().isPlay());
		myLandscape.getStageModel().onPlayChange.add(onStagePlayChange);
		setTicker(myLandscape.getStageModel().ticker);
	}
	
	@Override
	protected void doRemoved () {
		if (myLandscape != null) {
			setPlay(false);
			// The same listener instance that was added is removed, so the unsubscribe matches.
			myLandscape.getStageModel().onPlayChange.remove(onStagePlayChange);
			setTicker(null);
		}
		super.doRemoved();
	}
	
	public Weather getWeather () {
		// Returns null when no landscape is set.
		return myLandscape == null ? null : myLandscape.getStageModel().getWeather();
	}
	
	private EventListener onStagePlayChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			setPlay(myLandscape.getStageModel().isPlay());
		}
	};
	
	
}

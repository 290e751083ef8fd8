/*
 * Drives a randomly varying wind speed from a stage model's weather. It listens to the model and
 * turns the 2D wind speed and gust speed into a base value, radius and acceleration curve for a
 * DynamicWindSpeedGenerator. It re-dispatches the generator's changes on onChange. setStageModel
 * attaches the listener and pushes the first update, and later weather or full deltas push new
 * parameters. getSpeed reads the generator's current value, which only moves while play is on, and
 * dispose detaches both listeners and drops the generator.
 */
package yo.lib.stage.util;

import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class DynamicWindModel {
	private YoStageModel myStageModel;

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			DataEvent event = (DataEvent)e;
			if(myStageModel == null) return; 
			YoStageModelDelta delta = (YoStageModelDelta) event.data;
			// Only deltas flagged as a full change or a weather change alter the wind parameters;
			// other model changes are ignored.
			if(delta.all || delta.weather) update();
		}
	};
	
	private EventListener onWindGeneratorChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			onChange.dispatch(null);
		}
	};
	
	public ChangeNotifier onChange = new ChangeNotifier();

	private DynamicWindSpeedGenerator myGenerator;
	
	public DynamicWindModel() {
		myGenerator = new DynamicWindSpeedGenerator();
		// Five ticks per second; setFps also replaces the generator's initial tick delay, giving
		// 200 ms times Log2.timeScale.
		myGenerator.setFps(5);

		myGenerator.onChange.add(onWindGeneratorChange);
	}
	
	public void dispose() {
		if(myGenerator == null) {
			Log2.log("DynamicWindModel.dispose(), myGenerator instanceof null, skipped");
			return;
		}
		myGenerator.onChange.remove(onWindGeneratorChange);
		myGenerator.dispose();
		myGenerator = null;
		
		if(myStageModel == null) return;
		myStageModel.onChange.remove(onStageModelChange);
		myStageModel = null;
	}
	
	/**
	 * DynamicWindModel monitors changes in stageModel.
	 */
	public void setStageModel(YoStageModel value) {
		// A second non-null model is refused with a log message, so switching models needs a null
		// call first to detach the current one.
		if(myStageModel != null && value != null) {
			Log2.log("DynamicWindModel, stageModel is already set");
			return;
		}
		
		if(myStageModel == value) return;
		
		if(myStageModel != null)
			myStageModel.onChange.remove(onStageModelChange);
		myStageModel = value;
		if(value != null)
			value.onChange.add(onStageModelChange);
		
		if(value != null) update();
	}
	
	private void update() {
		if(myStageModel == null) return;

		float baseSpeed = myStageModel.getWindSpeed2d();
		if(Float.isNaN(baseSpeed)) baseSpeed = 0;
		float gustsSpeed = myStageModel.momentModel.weather.wind.gustsSpeed.getValue();
		if(Float.isNaN(gustsSpeed)) gustsSpeed = 0;

		// Worked example: base 10 and gusts 15 give a radius of 5, so targets fall in 5..15; with
		// gusts 8 the radius falls back to 20% of base, which is 2, giving 8..12. NaN inputs have
		// already been mapped to 0.
		float speedRadius = Math.abs(baseSpeed * 0.2f);
		
		// If gusts speed is higher than wind speed, we interpolate max 
		// speed up to gusts.
		float maxSpeed = Math.abs(gustsSpeed) > Math.abs(baseSpeed) ? Math.abs(gustsSpeed) - Math.abs(baseSpeed) : speedRadius;

		DynamicWindSpeedGenerator.InterpolationFunctor interpolationFunctor;
		// The curve has zero starting speed and acceleration equal to the base magnitude, so with
		// base 10 the distance after 0.5 s is 10*0.25/2 = 1.25.
		speedRadius = Math.abs(baseSpeed / 1f);
		
		interpolationFunctor = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(
			0 * speedRadius,
			speedRadius
		);

		myGenerator.setRadius(maxSpeed);
		myGenerator.setInterpolationFunctor(interpolationFunctor);
		// setBaseValue comes last and, when the base differs, snaps the current value to it.
		this.myGenerator.setBaseValue(baseSpeed);
	}
	
	public float getSpeed() {
		return myGenerator.getValue();
	}
	
	public void setPlay(boolean value) {
		this.myGenerator.setPlay(value);
	}
	
	public boolean getPlay() {
		return this.myGenerator.isPlay();
	}
}

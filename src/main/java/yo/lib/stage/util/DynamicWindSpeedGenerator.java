/*
 * Produces a wind-speed value that glides between random targets around a base value, ticking on a
 * Ticker while play is on and dispatching onChange after each step. startInterpolation begins a
 * segment: it records the start value and time and draws a target between base minus the low
 * radius and base plus the high radius. Each tick moves toward that target by the functor's
 * distance for the elapsed seconds. On overshoot it snaps to the target and starts the next
 * segment from there. Changing the base, radii or fps, or stopping play, sets myLastValue to NaN,
 * so the next tick restarts from the base value.
 */
package yo.lib.stage.util;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Ticker;

public class DynamicWindSpeedGenerator {
	private EventListener interpolationTick = new EventListener() {

		@Override
		public void onEvent(Event e) {
			if(myIsDebug)
				debugInterpolationTick();
			else {
				
				// A NaN start marks no valid segment: this tick only starts one from the base and
				// leaves myValue and listeners untouched.
				if(Float.isNaN(myLastValue)) {
					startInterpolation(myBaseValue);
					return;
				}
				
				if(myLastTime == null) throw new RuntimeException("myLastTime is null, myLastValue=" + myLastValue);
				
				Date now = new Date();
				long time = now.getTime();
				long lastTime = myLastTime.getTime();
				// dt counts from the segment start, not the previous tick, so the functor returns
				// the total distance travelled in this segment.
				float dt = (time - lastTime) / 1000f;

				
				float ax = myInterpolationFunctor.f(dt);
				// The sign is flipped so the value heads toward a target below the start.
				if(myNextValue - myLastValue < 0)
					ax *= -1f;
				myValue = myLastValue + ax;

				
				// Example: start 10, target 12; once the distance reaches 2.5, which is more than
				// 2, the value lands on 12 and a new segment begins at 12.
				if(Math.abs(ax) > Math.abs(myNextValue - myLastValue)) {
					myValue = myNextValue;
					dispatchValueChange();
					startInterpolation(myValue);
				} else {
					dispatchValueChange();
				}
			}
			
		}
		
	};
		
	private boolean myIsDebug = false;
	private float myDebugDv = 0.05f;

	private float myBaseValue = 0;
	private float myHiRaduis = 0;
	private float myLoRadius = 0;
	
	private float myValue = 0;
	private float myLastValue = Float.NaN;
	private float myNextValue;
	private Date myLastTime = null;

	private boolean myIsPlay = false;
	private float myFps = 25;
	
	private Ticker myTimer;
	
	public ChangeNotifier onChange = new ChangeNotifier();

	public static abstract class InterpolationFunctor {
		public float v;
		public float a;
		
		public InterpolationFunctor(float v, float a) {
			this.v = v;
			this.a = a;
		}
		
		public abstract float f(float dt);
	}
	
	public static class SimpleInterpolationFunctor extends InterpolationFunctor {
		
		public SimpleInterpolationFunctor(float v, float a) {
			super(v, a);
		}

		@Override
		public float f(float dt) {
			// Distance after dt seconds with starting speed v and constant acceleration a; with
			// the default 1 and 5, dt of 1 gives 1 + 2.5 = 3.5.
			return v * dt + a * dt * dt / 2;
		}
		
	}
	
	private InterpolationFunctor myInterpolationFunctor = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(1.0f, 5.0f);
	
	
	public DynamicWindSpeedGenerator() {
		setRadius(2);
	
		// Initial delay is 40 ms scaled by Log2.timeScale; setFps replaces it.
		myTimer = new Ticker((long)(1000 * 0.04f * Log2.timeScale));
		myTimer.onTick.add(interpolationTick);
	}
	
	public void dispose() {
		myTimer.onTick.remove(interpolationTick);
		myTimer.stop();
	}

	private void startInterpolation(float v) {
		myLastValue = v;
		myLastTime = new Date();
		// Math.random is in [0,1), so the target can equal the minimum but not the maximum; with
		// both radii 0 the target is the base.
		myNextValue = (float) (getMin() + Math.random() * (getMax() - getMin()));
	}

	public boolean isPlay() {
		return myIsPlay;
	}
	
	public void setPlay(boolean value) {
		if(myIsPlay == value) return;

		myIsPlay = value;
		validateTimer();
	}

	private void validateTimer() {
		boolean v = myIsPlay;
		boolean tv = myTimer.isRunning();
		if(tv == v) return;
		
		if(v) myTimer.start(); else myTimer.stop();
		
		// Stopping invalidates the segment, so a restart begins from the base instead of from an
		// old start time that would yield a large dt.
		if(!v) invalidateInterpolation();
	}
	
	public float getValue() {
		return myValue;
	}
	
	public void setBaseValue(float v) {
		if(Float.isNaN(v)) {
			Log2.logError("v is NaN");
			return;
		}
		
		if(myBaseValue == v) return;

		myBaseValue = v;
		// The shown value jumps to the new base at once, and gliding resumes on the next tick
		// while playing.
		myValue = v;
		
		invalidateInterpolation();
	}

	public float getBaseValue() {
		return myBaseValue;
	}
	
	public void setRadius(float v) {
		if(myHiRaduis == v && myLoRadius == v) return;
		
		myHiRaduis = v;
		myLoRadius = v;
		invalidateInterpolation();
	}

	
	public void setHiRadius(float v) {
		if(myHiRaduis == v) return;
		
		myHiRaduis = v;
		invalidateInterpolation();
	}
	
	public void setLoRadius(float v) {
		if(myLoRadius == v) return;
		
		myLoRadius = v;
		invalidateInterpolation();
	}
	
	public void setInterpolationFunctor(InterpolationFunctor v) {
		myInterpolationFunctor = v;
	}
	
	private float getMax() {
		return myBaseValue + myHiRaduis;
	}
	
	private float getMin() {
		return myBaseValue - myLoRadius;
	}
	
	// should be called when any parameter is changed which may affect interpolation
	private void invalidateInterpolation() {
		myLastValue = Float.NaN;
	}
	
	private void dispatchValueChange() {
		onChange.dispatch(null);
	}
	
	private void debugInterpolationTick() {
		// Debug mode bounces the value in 0.05 steps, reversing once the next step would pass
		// magnitude 10.
		if(Math.abs(myValue + myDebugDv) > 10) myDebugDv = -myDebugDv; 
		myValue += myDebugDv;
		dispatchValueChange();
	}

	public void setFps(float v) {
		if(myFps == v) return;
		
		myFps = v;
		
		validateDelay();
		invalidateInterpolation();
	}

	private void validateDelay() {
		float fps = myFps;
		
		// 1000 ms divided by fps, then scaled: fps 5 at scale 1 gives 200 ms. A negative result is
		// clamped to 0.
		long delay = (long) Math.max(0, 1000 * 1 / fps * Log2.timeScale);
		myTimer.setDelay(delay);
	}
}

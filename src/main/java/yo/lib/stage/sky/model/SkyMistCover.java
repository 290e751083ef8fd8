package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gradient.GradientPoint;

import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Mist over the sky: a gradient of the mist colour whose alpha grows towards the horizon. Its
 * density comes from the weather: precipitation gives thick mist, an overcast sky some.
 */
public class SkyMistCover {
	private SkyModel mySkyModel;
	private ArrayList<GradientPoint> myAlphaGradient;
	private boolean myIsValid = false;

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) e).data;
			if (delta.all || delta.weather || delta.air || delta.light) {
				invalidate();
			}
		}
	};

	public SkyMistCover(SkyModel skyModel) {
		mySkyModel = skyModel;
		skyModel.stageModel.onChange.add(onStageModelChange);
	}

	public void dispose() {
		mySkyModel.stageModel.onChange.remove(onStageModelChange);
	}

	public void invalidate() {
		if (!myIsValid) return;
		myIsValid = false;
		myAlphaGradient = null;
		mySkyModel.invalidateMist();
	}

	/**
	 * The mist gradient (0xAARRGGBB points, ratio 0 at the top), or null when there is no mist.
	 */
	public ArrayList<GradientPoint> getAlphaGradient() {
		if (myIsValid) return myAlphaGradient;
		myIsValid = true;
		float density = getDensity();
		if (density == 0) {
			myAlphaGradient = null;
			return null;
		}
		float elevation = (float) mySkyModel.momentModel.astro.sunMoonState.sun.elevation;
		int color = SunLevelToMistColor.instance.get(elevation) & 0xFFFFFF;
		ArrayList<GradientPoint> gradient = new ArrayList<GradientPoint>();
		gradient.add(new GradientPoint(alpha(density * 0.3f) | color, 0));
		gradient.add(new GradientPoint(alpha(density) | color, 0xFF));
		myAlphaGradient = gradient;
		return gradient;
	}

	private float getDensity() {
		Weather w = mySkyModel.momentModel.weather;
		if (w.sky.precipitation.have()) return 0.7f;
		return 0.5f * w.sky.getOvercastTransitionPhase();
	}

	private static int alpha(float value) {
		return Math.round(Math.max(0, Math.min(1, value)) * 255) << 24;
	}
}

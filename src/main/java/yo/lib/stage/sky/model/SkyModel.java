/*
 * Places the sun and moon from the moment model into sky coordinates and builds a vertical sky
 * color gradient from sun elevation, blended with a mist cover. Changes from the setters and from
 * stage model events are merged into one pending SkyModelDelta by requestDelta, which re-arms a
 * deferred validation; that validation dispatches a single "change" event on onChange and clears
 * the delta. The gradient is cached and rebuilt lazily by getGradient after the stage listener
 * drops it. Elevations pass through adaptPlanetElevationForScreen and then elevationToY. dispose
 * unhooks the model from the stage model.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.astro.PlanetPosition;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtil;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geom.Point;
import rs.lib.gradient.GradientPoint;
import rs.lib.gradient.GradientUtil;
import rs.lib.thread.DeferredAction;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public final class SkyModel {
	/**
	 * Public and non-final; initStatic and SunLevelToMistColor read whatever value it holds when
	 * they build their tables.
	 */
	public static int TOP_OVERCAST_COLOR = 0xACC3D6;
	public static int BOTTOM_OVERCAST_COLOR = 0x9DAAB2;
	public static final float HORIZON_DISTANCE = 7000;
	public static final float TOP_DISTANCE = 2000;
	/**
	 * SkyOld width in pixels
	 */
	public static float DEFAULT_WIDTH = 1024;
	public static float DEFAULT_SUN_DIAMETER = 22;
	private static float SUN_INVISIBLE_ELEVATION = -2;
	private static float DEFAULT_VERTICAL_ANGLE = 40;
	/**
	 * Pending changes since the last validation; null when nothing is pending, created by
	 * requestDelta and cleared by validate.
	 */
	private SkyModelDelta myDelta;
	/**
	 * Cached sky gradient; null means getGradient must rebuild it.
	 */
	private ArrayList<GradientPoint> myGradient;
	private static ArrayList<GradientPoint> OVERCAST_GRADIENT;
	public String name;
	public Point screenshotMoonPoint;
	/**
	 * Every stage change yields a sky delta carrying the stage delta; only full or astro changes,
	 * and weather or air changes, drop the cached gradient, and weather or air also mark mist.
	 */
	private EventListener onStageModelChange = new EventListener () {
		public void onEvent (Event e) {
			YoStageModelDelta stageDelta = (YoStageModelDelta) ((DataEvent)e).data;
			SkyModelDelta delta = requestDelta();
			delta.stageDelta = stageDelta;
			
			if (stageDelta.all || (stageDelta.momentModelDelta != null && stageDelta.momentModelDelta.astro)) {
				myGradient = null;
			}
			if (stageDelta.weather || stageDelta.air) {
				delta.mist = true;
				myGradient = null;
			}
		}
	};
	public YoStageModel stageModel;
	public MomentModel momentModel;
	public ChangeNotifier onChange;
	private DeferredAction myValidateAction;
	private float myVerticalAngle;
	private SunLevelToSkyGradientInterpolator mySunLevelToSkyGradientInterpolator;
	/**
	 * Scratch color overwritten by each interpolation in getGradient and getSkyColor, so its
	 * content must be read before the next call.
	 */
	private AlphaColor myTempAlphaColor;
	
	public boolean useHackScreenGap;
	private SkyMistCover myMistCover;
	private float myX;
	private float myY;
	private float myWidth;
	private float myHeight;
	/**
	 * NaN means the sun spans the full width; otherwise it is the width of an azimuth window
	 * centered in the sky.
	 */
	private float mySunAzimuthWidth;
	private Runnable validate = new Runnable() {

		public void run() {
			// myDelta is cleared before dispatch so a listener that calls requestDelta starts a
			// fresh delta instead of changing the one already sent.
			if (myDelta == null) return;
			DataEvent event = new DataEvent("change", myDelta);
			myDelta = null;
			onChange.dispatch(event);
		}
	};
	private float myDistance;

	private float myScreenTopY;

	private float myScale;

	
	/**
	 * Size starts at 400x400, and azimuth window and distance start as NaN; the stage listener
	 * stays registered until dispose.
	 */
	public SkyModel (YoStageModel stageModel) {
		useHackScreenGap = true;
		
		myTempAlphaColor = new AlphaColor();
		mySunLevelToSkyGradientInterpolator = new SunLevelToSkyGradientInterpolator();
		myX = 0;
		myY = 0;
		myWidth = 400;
		myHeight = 400;
		mySunAzimuthWidth = Float.NaN;
		myDistance = Float.NaN;
		myScale = 1;
		myScreenTopY = 0;
		this.stageModel = stageModel;
		this.momentModel = stageModel.momentModel;
		this.onChange = new ChangeNotifier();
		this.myValidateAction = new DeferredAction(this.validate, "SkyModel.validate()");
		myVerticalAngle = DEFAULT_VERTICAL_ANGLE;
		myMistCover =  new SkyMistCover(this);
		stageModel.onChange.add(this.onStageModelChange);
	}
	
	public void dispose () {
		this.stageModel.onChange.remove(this.onStageModelChange);
		this.myMistCover.dispose();
	}
	
	/**
	 * Return sun elevation adapted to {@link #myVerticalAngle}.
	 */
	public float getSunScreenElevation() {
		return (float) adaptPlanetElevationForScreen(this.momentModel.astro.sunMoonState.sun.elevation);
	}
	
	/**
	 * Return moon elevation adapted to {@link #myVerticalAngle}.
	 */
	public float getMoonScreenElevation() {
		return (float) adaptPlanetElevationForScreen(this.momentModel.astro.sunMoonState.moon.elevation);
	}
	
	/**
	 * Elevation is capped at 90. When planet is higher than 3/4 of the vertical angle then the rest of
	 * the elevation up to 90 is compressed into the last quarter of the vertical angle.
	 */
	private double adaptPlanetElevationForScreen(double elevation) {
		// Values above 90 are logged and clamped, so the result never exceeds the vertical angle.
		if (elevation > 90) {
			Log2.error("elevation > 90, value=" + elevation);
			elevation = 90;
		}
		// With the default angle 40, value is 30: elevation 20 stays 20, 60 becomes 30 + 10 * 30 /
		// 60 = 35, and 90 becomes 40, the top of the view; negative elevations pass unchanged.
		float value = 3 * myVerticalAngle / 4;
		double r = value + 1 * myVerticalAngle / 4 * (elevation - value) / (90 - value);
		return elevation > value ? r : elevation;
	}
	
	/**
	 * Returns sun point in sky coordinates, or null when width is undefined or sun position is missing.
	 */
	public Point getSunPoint(Point reuse) {
		// The reuse point is filled in place and returned; the result is null when width is NaN or
		// the sun position is missing.
		Point r = reuse;
		if (Float.isNaN(myWidth)) {
			Log2.error("getSunLocation(), this.width instanceof NaN");
			r = null;
		}
		else {
			PlanetPosition sunp = this.momentModel.astro.sunMoonState.sun;
			if (sunp == null) {
				Log2.error("SkyModel.get-sunPoint(), sunp missing");
				r = null;
			}
			else {
				double asimuth = sunp.azimuth;
				double elevation = getSunScreenElevation();
				r.x = getSunXForAsimuth((float) asimuth);
				r.y = elevationToY(elevation);
			}
		}
		
		return r;
	}
	
	public boolean isCoveredWithClouds () {
		// Only a fully completed overcast transition, phase exactly 1, counts as covered.
		return this.momentModel.weather.sky.getOvercastTransitionPhase() == 1;
	}
	
	public boolean isSunVisible() {
		return !isCoveredWithClouds() && getSunScreenElevation() >= SUN_INVISIBLE_ELEVATION;
	}

	public int getSunColor() {
		// Color and diameter are looked up by screen elevation, not raw elevation.
		float elevation = getSunScreenElevation();
		return SunColorInterpolator.instance.get(elevation);
	}
	
	public float getSunDiameter () {
		float elevation = getSunScreenElevation();
		return SunDiameterInterpolator.instance.get(elevation);
	}
	
	public Point getMoonPoint(Point reuse) {
		Point r = reuse;
		// A set screenshotMoonPoint overrides the astronomical position entirely.
		if (screenshotMoonPoint != null) {
			r.x = screenshotMoonPoint.x;
			r.y = screenshotMoonPoint.y;
		}
		else {
			PlanetPosition moonp = this.momentModel.astro.sunMoonState.moon;
			if (moonp == null) {
				r = null;
			}
			else {
				double asimuth = moonp.azimuth;
				float elevation = getMoonScreenElevation();
				r.x = getMoonXForAsimuth(asimuth);
				r.y = elevationToY(elevation);
			}
		}
		return r;
	}
	
	/**
	 * Returns X coordinate for sun for given asimuth. When southern hemisphere then asimuth=0 is at 50% of width, when northern-- asimuth=180 is at 50%.
	 */
	private float getSunXForAsimuth(float asimuth) {
		// Stays NaN, after logging, when the width is NaN or the location has no info.
		float r = Float.NaN;
		if (Float.isNaN(this.myWidth)) {
			Log2.error("getSunXForAsimuth(), getWidth() is undefined");
		}
		else if (this.momentModel.location.getInfo() == null) {
			Log2.error("getSunXForAsimuth(), Location.info missing");
		}
		else {
			// Southern example: azimuth 0 gives (180 + 0) % 360 / 360 = 0.5, azimuth 270 gives 90
			// / 360 = 0.25.
			float progress = this.momentModel.location.getInfo().getEarthPosition().getLatitude() > 0?
				asimuth/360:
				((180 + asimuth) % 360)/360;
			float width = myWidth;
			if (!Float.isNaN(mySunAzimuthWidth)) width = mySunAzimuthWidth;
            /** We put sun at the center of azimuth window */
            float space = (myWidth - width)/2;
            r = space + progress * width;
		}
		return r;
	}
	
	/**
	 * Returns X coordinate for moon for given asimuth. When southern hemisphere then asimuth=0 is at 50% of width, when northern-- asimuth=180 is at 50%.
	 */
	private float getMoonXForAsimuth(double asimuth) {
		// Unlike the sun, the moon always spans the full width and ignores mySunAzimuthWidth.
		return
			this.momentModel.location.getInfo().getEarthPosition().getLatitude() > 0?
			(float)(this.myWidth * asimuth/360):
			(float)(this.myWidth * ((180 + asimuth) % 360)/360);
	}
	
	/**
	 * Returns the cached gradient, building it from the sun elevation and the mist cover when missing.
	 */
	public ArrayList<GradientPoint> getGradient() {
		ArrayList<GradientPoint> r;
		if (this.myGradient != null) {
			r = this.myGradient;
		}
		else {
			// The raw astronomical elevation is used here, not the screen-adapted one.
			double st = this.momentModel.astro.sunMoonState.sun.elevation;
			// The list returned by getCopy is changed in place below and kept as the cache until
			// the stage listener clears it.
			this.myGradient = (ArrayList<GradientPoint>) this.mySunLevelToSkyGradientInterpolator.getCopy((float)st);

			ArrayList<GradientPoint> alphaGradient = myMistCover.getAlphaGradient();
			if (alphaGradient != null) {
				for(GradientPoint skyPoint: this.myGradient) {
					// Each stop takes the mist color sampled at its own ratio, mixed in by that
					// sample's alpha.
					GradientUtil.interpolate(alphaGradient, skyPoint.ratio, this.myTempAlphaColor);
					skyPoint.color = ColorUtil.mix(skyPoint.color, this.myTempAlphaColor.color, this.myTempAlphaColor.alpha);
				}
			}
			r = this.myGradient;
		}
		return r;
	}
	
	public int findGradientColorForRatio(int ratio) {
		int r = -1;
		if (ratio < 0 || ratio > 0xFF) {
			throw new RuntimeException("ratio is out of range, ratio=" + ratio);
		}
		ArrayList<GradientPoint> gradient = getGradient();
		// fails on an empty gradient
		gradient.get(0);
		GradientPoint a = null;
		int count = gradient.size();
		// Finds the first stop whose ratio is at least the given one: before the first stop its
		// color is returned unchanged, between two stops their colors are mixed, and past the last
		// stop the result stays -1.
		for(int i = 0; i < count; i++) {
			GradientPoint b = gradient.get(i);
			if (ratio <= b.ratio) {
				if (a == null) {
					r = b.color;
				}
				else {
					float progress = (ratio - a.ratio) / (b.ratio - a.ratio);
					r = ColorUtil.mix(a.color, b.color, progress);
				}
				break;
			}
			
			a = b;
		}
		
		return r;
	}
	
	public void setLocation (float x, float y) {
		if (this.myX != x || this.myY != y) {
			this.myX = x;
			this.myY = y;
			this.requestDelta().location = true;
		}
	}
	
	public void setSize (float width, float height) {
		// A bad width is logged as an error and a bad height only in debug, but both are still
		// applied.
		if (Float.isNaN(width) || width < 0) Log2.error("SkyModel.setSize(), unexpected width=" + width);
		if ((Float.isNaN(height) || height < 0) && Log2.isDebug) Log2.debug("SkyModel.setSize(), unexpected height=" + height);
		// NaN never equals itself, so setting a NaN size counts as a change every time.
		if (this.myWidth != width || this.myHeight != height) {
			this.myWidth = width;
			this.myHeight = height;
			this.requestDelta().size = true;
			this.myMistCover.invalidate();
		}
	}

	/**
	 * Converts elevation in degrees to Y coordinate in the sky.
	 */
	private float elevationToY(double elevation) {
		// Usable height is myHeight minus screenTopY divided by scale, floored at 0; elevation 0
		// maps to myHeight and the vertical angle to the top of that span. Example: height 400,
		// screenTopY 0, angle 40, elevation 20 give H 200 and y 200.
		double H = Math.max(0, myHeight - myScreenTopY / getScale()) * (elevation / myVerticalAngle);
		return (float) (myHeight - H);
	}
	
	public float getMoonDiameter() {
		double elevation = getMoonScreenElevation();
		return MoonDiameterInterpolator.instance.get((float) elevation);
	}
	
	public int createMoonDarkColor() {
		float elevation = getMoonScreenElevation();
		return getSkyColor(elevation);
	}

	public int getSkyColor(float elevation) {
		int r;
		// A zero height would divide by zero below, so white is returned instead.
		if (myHeight == 0) r = 0xFFFFFF;
		else {
			// Y over height, clamped to 0..1 and scaled to 0..0xFF, picks the gradient position;
			// in the example above, y 200 of 400 gives 127.5.
			float ratio = elevationToY(elevation) / myHeight;
			ratio = ratio < 0 ? 0 : (ratio > 1 ? 1 : ratio);
			ratio *= 0xFF;
			AlphaColor alphaColor = GradientUtil.interpolate(getGradient(), ratio, myTempAlphaColor);
			if (alphaColor == null) {
				Log2.error("alphaColor is null");
				r = 0xFFFFFF;
			}
			else r = alphaColor.color;
		}
		return r;
	}

	public float getVerticalAngle () {
		return myVerticalAngle;
	}
	
	public void setVerticalAngle(float angle) {
		// Angles outside 10..90 are logged and ignored, keeping the previous angle.
		if (angle < 10 || angle > 90) Log2.error("SkyPart, setVerticalAngle(), the angle instanceof invalid, angle=" + angle);
		else myVerticalAngle = angle;
	}

	/**
	 * Returns alpha from 0 to 1 of the sky surface overcast.
	 */
	public static float getSunCoverAlpha (float elevation) {
		// The result is clamped to 0..1; elevation 0 gives about 0.037 and elevation 1 already
		// about 1.0.
		float r = 0.045529F * (float) Math.exp(3.2894 * elevation - 0.2);
		return Math.min(1, Math.max(0, r));
	}
	
	public static ArrayList<GradientPoint> getOvercastGradient () {
		initStatic();
		return OVERCAST_GRADIENT;
	}

	public void setScale (float scale) {
		if (this.myScale != scale) {
			this.myScale = scale;
			this.requestDelta().size = true;
		}
	}
	
	public float getScale () {
		return myScale;
	}
	
	private static ArrayList<GradientPoint> initStatic () {
		// Built once on first use; later changes to the overcast color fields do not reach it.
		if (OVERCAST_GRADIENT == null) {
			ArrayList<GradientPoint> gradient = new ArrayList<GradientPoint>();
			gradient.add(new GradientPoint(TOP_OVERCAST_COLOR, 0));
			gradient.add(new GradientPoint(BOTTOM_OVERCAST_COLOR, 0xFF));
			OVERCAST_GRADIENT = gradient;
		}

		return OVERCAST_GRADIENT; 
	}

	public float getX() {
		return myX;
	}
	public float getY() {
		return myY;
	}
	public float getWidth() {
		return myWidth;
	}
	public float getHeight() {
		return myHeight;
	}

	public SkyMistCover getMistCover() {
		return myMistCover;
	}

	void invalidateMist() {
		this.requestDelta().mist = true;
	}

	public void apply() {
		this.myValidateAction.apply();
	}
	
	/**
	 * Returns the pending delta, creating it when missing, and schedules validation.
	 */
	public SkyModelDelta requestDelta() {
		// All changes before the next validation merge into one delta, and each call re-arms the
		// deferred validation.
		if (this.myDelta == null) {
			this.myDelta = new SkyModelDelta();
		}
		this.myValidateAction.invalidate();
		return this.myDelta;
	}

	/**
	 * Converts point from sky to landscape coordinates, taking the sky scale into account.
	 */
	public void skyPointToLandscape(Point point) {
		// Example: myX 10, scale 2 and sky x 5 give landscape x 20.
		point.x = this.myX + point.x * this.myScale;
		point.y = this.myY + point.y * this.myScale;
	}

	public float skyDistanceToLandscape(float d) {
		return d * this.myScale;
	}

	public void setDistance(float distance) {
		if (this.myDistance != distance) {
			this.myDistance = distance;
		}
	}

	public float getDistance() {
		return this.myDistance;
	}

	public void setScreenTopY(float y) {
		if (this.myScreenTopY != y) {
			this.myScreenTopY = y;
			// The screen top offset shrinks the usable height in elevationToY, so it is reported
			// as a size change.
			requestDelta().size = true;
		}
	}
	
	public void setSunAzimuthWidth(float value) {
		if (mySunAzimuthWidth != value) {
			// Takes effect on the next getSunPoint call; no delta is requested.
			mySunAzimuthWidth = value;
		}
	}

}

/*
 * Lays out a scrolling land picture and its sky for a viewport, keeps a horizontal scroll position
 * with a small parallax offset on top of it, and lazily builds horse and cow animation sources
 * from texture atlases. The object is used in this order: construct, init with a stage and info,
 * then attach to a host. Layout does nothing until a host is attached and the land is attached.
 * doLayout sets the scroll range fields; setScroll and setParallaxRotation change the position
 * within that range; projectShiftAtDistance reads those same fields to give each part its shift,
 * and reflectParallax passes the change down the part tree.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.Config;
import rs.lib.FloatRange;
import rs.lib.Log2;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.display.MovieClip;
import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.Frame;
import rs.lib.geom.Point;
import rs.lib.geom.Size;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Content;
import rs.lib.graphics.DisplayUtil;
import rs.lib.graphics.Source;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.util.NumberUtil;
import rs.lib.util.StringUtils;

import yo.lib.animals.horse.Horse;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.parts.HouseSmokePart;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.SkyPart;
import yo.lib.stage.sky.model.SkyModel;

public class Landscape extends Content implements ILandscapeModel {
	public String dir;
	public String textureDpiDir;
	public LandscapeInfo info;
	/**
	 * Default value of myVectorScale, the factor that turns the info's vector units (pivots,
	 * undisclosed sizes, parallax radii) into land units.
	 */
	public static final float DEFAULT_FLASH_SCALE = 1.3333334f;
	private Exception myContentError;
	/**
	 * Slot 0 loads the horse atlas and slot 1 the cow atlas; the tasks are only started by the
	 * first requestHorseSource call for that slot.
	 */
	private TextureAtlasLoadTask[] myHorseAtlasTasks;
	/**
	 * Built once per slot from the loaded atlas and then cached; null until then, and the whole
	 * array becomes null on dispose.
	 */
	private Source[] myHorseSources;
	public ChangeNotifier onContentErrorChange = new ChangeNotifier();
	public ChangeNotifier onHostEvent = new ChangeNotifier();
	public ChangeNotifier onSeasonLoadFinish = new ChangeNotifier();
	public ChangeNotifier onParallaxChange = new ChangeNotifier();
	public SkyLine skyLine = null;
	/**
	 * Divides a child's pseudoZ in nestAtDistance so it can be compared with distances in meters.
	 */
	public float pixelsPerMeter = 1;

	protected YoStage myYoStage;
	protected ILandscapeHost myHost;
	protected int myViewportWidth;
	protected int myViewportHeight;

	private float myVectorScale = DEFAULT_FLASH_SCALE;

	/**
	 * myParallaxFocalLength and myParallaxDistanceToLand set the spread factor in
	 * projectShiftAtDistance; they are only read there, so changing them redraws nothing until the
	 * next projection.
	 */
	private float myParallaxFocalLength = 1;
	private float myParallaxDistanceToLand = 500;
	private Point myParallaxProjectResult = new Point();
	/**
	 * Largest parallax offset in vector units on each axis; in layout it also sets the extra
	 * margin added around the land so the shift never shows an edge.
	 */
	private Point myLandParallaxRadiusVector = new Point(40, 10);
	/**
	 * Current parallax offset, always within plus or minus the radius because setParallaxRotation
	 * scales the radius by a sine.
	 */
	private Point myLandParallaxVector = new Point(0, 0);
	/**
	 * Part of the scroll range kept aside for the parallax scroll effect, computed in doLayout as
	 * a share of the scrollable width.
	 */
	private float myLandParallaxScrollRadius = 0;
	private float myLandParallaxScroll = 0;
	private float myParallaxPercentOfScroll = 0.1f;

	/**
	 * myScrollX is kept between myXScrollStart - myXScrollDistance and myXScrollStart; both bounds
	 * are negative or zero because the land is shifted left.
	 */
	private float myScrollX = 0;
	private float myXScrollStart = 0;
	private float myXScrollDistance = 0;
	protected LandPart myLandPart; 
	protected LandscapeRootPart myRootPart;
	protected SkyPart mySkyPart;
	private boolean myWantSky = true;
	/**
	 * Counts season loads that have started but not finished; isSeasonLoading and
	 * onSeasonLoadFinish depend on it.
	 */
	private int mySeasonLoadRequestCounter = 0; 
	private String myClimateId = null;
	
	/**
	 * Scratch point shared by the sun shine-through sampling and doGetLandPointAlpha, so neither
	 * may hold on to it between calls.
	 */
	protected Point myTempPoint = new Point();
	
	public static boolean DISABLE_SMOKE;
	
	public Landscape () {
		myIsPlay = false;
		myViewportWidth = 200;
		myViewportHeight = 200;
		myRootPart = new LandscapeRootPart(this);
	}
	
	
	public final void init (YoStage yoStage, LandscapeInfo info__) {
		myYoStage = yoStage;
		info = info__;
		dir = info.getUrl();
		int animalDpiId = -1;
		// Only dpi ids 2, 3 and 4 set the animal atlases to dpi id 3; any other id leaves them at
		// -1.
		if (Config.dpiId == 4 || Config.dpiId == 3 || Config.dpiId == 2 ) animalDpiId = 3;

		myHorseAtlasTasks = new TextureAtlasLoadTask[2];
		myHorseSources = new Source[2];		
		TextureAtlasLoadTask task = new TextureAtlasLoadTask(myYoStage.getRenderer(), "horse");
		task.dpiId = animalDpiId;
		task.loadMode = 1;
		myHorseAtlasTasks[0] = task;
		task = new TextureAtlasLoadTask(myYoStage.getRenderer(), "cow");
		task.dpiId = animalDpiId;
		task.loadMode = 1;
		myHorseAtlasTasks[1] = task; 
				
		myRootPart.init();
		// Control.init runs doInit once, so the first validate does not run it again.
		init();
	}

	protected void doInit () {
	}
	
	/**
	 * The root part adds its tasks before the subclass hook adds its own, so the subclass's tasks
	 * come later in the composite.
	 */
	public final Task2 createPreloadTask (YoStage yoStage) {
		CompositeTask task = new CompositeTask();
		task.setName(task.getName() + "Landscape, " + name);
		myRootPart.contributePreloadTask(task, yoStage);
		doContributePreloadTask(task, yoStage);
		return task;
	}
	
	@Override
	protected void doDispose () {
		// Disposes both atlases and both built sources, then nulls the arrays; a horse request
		// still in flight sees the null array and answers null.
		TextureAtlas atlas;
		
		atlas = myHorseAtlasTasks[0].getAtlas();
		if (atlas != null) atlas.dispose();
		atlas = myHorseAtlasTasks[1].getAtlas();
		if (atlas != null) atlas.dispose();
				
		myHorseAtlasTasks = null;
		
		Source source;
		
		source = myHorseSources[0];
		if (source != null) source.dispose();
		source = myHorseSources[1];
		if (source != null) source.dispose();
		
		myHorseSources = null;
		
		myYoStage = null;
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay (boolean value) {
		myRootPart.setPlay(value);
	}
	
	public final void attach (ILandscapeHost host) {
		attach(host, null);
	}
	
	/**
	 * The info listeners are added only when an info is passed in; the stage model listener is
	 * always added and is removed in detach.
	 */
	public final void attach (ILandscapeHost host, LandscapeInfo info__) {
		myHost = host;
		invalidate();
		
		doAttach();
		myRootPart.attach();
		if (info__ != null) {
			info = info__;
			info.onChange.add(onInfoChange);
			info.getOptions().onChange.add(onOptionsChange);
		}
		getStageModel().onChange.add(onStageModelChange);
	}
	
	/**
	 * Undoes attach in reverse order, ending with the subclass hook after the host is cleared.
	 */
	public final void detach () {
		getStageModel().onChange.remove(onStageModelChange);
		if (info != null) {
			info.onChange.remove(onInfoChange);
			info.getOptions().onChange.remove(onOptionsChange);
		}
		
		myRootPart.detach();
		myHost = null;
		
		doDetach();
	}
	
	@Override
	protected void doBeforeChildrenDispose () {
		myRootPart.dispose();
	}
	
	protected void doContributePreloadTask (CompositeTask ownerTask, YoStage yoStage) {
	}
	
	protected void doAttach () {
	}
	
	protected void doDetach () {
	}
	
	protected void doStageModelChange (YoStageModelDelta delta) {
	}
	
	/**
	 * A call with the same size does nothing; any new size stores the size and invalidates, so
	 * doLayout runs again.
	 */
	public final void setViewport (int width, int height) {
		if (myViewportWidth != width || myViewportHeight != height) {
			if (Float.isNaN(width) || Float.isNaN(height)) {
				Log2.warning("Landscape.setViewWidth(), unexpected input, viewportWidth=" + width + ", viewportHeight=" + height);
				return;
			}
			
			myViewportWidth = width;
			myViewportHeight = height;
			invalidate();
		}
	}
	
	public float getViewportWidth () {
		return myViewportWidth;
	}
	
	public float getViewportHeight () {
		return myViewportHeight;
	}
	
	@Override
	protected void doLayout () {
		
		// Layout needs a visible content, a host for the sky model and an attached land, and it
		// returns quietly if any is missing.
		if (!isContentVisible() || getHost() == null) return;
		
		if (!getLand().isAttached()) return;
		
		float vectorScale = myVectorScale;
		
		LandscapeInfo info = this.info;
		int W = myLandPart.getWidth();
		int H = myLandPart.getHeight();
		int horizonLevel = myLandPart.getSkyHorizonLevel();
		FloatRange skyLevelRange = myLandPart.getSkyLevelRange();
		boolean portrait = false;
		
		portrait = myViewportWidth < myViewportHeight;
		SkyModel skyModel = getHost().getStageModel().getSkyModel();
		LandscapeInfo.OrientationInfo orientation = null;
		if (portrait) orientation = info.getPortraitInfo();
		else orientation = info.getLandscapeInfo();
		
		// w1 is the longer viewport side and h1 the shorter; h1 later sets the sun azimuth width
		// of the sky.
		float w1 = Math.max(myViewportWidth, myViewportHeight);		
		float h1 = Math.min(myViewportWidth, myViewportHeight);
		
		float scale = 1;
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		if (wantSky()) {
			// By default the land width W is stretched to the longer viewport side.
			scale = w1 / W;
			
			if (!portrait && myYoStage.isParallaxEnabled()) {
				float vw2 = w1;
				// With parallax in landscape, the scaled land is widened by twice the x radius.
				// For example, 800 + 40 * 1.3333334 * 2 gives about 907.
				vw2 += myLandParallaxRadiusVector.x * getVectorScale() * 2;
				scale = vw2 / W;				
			}
			
			if (portrait) {
	 			FloatRange cameraXRange = this.info.getPortraitXRange();
	 			if (cameraXRange != null) {
	 				// In portrait the camera x range fills the viewport width; for example a 400
	 				// px viewport and a range from 100 to 900 give scale 0.5.
	 				scale = myViewportWidth / (cameraXRange.getEnd() - cameraXRange.getStart());
	 			}
	 		}
			
			// Fits the undisclosed area into the width and the height above the HUD, taking the
			// smaller fit but never less than the fit of W to the width. Example: viewport 800x600
			// with HUD 100 leaves 500; undisclosed 600x300 times 1.3333334 is 800x400, so the fits
			// are 1 and 1.25 and the smaller is 1; with W=1000 the floor is 0.8, so scale is 1.
			if (orientation != null && orientation.getUndisclosedSize() != null && myContentError == null) {
				Size undisclosedSize = orientation.getUndisclosedSize();
				if (myYoStage.getHudDisclosureY() == 0) Log2.severe("myYoStage.getHudDisclosureY() is 0");
				int visibleHeight = myViewportHeight - myYoStage.getHudDisclosureY();
				float scale1 = myViewportWidth / (undisclosedSize.width * vectorScale);				
				float scale2 = visibleHeight / (undisclosedSize.height * vectorScale);
				float scale3 = (scale1 > scale2 ? scale2 : scale1);
				float scale4 = (float) myViewportWidth / W;				
				scale3 = (scale3 < scale4 ? scale4 : scale3);
				scale = scale3; 
			}
			
			width = (int) (W * scale);
			height = (int) (H * scale);
			
			// The land is bottom-aligned first, and then the parallax margin and the pivot move it
			// down.
			y = myViewportHeight - height;
			
			if (myYoStage.isParallaxEnabled()) {
				y += myLandParallaxRadiusVector.y * vectorScale * scale;
			}
			int dy = 0;
			if (orientation != null && myContentError == null) {
				Point pivot = orientation.getPivot();
				// dy puts the pivot's y at the viewport bottom: the pivot lands at viewportHeight
				// - H*scale + (H - pivot.y*vs)*scale + pivot.y*vs*scale, which is viewportHeight.
				dy = (int) ((H - pivot.y * vectorScale) * scale);
				y += dy;
			}
			
			// sky bottom, in screen pixels
			int y0 = myViewportHeight;
			if (horizonLevel != -1) {
				horizonLevel = (int) (horizonLevel * scale);
				// The sky bottom is the scaled horizon measured from the land top without the
				// parallax margin, clamped to the scaled sky level range when one is given.
				y0 = horizonLevel + dy + myViewportHeight - height;
				
				if (skyLevelRange != null) {
					int y0Min = (int) (horizonLevel + skyLevelRange.getStart() * scale);
					int y0Max = (int) (horizonLevel + skyLevelRange.getEnd() * scale);
					if (y0 < y0Min) y0 = y0Min;
					if (y0 > y0Max) y0 = y0Max; 
				}
				
				// The land's full height grows or shrinks by the gap between the sky bottom and
				// the scaled horizon.
				height = height - horizonLevel + y0;
			}
			if (myYoStage.isParallaxEnabled()) {
				y0 += myLandParallaxRadiusVector.y * vectorScale * scale * 2;
			}
			// The sky bottom never goes below the land top plus the scaled horizon and never above
			// the screen top.
			y0 = (y0 > y + horizonLevel ? y + horizonLevel : y0); 
			y0 = (y0 < 0 ? 0 : y0);
			
			if (skyModel != null) {
				float skyScale = width / SkyModel.DEFAULT_WIDTH;
				if (StringUtils.equal(info.getType(), "picture")) {
					skyScale = Config.screenDpi / 160 * 1.2f;
				}
				// The sky model gets its size in its own units, which are screen pixels divided by
				// skyScale.
				float skyWidth = width / skyScale;   			   			
    			float skyHeight = y0 / skyScale;
    			skyModel.setScale(skyScale);
    			skyModel.setSize(skyWidth, skyHeight);
    			skyModel.setSunAzimuthWidth(h1 / skyScale);
			}
			
		}
		else {
			// Without sky the land covers the whole viewport plus the parallax margins; for
			// example vw 800, vh 600, W 1000 and H 500 give max(0.8, 1.2), so scale is 1.2.
			float vw = myViewportWidth;
			float vh = myViewportHeight;
			if (myYoStage.isParallaxEnabled()) {
				vh += myLandParallaxRadiusVector.y * vectorScale * 1 * 2;
				if (!portrait) {
					vw += myLandParallaxRadiusVector.x * vectorScale * 2;
				}
			}
			scale = Math.max(vw / W, vh / H);
			width = (int) (W * scale);
			height = (int) (H * scale);
 			if (myYoStage.isParallaxEnabled()) {
				y += myLandParallaxRadiusVector.y * vectorScale * scale;
			}
		}
		
		myLandPart.getDob().setX(x);
		myLandPart.getDob().setY(y);
				
		myLandPart.setScale(scale);
		
		myLandPart.setFullHeight(height);
			
		// myWidth and myHeight are updated before the root part lays out, and resize is sent only
		// after that layout, so listeners see parts that are already placed.
		boolean sizeChanged = (myWidth != width || myHeight != height);
		if (sizeChanged) {
			myWidth = width;
			myHeight = height;
		}
		
		if (myRootPart.isStarted()) {
			myRootPart.layout();
		}
		
		if (sizeChanged) {
			Event event = new Event("resize");
			onResize.dispatch(event);
		}
		
		float parallaxScaleOffset = 0;
		if (myYoStage.isParallaxEnabled()) {
			parallaxScaleOffset = myLandParallaxRadiusVector.x * vectorScale * scale;
		}
		
		// The scrollable width is the scaled land minus the viewport and both parallax margins,
		// and a share of it is kept aside for parallax scroll. Example: 1200 - 800 - 0 = 400; with
		// 0.1 the radius is 20, the distance 360 and the start -20, so scroll runs from -380 to
		// -20.
		myXScrollDistance = W * scale - myViewportWidth - 2 * parallaxScaleOffset;
		myLandParallaxScrollRadius = myXScrollDistance * myParallaxPercentOfScroll / 2;
		myXScrollDistance -= 2 * myLandParallaxScrollRadius;
		if (myXScrollDistance < 0)	myXScrollDistance = 0;		
		myXScrollStart = -(parallaxScaleOffset + myLandParallaxScrollRadius);
		myScrollX = 0;
		
		if (width > myViewportWidth) {
			// A land wider than the viewport starts centered, at start minus half the distance.
			myScrollX = myXScrollStart - myXScrollDistance / 2;
		}
				
		if (orientation != null) {
			Point pivot = orientation.getPivot();
			// Moves the scroll by the pivot's offset from the land center, then clamps it into the
			// scroll range.
			float pivotX = W / 2 - pivot.x * vectorScale;
			myScrollX += scale * pivotX;
			float xScrollMin = myXScrollStart - myXScrollDistance;
			
			if (myScrollX > myXScrollStart) myScrollX = myXScrollStart;
			else if (myScrollX < xScrollMin) myScrollX =  xScrollMin;					
		}
		
		// The parallax scroll is reset to zero, which is the value setScroll gives for the
		// centered position.
		myLandParallaxScroll = 0;
		
		reflectParallax();
	}

	public void onScroll (float dx, float dy) {
		// dy is ignored; this landscape only scrolls on x.
		setScroll(myScrollX + dx, 0);
	}

	public void setScrollXRatio (float value) {
		// A ratio of 0 gives the start and 1 gives the far end; the result is cut to whole pixels.
		setScroll((int) (myXScrollStart - myXScrollDistance * value), 0);
	}
	
	/**
	 * Clamps x into the range, then maps it linearly onto the parallax scroll: the start gives
	 * +radius, the center 0 and the far end -radius. With radius 20 and distance 360, x = -200
	 * gives ((-180/360) + 0.5) * 40 = 0.
	 */
	private void setScroll (float x, float y) {
		float xScrollMin = myXScrollStart - myXScrollDistance;
		
		if (x > myXScrollStart) {
			x = myXScrollStart;
		}
		else
		if (x < xScrollMin) {
			x = xScrollMin;					
		}
		
		myScrollX = x;
		myLandParallaxScroll = 0;
		// With no scrollable width the parallax scroll stays 0 and nothing is divided by zero.
		if (myXScrollDistance != 0) {
			myLandParallaxScroll = ((myScrollX - myXScrollStart) / myXScrollDistance + 0.5f) * 2 * myLandParallaxScrollRadius;
		}
		
		reflectParallax();
	}
	
	protected void doInfoChange (LandscapeInfoDelta delta) {
	}

	protected void doOptionsChange () {
	}

	
	public void setWantSky (boolean value) {
		// Invalidates only on a real change, because wantSky picks which layout branch runs.
		if (myWantSky == value) return;
		myWantSky = value;
		invalidate();
	}

	@Override
	public boolean wantSky () {
		return myWantSky;
	}
	
	@Override
	public boolean wantSkyMist () {
		return true;
	}
	
	@Override
	public boolean wantMist () {
		return false;
	}

	@Override
	public float getSunShineThroughLevel (float x, float y, float sunAzimWidth) {
		return doGetSunShineThroughLevel(x, y, sunAzimWidth);
	}

	/**
	 * Samples nine points, the given one and eight on a circle of radius sunAzimWidth. Only points
	 * above the horizon's screen y add anything, each adding 1 minus its land alpha. The sum times
	 * 4/9 is capped at 1, so three uncovered points above the horizon (12/9) already give full
	 * shine.
	 */
	protected float doGetSunShineThroughLevel (float x, float y, float sunAzimWidth) {
		
		Point p = myTempPoint;
		p.x = 0;
		p.y = (int) (info.getHorizonLevel() * getVectorScale());
		p = DisplayUtil.localToGlobal(myLandPart.getDob(), p);
		
		float y1 = p.y; 
		
		float level = 0;
		int n = 9;
		// sample the given point and 8 points on a circle around it
		for (int i = 0; i < n; ++i) {
			if (i == 0) {
				p.x = x;
				p.y = y;
			}			
			else {
				// For i from 1 to 8 the angle steps by 45 degrees, starting at 0.
				float a = (float) ((Math.PI * 2) * (i - 1) / (n - 1));
				p.x = (float) (x + sunAzimWidth * Math.sin(a));
				p.y = (float) (y + sunAzimWidth * Math.cos(a));
			}
			
			if (Math.ceil(p.y) <= y1 - 1) {
				float alpha = doGetLandPointAlpha(p.x, p.y);
				level += 1 - alpha;
			}
		}
		float shineThrough = level * 4 / n;
		shineThrough = Math.min(1, shineThrough);
		return shineThrough;
	}
	
	/**
	 * Maps the screen point into land coordinates, takes away the parallax shift at the sky's
	 * distance, and scales by 0.75 before testing the sky line. The result is only ever 1 when
	 * covered and 0 otherwise.
	 */
	protected float doGetLandPointAlpha (float x, float y) {
		Point p = myTempPoint;

		p.x = x;
		p.y = y;
		p = DisplayUtil.globalToLocal(myLandPart.getDob(), p, p);
		
		Point shift = projectShiftAtDistance(getHost().getStageModel().getSkyModel().getDistance());
		p.x -= shift.x; 
		p.y -= shift.y;
		
		p.x *= 0.75f;
		p.y *= 0.75f;
		
		if (skyLine != null && skyLine.isCovered(p)) {
			return 1;
		}
		return 0;
	}
		
	public void setupScreenshot (String path) {
	}

	public void setupVideoCapture (String path) {
	}
	
	public void setParallaxFocalLength (float value) {
		if (myParallaxFocalLength == value) return;
		myParallaxFocalLength = value;
	}
	
	public void setParallaxDistanceToLand (float value) {
		if (myParallaxDistanceToLand == value) return;
		myParallaxDistanceToLand = value;
	}
	
	public void setParallaxRotation (float xr, float yr) {
		// The sine keeps each offset within the radius; an unchanged result returns early so parts
		// are not moved again.
		float x = (float) (Math.sin(xr) * myLandParallaxRadiusVector.x);
		float y = (float) (Math.sin(yr) * myLandParallaxRadiusVector.y);
		if (myLandParallaxVector.x == x && myLandParallaxVector.y == y) return;

		myLandParallaxVector.x = x;
		myLandParallaxVector.y = y;
		reflectParallax();		
	}
	
	/**
	 * Takes effect only at the next layout and the next parallax change, since nothing is
	 * invalidated here.
	 */
	public void setLandParallaxRadiusVector (float x, float y) {
		myLandParallaxRadiusVector.x = x;
		myLandParallaxRadiusVector.y = y;
	}
	
	public void setParallaxPercentOfScroll (float value) {
		myParallaxPercentOfScroll = value;
	}
	
	protected void reflectParallax () {
		deepReflectParallax(myRootPart);
		onParallaxChange.dispatch(null);
	}

	/**
	 * Goes down the tree while a part has no display object or leaves parallax to its descendants;
	 * a part that handles parallax itself ends the walk for its subtree.
	 */
	private void deepReflectParallax (LandscapePart part) {
		if (part == null) return;
		if (part.isParallaxSetInDescendant() || part.getDob() == null) {
			ArrayList<LandscapePart> children = part.myChildren;
			int n = children.size();
			for (int i = 0; i < n; i++) {
				deepReflectParallax(children.get(i));
			}
		}
		else {
			part.reflectParallax();
		}
		
	}

	public Point projectShiftAtDistance (float distance) {
		// Returns the same shared Point on every call, so callers must read or copy it before
		// calling again.
		Point p = myParallaxProjectResult;
		// The base shift is the scroll turned into land units; a NaN distance returns just this,
		// with no parallax.
		p.x = myScrollX / myLandPart.getScale();
		p.y = 0;
		if (Float.isNaN(distance)) return p;
		// The spread factor is 1 at the land's own distance and falls for farther objects; with
		// focal length 1 and land distance 500, an object at 1000 gets 501/1001, about 0.5.
		float spreadFactor = (myParallaxDistanceToLand + myParallaxFocalLength) / (myParallaxFocalLength + distance);
		if (myYoStage.isParallaxEnabled()) {
			p.x -= myLandParallaxVector.x * getVectorScale() * spreadFactor;
			p.y -= myLandParallaxVector.y * getVectorScale() * spreadFactor;
		}
		p.x += spreadFactor * (myLandParallaxScroll / myLandPart.getScale());
		return p;
	}

	public Source getHorseSource (int index) {
		return myHorseSources[index];
	}
	
	/**
	 * Answers at once from the cache, or asks a finished task directly; otherwise it waits for the
	 * finish signal, and the listener removes itself so it runs once. The task is started only if
	 * it is not already running, so requests that overlap share one load.
	 */
	public void requestHorseSource (final int index, final Source.ReadyListener callback) {
		if (myHorseSources[index] != null) {
			callback.onReady(myHorseSources[index]);
			return;
		}
		final TextureAtlasLoadTask task = myHorseAtlasTasks[index];
		if (task.isFinished()) {
			requestHorseSource(index, task, callback);
			return;
		}
		task.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent (Event e) {
				task.onFinishSignal.remove(this);
				requestHorseSource(index, task, callback);
			}});		
		if (!task.isRunning()) task.start(); 
	}

	/**
	 * A null atlas or a disposed landscape answers null; otherwise the source is built once per
	 * slot and then reused.
	 */
	private void requestHorseSource (final int index, TextureAtlasLoadTask task, final Source.ReadyListener callback) {
		task.requestAtlas(new TextureAtlasLoadTask.ReadyListener() {
			@Override
			public void onReady (TextureAtlas source) {
				if (source == null) {
					callback.onReady(null);
					return;
				}
				if (myHorseSources == null) { // disposed
					Log2.severe("myHorseSources is null");
					callback.onReady(null);
					return;
				}
				if (myHorseSources[index] == null) myHorseSources[index] = createHorseSource(index, source);
				callback.onReady(myHorseSources[index]);
			}});				
	}
	
	/**
	 * Each track becomes a clip whose frames are named as the track name, an underscore and the
	 * formatted frame index. Sizes and pivots are scaled by the texture's dpi scale relative to
	 * dpi id 1.
	 */
	private Source createHorseSource (int index, TextureAtlas horseAtlas) {
		Source source = null;
		if (horseAtlas != null) {
			ArrayList<MovieClip> clipList = new ArrayList<MovieClip>();
			Horse.TrackInfo[] trackInfo = null;
			if (index == 0) trackInfo = Horse.HORSE_TRACKS_INFO;					 
			else if (index == 1) trackInfo = Horse.COW_TRACKS_INFO;
			for (int i = 0; i < trackInfo.length; i++) {
				Horse.TrackInfo track = trackInfo[i];
				int n = track.nframes;
				Frame[] frameList = new Frame[n];  
				for (int j = 0; j < n; j++) {
					frameList[j] = horseAtlas.getFrame(track.name + "_" + NumberUtil.format(j));		
				}
				MovieClip clip = new MovieClip(frameList);
				clip.name = track.name;
				
			 	float factor = 1;
			 	float scale = 1;
			 	int dpi = frameList[0].getTexture().dpiId;
			 	 
			 	if (dpi != -1) { 
				 	int baseDpi = 1;
				 	factor = Config.getDpiScale(dpi) / Config.getDpiScale(baseDpi);
			 	}
															
				if (index == 0) {
					scale = 0.5f * factor;
				 	clip.setPivotX(57 * scale / 2);															
					clip.setPivotY(56 * scale);
					
					if (track.name == "turn") {
						clip.setPivotX(clip.getPivotX() + (22 * scale / 2));						
					} 
				}
				else if (index == 1) {
					scale = 0.25f * factor;
				 	clip.setPivotX(59 * scale);															
					clip.setPivotY(80 * scale);
					if (track.name == "turn") {
						clip.setPivotX(clip.getPivotX() + (64 * scale / 2));
						clip.setPivotY(clip.getPivotY() - 2 * scale);
					} 
				}
				clipList.add(clip);
			}
			source = new Source(clipList.toArray(new MovieClip[clipList.size()]));
		}
		return source;
	}
	
	/**
	 * Errors from the hooks are logged here instead of being thrown to the code that dispatched
	 * the stage model event.
	 */
	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent (Event e) {
			DataEvent data = (DataEvent) e;
			YoStageModelDelta delta = (YoStageModelDelta) data.data;
			try {
				doStageModelChange(delta);
				myRootPart.stageModelChange(delta);
			}
			catch (Exception e2) {
				Log2.error("Landscape.onStageModelChange(), landscape=" + Landscape.this + ", errorId=" + e2.getMessage() + "\nstack trace...\n" + StringUtils.getStackTrace(e2));
			}
		}
	};

	private EventListener onInfoChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			DataEvent event = (DataEvent) e;
			LandscapeInfoDelta delta = (LandscapeInfoDelta) event.data; 
			// The subclass hook runs before invalidate, so a new layout sees what the hook
			// changed.
			doInfoChange(delta);
			invalidate();
		}		
	};
	
	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			doOptionsChange();
		}		
	};
	
	public void specialEvent (String message) {
		myRootPart.specialEvent(message);
	}

	public final ILandscapeHost getHost () {
		return myHost;
	}

	public final LandscapeRootPart getRootPart () {
		return myRootPart;
	}
	
	public final LandPart getLand () {
		return myLandPart;
	}

	public final YoStageModel getStageModel () {
		return myYoStage.getModel();
	}
	
	public void setVectorScale (float value) {
		myVectorScale = value;
	}
	
	public float getVectorScale () {
		return myVectorScale;
	}
	
	/**
	 * Children are kept farthest first: the new object goes before the first visible child that is
	 * closer, and at the end if there is none. A child's pseudoZ, when not NaN, is used in place
	 * of its distance.
	 */
	public void nestAtDistance (Control parent, DisplayObject dob, float distance) {
		int n = parent.children.size();
		int i;
		// insert before the first visible child that is closer than the given distance
		for (i = 0; i < n; i++) {
			DisplayObject dob2 = parent.getChildAt(i);
			if (!dob2.isVisible()) {
				continue;
			}
			float distance2 = dob2.distance;
			if (!Float.isNaN(dob2.pseudoZ)) {
				distance2 = dob2.pseudoZ / pixelsPerMeter;
			}
			if (distance2 < distance) {
				break;
			}
		}
		parent.addChildAt(dob, i);		 
	}
	
	public boolean isSeasonLoading () {
		return mySeasonLoadRequestCounter != 0; 
	}
	
	/**
	 * Every start must be matched by one notifyOnSeasonLoadFinish call.
	 */
	public void notifyOnSeasonLoadStart () {
		mySeasonLoadRequestCounter++;
	}
	
	/**
	 * The finish event fires only when the last load that was still open finishes; a finish with
	 * no matching start throws.
	 */
	public void notifyOnSeasonLoadFinish (Task2 task) {
		mySeasonLoadRequestCounter--;
		if (mySeasonLoadRequestCounter < 0) throw new RuntimeException("mySeasonLoadRequestCounter < 0");
		if (mySeasonLoadRequestCounter == 0) onSeasonLoadFinish.dispatch(null);
	}

	public String getTextureDir () { 
		String t = dir;
		// The dpi subfolder is added under dir only when textureDpiDir is set.
		if (textureDpiDir != null)  t += "/" + textureDpiDir;
		return t;
	}
	
	protected void setContentError (Exception e) {
		// Listeners are told only when the error object changes; while an error is set, layout
		// ignores the undisclosed size and the pivot's y.
		if (myContentError == e) return;
		myContentError = e;
		onContentErrorChange.dispatch(null);
	}
	
	public void dispatchHostEvent (LandscapeHostEvent e) {
		onHostEvent.dispatch(e);
	}
	
	public Exception getContentError () {
		return myContentError;
	}

	public YoStage getYoStage () {
		return myYoStage;
	}
	
	public static void addHouseSmokePart (LandscapePart part, float x, float y, float z) {
		// The static DISABLE_SMOKE flag turns off all smoke parts added through this method.
		if (DISABLE_SMOKE) return;
		HouseSmokePart smoke = new HouseSmokePart(z);
		smoke.setLocation(x, y);
		part.add(smoke);
	}
	
	public void setClimateId (String value) {
		myClimateId = value;
	}

	/**
	 * @return null or the climate id 
	 */
	public String getClimateId () {
		return myClimateId;
	}

	@Override
	public String toString () {
		return super.toString() + ", info...\n" + info;
	}

}

/*
 * Holds the pixel geometry of a landscape's land layer. On attach it reads width, height, horizon
 * level and sky range from the landscape info and multiplies each by the landscape's vector scale.
 * The setters only mark the part invalid, and apply() runs layout() once for a whole batch of
 * changes. Scale changes go straight to the display object instead.
 */
package yo.lib.stage.landscape;

import rs.lib.FloatRange;
import rs.lib.display.DisplayObject;

import yo.lib.stage.landscape.parts.SpriteTreeSeasonBook;

public class LandPart extends LandscapePart {
	protected int myWidth = -1;
	protected int myHeight = -1;
	protected int myFullHeight;
	protected float myScale = 1;
	public SpriteTreeSeasonBook seasonBook;
	/**
	 * A value of -1 means no horizon level is set; the getter tests for this sentinel.
	 */
	private int mySkyHorizonLevel = -1;
	private FloatRange mySkyLevelRange = null;
	private boolean myIsValid = true;
	
	public LandPart (String id) {
		super(id);
	}
	
	@Override
	protected void doAttach() {
		// For example, an info width of 400 at scale 2 gives 800; the int casts drop fractions.
		float scale = getLandscape().getVectorScale();
		LandscapeInfo info = getLandscape().info;
		setSize((int)(info.getWidth() * scale), (int)(info.getHeight() * scale));
		setSkyHorizonLevel((int)(info.getHorizonLevel() * scale));
		// When the info has no sky range, the range stays null.
		if (info.getSkyLevelRange() != null) {
			setSkyLevelRange(new FloatRange(info.getSkyLevelRange().getStart() * scale, info.getSkyLevelRange().getEnd() * scale));
		}
	}
	
	public final void setSize(int width, int height) {
		myWidth = width;
		myHeight = height;
		invalidate();
	}
	
	public final void setSkyHorizonLevel (int level) {
		mySkyHorizonLevel = level;
		invalidate();
	}
	
	// Falls back to the full height when no horizon level was set
	public final int getSkyHorizonLevel () {
		return mySkyHorizonLevel == -1 ? myHeight : mySkyHorizonLevel;
	}
	
	public final void setSkyLevelRange (FloatRange range) {
		mySkyLevelRange  = range;
		invalidate();
	}
	
	public final FloatRange getSkyLevelRange () {
		return mySkyLevelRange;
	}
	
	public final int getWidth () {
		return myWidth;
	}
	
	public final int getHeight () {
		return myHeight;
	}
	
	public void setScale (float scale) {
		// The exact float comparison skips touching the display object when the scale is
		// unchanged.
		if (myScale == scale)
			return;
		myScale = scale;
		getDob().setScaleX(scale);
		getDob().setScaleY(scale);
	}
	
	public float getScale () {
		return myScale;
	}
	
	public void invalidate() {
		myIsValid = false;
	}
	
	public void apply() {
		if (!myIsValid) {
			// The flag is reset before layout(), so an invalidate() made during layout leaves the
			// part dirty for the next apply().
			myIsValid = true;
			layout();
		}
	}
	
	@Override
	public DisplayObject buildDobForKey(String key) {
		// Delegates to seasonBook, which must be assigned before this is called.
		return seasonBook.buildDobForKey(key);
	}
	
	public void setFullHeight(int value) {
		// An unchanged value returns early and avoids a needless relayout.
		if (myFullHeight == value)
			return;
		myFullHeight = value;
		invalidate();
	}

}

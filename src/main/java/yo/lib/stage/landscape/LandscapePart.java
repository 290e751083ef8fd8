package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.geom.Point;
import rs.lib.sound.SoundManager;
import rs.lib.task.CompositeTask;

import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A node of the landscape part tree. Calls from the landscape (attach, detach, play, layout, stage
 * model changes, special events, preload) reach the part first and then its children, in the
 * order they were added.
 *
 * A part without a display object of its own gets one on attach from its parent's
 * buildDobForKey(id); the root part builds an empty container, so its direct children are layers.
 * A null result leaves the part without a display object; it then uses its parent's content
 * container.
 */
public class LandscapePart {
	protected String myId;
	protected String myType;
	protected LandscapePart myParent;
	public ArrayList<LandscapePart> myChildren = new ArrayList<LandscapePart>();
	protected Landscape myLandscape;
	protected YoStageModel stageModel;

	private DisplayObject myDob;
	private boolean myIsDobBuilt;
	private boolean myIsAttached;
	private boolean myIsPlay;
	private float myDistance = Float.NaN;
	private float myParallaxDistance = Float.NaN;

	public LandscapePart(String id) {
		this(id, null);
	}

	public LandscapePart(String id, String type) {
		myId = id;
		myType = type;
	}

	public final String getId() {
		return myId;
	}

	public final String getType() {
		return myType;
	}

	public final LandscapePart getParent() {
		return myParent;
	}

	public final Landscape getLandscape() {
		return myLandscape;
	}

	/**
	 * A part added to an attached parent is attached at once.
	 */
	public void add(LandscapePart part) {
		part.myParent = this;
		myChildren.add(part);
		if (myLandscape != null) {
			part.setLandscape(myLandscape);
		}
		if (myIsAttached) {
			part.attach();
			if (myIsPlay) {
				part.setPlay(true);
			}
		}
	}

	public void remove(LandscapePart part) {
		int i = myChildren.indexOf(part);
		if (i == -1) {
			return;
		}
		if (part.myIsAttached) {
			part.detach();
		}
		myChildren.remove(i);
		part.myParent = null;
	}

	void setLandscape(Landscape landscape) {
		myLandscape = landscape;
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).setLandscape(landscape);
		}
	}

	public DisplayObject getDob() {
		return myDob;
	}

	/**
	 * A display object set here is kept across detach; one built on attach is removed and
	 * disposed on detach.
	 */
	public void setDob(DisplayObject dob) {
		myDob = dob;
		myIsDobBuilt = false;
		if (dob != null) {
			dob.distance = myDistance;
		}
	}

	/**
	 * The container children put their display objects into: the part's own display object when
	 * it is a container, else the parent's content container.
	 */
	public DisplayObjectContainer getContentContainer() {
		if (myDob instanceof DisplayObjectContainer) {
			return (DisplayObjectContainer) myDob;
		}
		return myParent == null ? null : myParent.getContentContainer();
	}

	/**
	 * Builds the display object of a child part named key; the parent is asked by default.
	 */
	public DisplayObject buildDobForKey(String key) {
		return myParent == null ? null : myParent.buildDobForKey(key);
	}

	public float getVectorScale() {
		return myLandscape.getVectorScale();
	}

	public SoundManager getSoundManager() {
		return myLandscape.getYoStage().getSoundManager();
	}

	public final boolean isAttached() {
		return myIsAttached;
	}

	public final boolean isPlay() {
		return myIsPlay;
	}

	/**
	 * Distance in meters from the viewer; the landscape orders display objects by it.
	 */
	public void setDistance(float value) {
		myDistance = value;
		if (myDob != null) {
			myDob.distance = value;
		}
	}

	public float getDistance() {
		return myDistance;
	}

	/**
	 * A part with a parallax distance has its display object moved by the landscape's parallax
	 * shift at that distance.
	 */
	public void setParallaxDistance(float value) {
		myParallaxDistance = value;
	}

	public float getParallaxDistance() {
		return myParallaxDistance;
	}

	public boolean isParallaxSetInDescendant() {
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			LandscapePart child = myChildren.get(i);
			if (!Float.isNaN(child.myParallaxDistance) || child.isParallaxSetInDescendant()) {
				return true;
			}
		}
		return false;
	}

	public final void init() {
		doInit();
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).init();
		}
	}

	public final void contributePreloadTask(CompositeTask task, YoStage yoStage) {
		doContributePreloadTask(task, yoStage);
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).contributePreloadTask(task, yoStage);
		}
	}

	public final void attach() {
		if (myIsAttached) {
			return;
		}
		myIsAttached = true;
		stageModel = myLandscape.getStageModel();
		if (myDob == null && myParent != null) {
			DisplayObject dob = myParent.buildDobForKey(myId);
			if (dob != null) {
				myDob = dob;
				myIsDobBuilt = true;
				if (dob.name == null) {
					dob.name = myId;
				}
				dob.distance = myDistance;
			}
		}
		if (myDob != null && myDob.parent == null && myParent != null) {
			DisplayObjectContainer container = myParent.getContentContainer();
			if (container != null) {
				container.addChild(myDob);
			}
		}
		doAttach();
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).attach();
		}
		if (!Float.isNaN(myParallaxDistance)) {
			reflectParallax();
		}
	}

	public final void detach() {
		if (!myIsAttached) {
			return;
		}
		if (myIsPlay) {
			setPlay(false);
		}
		for (int i = myChildren.size() - 1; i >= 0; i--) {
			myChildren.get(i).detach();
		}
		doDetach();
		if (myIsDobBuilt) {
			if (myDob.parent != null) {
				myDob.parent.removeChild(myDob);
			}
			myDob.dispose();
			myDob = null;
			myIsDobBuilt = false;
		}
		stageModel = null;
		myIsAttached = false;
	}

	public final void setPlay(boolean value) {
		if (myIsPlay == value) {
			return;
		}
		myIsPlay = value;
		doPlay(value);
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).setPlay(value);
		}
	}

	public void layout() {
		doLayout();
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).layout();
		}
	}

	public final void stageModelChange(YoStageModelDelta delta) {
		if (!myIsAttached) {
			return;
		}
		doStageModelChange(delta);
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).stageModelChange(delta);
		}
	}

	public final void specialEvent(String message) {
		doSpecialEvent(message);
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).specialEvent(message);
		}
	}

	public final void reflectParallax() {
		if (myDob != null && !Float.isNaN(myParallaxDistance)) {
			Point p = myLandscape.projectShiftAtDistance(myParallaxDistance);
			myDob.setX(p.x);
			myDob.setY(p.y);
		}
		doReflectParallax();
	}

	/**
	 * Detaches the part and its children and disposes their display objects.
	 */
	public final void dispose() {
		DisplayObject dob = myDob;
		detach();
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			myChildren.get(i).dispose();
		}
		doDispose();
		if (dob != null) {
			dob.dispose();
		}
	}

	protected void doInit() {
	}

	protected void doContributePreloadTask(CompositeTask task, YoStage yoStage) {
	}

	protected void doAttach() {
	}

	protected void doDetach() {
	}

	protected void doPlay(boolean value) {
	}

	protected void doLayout() {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	protected void doSpecialEvent(String message) {
	}

	protected void doReflectParallax() {
	}

	protected void doDispose() {
	}
}

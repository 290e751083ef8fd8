/*
 * Shows one tappable coloured quad for each unfound egg of the hunt that belongs to this
 * landscape, at the given places. While attached, the part listens to the egg hunt model and to
 * the stage's day and light changes. Model and day changes rebuild the eggs from scratch through
 * update, while a light-only change just recolours them. clear is the shared teardown, so
 * detaching leaves no quads or tap listeners behind.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Quad;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.TapListener;
import rs.lib.util.StringUtils;

import yo.lib.effects.eggHunt.Egg;
import yo.lib.effects.eggHunt.EggHuntModel;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The eggs of the hunt hidden in this landscape, one at each place (vector units of the parent
 * part), shown while the hunt is open. A tap on an egg finds it.
 */
public class EggHuntPart extends LandscapePart {
	private static final int[] COLORS = new int[] {0xE04848, 0xF0C030, 0x48A0E0, 0xB060D0, 0xF08030};
	private static final float EGG_WIDTH = 8;
	private static final float EGG_HEIGHT = 10;

	private float[][] myPlaces;
	private DisplayObjectContainer myContainer;
	private ArrayList<TapListener> myTapListeners = new ArrayList<TapListener>();
	/**
	 * A 4x5 colour transform for the part's distance, filled by the stage model and copied into
	 * each quad.
	 */
	private float[] myCtv = new float[20];

	private EventListener onModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public EggHuntPart(float[][] places) {
		super("eggs");
		setDistance(30);
		myPlaces = places;
		myContainer = new DisplayObjectContainer();
		myContainer.name = "eggs";
		setDob(myContainer);
	}

	@Override
	protected void doAttach() {
		stageModel.eggHuntModel.onChange.add(onModelChange);
		update();
	}

	@Override
	protected void doDetach() {
		stageModel.eggHuntModel.onChange.remove(onModelChange);
		clear();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// The hunt opens and closes with the day.
		if (delta.all || delta.day) update();
		else if (delta.light) updateLight();
	}

	private void updateLight() {
		stageModel.findColorTransform(myCtv, getDistance());
		for (int i = 0; i < myContainer.children.size(); i++) {
			applyCt(myContainer.getChildAt(i));
		}
	}

	private void applyCt(DisplayObject dob) {
		System.arraycopy(myCtv, 0, dob.requestColorTransform(), 0, myCtv.length);
		dob.applyColorTransform();
	}

	private void clear() {
		for (int i = 0; i < myTapListeners.size(); i++) {
			myTapListeners.get(i).detach();
		}
		myTapListeners.clear();
		// This loop ends only if disposing a child takes it out of the container.
		while (myContainer.children.size() != 0) {
			myContainer.getChildAt(0).dispose();
		}
	}

	private void update() {
		clear();
		final EggHuntModel model = stageModel.eggHuntModel;
		// A closed hunt leaves the container empty after the clear above.
		if (!model.isEnabled()) return;
		stageModel.findColorTransform(myCtv, getDistance());
		float vs = getVectorScale();
		String landscapeId = getLandscape().info.getId();
		Egg[] eggs = model.getEggs();
		int place = 0;
		// Places are used in order by the eggs of this landscape, found or not, so each egg keeps
		// its spot. For example, with eggs A, B (another landscape), C (found) and D and three
		// places, A gets place 0, C uses place 1 unseen, and D gets place 2 in colour 0xB060D0
		// from index 3. Eggs beyond the last place are not shown.
		for (int i = 0; i < eggs.length && place < myPlaces.length; i++) {
			final Egg egg = eggs[i];
			if (!StringUtils.equal(egg.landscapeId, landscapeId)) continue;
			float[] p = myPlaces[place];
			place++;
			if (egg.found) continue;
			Quad quad = new Quad();
			quad.setColor(COLORS[i % COLORS.length]);
			quad.setSize(EGG_WIDTH * vs, EGG_HEIGHT * vs);
			quad.setX(p[0] * vs);
			quad.setY(p[1] * vs);
			applyCt(quad);
			quad.setInteractive(true);
			TapListener tapListener = new TapListener();
			tapListener.attach(quad, new TapListener.Callback() {
				@Override
				public void handle(TouchEvent e) {
					model.foundEgg(egg);
				}
			});
			myTapListeners.add(tapListener);
			myContainer.addChild(quad);
		}
	}
}

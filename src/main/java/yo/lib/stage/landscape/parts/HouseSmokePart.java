/*
 * Animates chimney smoke as a list of quads that live four seconds each. While attached and
 * playing, the ticker calls tick with the elapsed seconds. tick ages, grows, moves and fades each
 * puff, drops expired ones and emits a new one every 0.4 s, so about ten are alive at once. The
 * container sits at the chimney location times the vector scale, set once on attach, so
 * setLocation must come before attach. Puff colours follow the stage light through one shared
 * colour transform.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.display.ColorTransform;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Quad;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Ticker;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

/**
 * Chimney smoke: puffs rise from the chimney, grow, fade out and drift with the (gusty) wind. The
 * location is in vector units of the parent part.
 */
public class HouseSmokePart extends LandscapePart {
	private static final float PUFF_LIFE = 4;
	private static final float PUFF_INTERVAL = 0.4f;
	private static final int PUFF_COLOR = 0xD8D8D8;

	private float myX;
	private float myY;
	private DisplayObjectContainer myContainer;
	private DynamicWindModel myWindModel;
	private Ticker myTicker;
	private ArrayList<Puff> myPuffs = new ArrayList<Puff>();
	private float myEmitDelay = 0;
	/**
	 * Identity until attach fills it with the light for the part's distance.
	 */
	private float[] myCtv = ColorTransform.identity(new float[20]);

	private static class Puff {
		Quad quad;
		float age;
	}

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			tick(myTicker.delta / 1000f);
		}
	};

	public HouseSmokePart(float z) {
		super("smoke");
		setDistance(z);
		myContainer = new DisplayObjectContainer();
		myContainer.name = "smoke";
		setDob(myContainer);
		// Ticks every 40 ms scaled by Log2.timeScale; doPlay starts it only while attached, and
		// detach stops it.
		myTicker = new Ticker((long) (40 * Log2.timeScale));
		myTicker.onTick.add(onTick);
	}

	public void setLocation(float x, float y) {
		myX = x;
		myY = y;
	}

	@Override
	protected void doAttach() {
		float vs = getVectorScale();
		myContainer.setX(myX * vs);
		myContainer.setY(myY * vs);
		myWindModel = new DynamicWindModel();
		myWindModel.setStageModel(stageModel);
		updateLight();
		doPlay(isPlay());
	}

	@Override
	protected void doDetach() {
		myTicker.stop();
		myWindModel.dispose();
		myWindModel = null;
	}

	@Override
	protected void doPlay(boolean value) {
		// Play may change while the part is detached; attach applies it.
		if (myWindModel == null) return;
		myWindModel.setPlay(value);
		myTicker.setRunning(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	@Override
	protected void doDispose() {
		myTicker.onTick.remove(onTick);
		myTicker.stop();
		myPuffs.clear();
	}

	private void updateLight() {
		stageModel.findColorTransform(myCtv, getDistance());
		int n = myPuffs.size();
		for (int i = 0; i < n; i++) {
			applyCt(myPuffs.get(i).quad);
		}
	}

	private void applyCt(Quad quad) {
		float[] v = quad.requestColorTransform();
		System.arraycopy(myCtv, 0, v, 0, v.length);
		quad.applyColorTransform();
	}

	private void tick(float dt) {
		float vs = getVectorScale();
		float wind = myWindModel.getSpeed();
		// Walks backwards so removing a puff does not skip the next one.
		for (int i = myPuffs.size() - 1; i >= 0; i--) {
			Puff puff = myPuffs.get(i);
			puff.age += dt;
			if (puff.age >= PUFF_LIFE) {
				myPuffs.remove(i);
				myContainer.removeChild(puff.quad);
				puff.quad.dispose();
				continue;
			}
			float k = puff.age / PUFF_LIFE;
			Quad quad = puff.quad;
			// Grows from 4 to 20 units over the life; at age 2 s, k is 0.5, the size 12 units and
			// the alpha 0.35.
			float size = (4 + 16 * k) * vs;
			// Rises 12 units a second; the wind (m/s) carries it 3 units a second per m/s.
			quad.setX(quad.getX() + (wind * 3 * vs) * dt - (size - quad.getWidth()) / 2);
			// Subtracting half the size change keeps the puff centred as it grows, here and in x
			// above.
			quad.setY(quad.getY() - 12 * vs * dt - (size - quad.getHeight()) / 2);
			quad.setSize(size, size);
			quad.setAlpha(0.7f * (1 - k));
		}

		myEmitDelay -= dt;
		// The delay starts at 0, so the first tick emits a puff at once.
		if (myEmitDelay <= 0) {
			myEmitDelay = PUFF_INTERVAL;
			Puff puff = new Puff();
			Quad quad = new Quad();
			quad.setColor(PUFF_COLOR);
			float size = 4 * vs;
			quad.setSize(size, size);
			// A new puff is centred on the chimney location with its bottom edge at it.
			quad.setX(-size / 2);
			quad.setY(-size);
			quad.setAlpha(0.7f);
			applyCt(quad);
			puff.quad = quad;
			myPuffs.add(puff);
			myContainer.addChild(quad);
		}
	}
}

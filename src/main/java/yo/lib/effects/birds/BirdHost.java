package yo.lib.effects.birds;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.display.ColorTransform;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Frame;
import rs.lib.display.MovieClip;
import rs.lib.display.TextureRegion;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.SoundManager;
import rs.lib.util.Ticker;

/**
 * A band in which birds fly across, one flapping clip each, from one side to the other. While
 * playing, a new bird starts now and then until the max number is in the air; a bird that leaves
 * the band is removed.
 */
public class BirdHost extends DisplayObjectContainer {
	/**
	 * Speed range in pixels per second.
	 */
	public float birdsMinSpeed = 20;
	public float birdsMaxSpeed = 20;
	public float birdsScale = 1;
	/**
	 * Colour transform for every bird, applied by ctvUpdated().
	 */
	public float[] ctv = ColorTransform.identity(new float[20]);

	private Frame[] myFrames;
	private String myBirdType = "crow";
	private int myBirdsMaxNumber = 0;
	private float myWidth;
	private float myHeight;
	private float myFlapFps = 10;
	private boolean myIsPlay = false;
	private Ticker myTicker;
	private ArrayList<Bird> myBirds = new ArrayList<Bird>();
	/**
	 * Seconds until the next bird may start.
	 */
	private float myLaunchDelay = 0;

	private static class Bird {
		MovieClip clip;
		float speed;
		float phase;
	}

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			tick(myTicker.delta / 1000f);
		}
	};

	/**
	 * The birds fly silently; the sound manager is not used.
	 */
	public BirdHost(TextureRegion[] textures, SoundManager soundManager) {
		myFrames = new Frame[textures.length];
		for (int i = 0; i < textures.length; i++) {
			myFrames[i] = new Frame(textures[i].name, textures[i]);
		}
		myTicker = new Ticker((long) (40 * Log2.timeScale));
		myTicker.onTick.add(onTick);
	}

	/**
	 * Sets the band size and the wing beat rate in frames per second.
	 */
	public void init(float width, float height, int flapFps) {
		myWidth = width;
		myHeight = height;
		myFlapFps = flapFps;
	}

	public void setBirdType(String value) {
		myBirdType = value;
	}

	public void setBirdsMaxNumber(int value) {
		myBirdsMaxNumber = value;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (value) myTicker.start();
		else myTicker.stop();
	}

	public void ctvUpdated() {
		int n = myBirds.size();
		for (int i = 0; i < n; i++) {
			applyCt(myBirds.get(i).clip);
		}
	}

	private void applyCt(MovieClip clip) {
		float[] v = clip.requestColorTransform();
		System.arraycopy(ctv, 0, v, 0, v.length);
		clip.applyColorTransform();
	}

	private void tick(float dt) {
		for (int i = myBirds.size() - 1; i >= 0; i--) {
			Bird bird = myBirds.get(i);
			MovieClip clip = bird.clip;
			clip.setX(clip.getX() + bird.speed * dt);
			bird.phase += dt * myFlapFps;
			clip.gotoFrame((int) bird.phase % clip.getFrameCount());
			float margin = clip.getWidth();
			if (clip.getX() < -margin || clip.getX() > myWidth + margin) {
				myBirds.remove(i);
				removeChild(clip);
				clip.dispose();
			}
		}

		myLaunchDelay -= dt;
		if (myLaunchDelay <= 0 && myBirds.size() < myBirdsMaxNumber && myFrames.length != 0) {
			launchBird();
			myLaunchDelay = (float) (1 + 4 * Math.random());
		}
	}

	private void launchBird() {
		Bird bird = new Bird();
		MovieClip clip = new MovieClip(myFrames);
		clip.name = myBirdType;
		clip.setScaleX(birdsScale);
		clip.setScaleY(birdsScale);
		bird.clip = clip;
		bird.phase = (float) (Math.random() * myFrames.length);
		bird.speed = (float) (birdsMinSpeed + Math.random() * (birdsMaxSpeed - birdsMinSpeed));
		// Half of the birds fly from right to left.
		float margin = clip.getWidth();
		if (Math.random() < 0.5) {
			bird.speed = -bird.speed;
			clip.setX(myWidth + margin);
		}
		else {
			clip.setX(-margin);
		}
		clip.setY((float) (Math.random() * Math.max(0, myHeight - clip.getHeight())));
		applyCt(clip);
		myBirds.add(bird);
		addChild(clip);
	}

	@Override
	protected void doDispose() {
		myTicker.onTick.remove(onTick);
		myTicker.stop();
		myBirds.clear();
		super.doDispose();
	}
}

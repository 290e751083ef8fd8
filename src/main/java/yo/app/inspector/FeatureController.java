package yo.app.inspector;

import java.util.Date;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;

import yo.app.AppController;

/**
 * Moves the app's moment: seeking by drag, playing the day forward after a double tap, and back
 * to live. Runs on the GL thread.
 */
public class FeatureController {
	/**
	 * Hours the moment moves per second of playback.
	 */
	private static final float PLAY_HOURS_PER_SECOND = 2;
	/**
	 * Playback stops by itself after a whole day.
	 */
	private static final long PLAY_DURATION_MS = 24 * 3600000L;

	/**
	 * Dispatched when playback starts or stops.
	 */
	public ChangeNotifier onChange = new ChangeNotifier();

	private AppController app;
	private boolean myIsPlaying = false;
	private long myPlayStartMs;
	private long myPlayStartTimeMs;
	private EventListener frameListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			long elapsed = (long)((System.currentTimeMillis() - myPlayStartMs) * PLAY_HOURS_PER_SECOND * 3600f);
			if (elapsed >= PLAY_DURATION_MS) {
				elapsed = PLAY_DURATION_MS;
			}
			seek(myPlayStartTimeMs + elapsed);
			if (elapsed == PLAY_DURATION_MS) {
				stopPlayback();
			}
		}
	};

	public FeatureController(AppController app) {
		this.app = app;
	}

	/**
	 * Called every minute while the app is in the background: a live moment is brought up to now.
	 */
	public void tick() {
		app.getModel().getMomentModel().moment.update();
	}

	/**
	 * Shows the given time (ms since the epoch, GMT); stops playback.
	 */
	public void setTime(long time) {
		stopPlayback();
		seek(time);
	}

	public void startPlayback() {
		if (myIsPlaying) {
			return;
		}
		myIsPlaying = true;
		myPlayStartMs = System.currentTimeMillis();
		myPlayStartTimeMs = app.getModel().getMomentModel().moment.getDate().getTime();
		app.threadController.getTicker().add(frameListener);
		onChange.dispatch(new Event("change"));
	}

	public void stopPlayback() {
		if (!myIsPlaying) {
			return;
		}
		myIsPlaying = false;
		app.threadController.getTicker().remove(frameListener);
		onChange.dispatch(new Event("change"));
	}

	/**
	 * Back to the live moment.
	 */
	public void reset() {
		stopPlayback();
		Moment moment = app.getModel().getMomentModel().moment;
		moment.setLive();
		moment.apply();
	}

	/**
	 * True while the day plays.
	 */
	public boolean isActive() {
		return myIsPlaying;
	}

	public void dispose() {
		stopPlayback();
		app = null;
	}

	private void seek(long time) {
		Moment moment = app.getModel().getMomentModel().moment;
		// The moment takes local-field times.
		moment.setLocalTime(new Date(time + (long)(moment.getTimeZone() * 3600000f)));
		moment.apply();
	}
}

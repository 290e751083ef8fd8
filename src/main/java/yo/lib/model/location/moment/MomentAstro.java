/*
 * Keeps the sun and moon state for a MomentModel's moment date and location. setEnabled(true)
 * creates the Ticker and SunMoonStateComputer on first use, exposes the computer's state as
 * sunMoonState, and subscribes to location changes, moment changes and timer ticks. Each of these
 * only invalidates: it marks the state stale and sets the astro flag on the host's delta. The work
 * happens in apply, which recomputes through validate when stale; isNight calls apply first. Each
 * timer tick also applies the host and updates LifetimeFactory, and every computation restarts the
 * timer, which keeps running only while the moment is live or there is no location.
 */
package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.astro.SunMoonState;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.LifetimeFactory;
import rs.lib.util.TextUtils;
import rs.lib.util.Ticker;

import yo.lib.model.location.LocationInfo;

public class MomentAstro {
	private MomentModel myHost;

	/**
	 * Null until the first setEnabled(true), and set back to null by dispose; it is the computer's
	 * own state object.
	 */
	public SunMoonState sunMoonState;

	private SunMoonStateComputer mySunMoonStateComputer;

	private Ticker myLiveTimer;
	
	private EventListener onLocationChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};
	
	private EventListener onMomentChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};
	
	private EventListener onLiveTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			invalidate();
			myHost.apply();
			LifetimeFactory.getInstance().update();
		}
	};

	
	/**
	 * NaN turns the override off; any other value replaces the computed sun elevation after each
	 * computation.
	 */
	public float debugSunElevation = Float.NaN;

	/**
	 * Astro update delay
	 */
	private static long PLANETS_UPDATE_DELAY = 1 * 60 * 1000;

	private boolean myIsValid = false;
	
	/**
	 * Whether the moment and location changes are listened to and the live timer runs.
	 */
	private boolean myIsEnabled = false;

	public MomentAstro(MomentModel host) {
		myHost = host;
	}

	/**
	 * Disabling first removes the listeners and stops the timer while it still exists, since
	 * setEnabled(false) dereferences it.
	 */
	public void dispose() {
		setEnabled(false);
		
		if (myLiveTimer != null) {
			myLiveTimer = null;
		
			mySunMoonStateComputer = null;
			sunMoonState = null;
		}
	}
	
	/**
	 * Stopping first makes each computation restart the full delay instead of keeping an older
	 * countdown.
	 */
	private void updateLiveTimer() {
		myLiveTimer.stop();
		
		if (myHost.moment.isLive() || myHost.location == null) {
			myLiveTimer.start();
		}
	}

	/**
	 * Only marks the state stale; the computation waits until apply, so several changes in a row
	 * cost one computation.
	 */
	public void invalidate() {
		myIsValid = false;
		myHost.requestDelta().astro = true;
	}
	
	/**
	 * The flag is set even when validate had no location info, so nothing is retried until the
	 * next invalidate.
	 */
	public void apply() {
		if (!myIsValid) {
			validate();
			myIsValid = true;
		}
	}

	/**
	 * Computes the sun and moon state for the moment's date and the location's earth position.
	 */
	private void validate() {
		LocationInfo info = myHost.location.getInfo();
		if (info != null) {
			Date d = myHost.moment.getDate();
			mySunMoonStateComputer.setDate(d);
			mySunMoonStateComputer.setEarthPosition(info.getEarthPosition());

			// Applied after the computer has been given the new inputs, so the override wins over
			// the computed value.
			if(!Float.isNaN(debugSunElevation))
				sunMoonState.sun.elevation = debugSunElevation;

			updateLiveTimer();
		}
	}
	
	/**
	 * @return sun elevation is less than 0
	 */
	public boolean isNight() {
		// Requires setEnabled(true) to have run once, because the computer and sunMoonState are
		// created there.
		apply();
		return sunMoonState.sun.elevation < 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String s;
		// Returns null before the first enable and after dispose.
		if (sunMoonState == null) {
			s = null;
		} else {
			sb.append("sun \n").append(TextUtils.indent(sunMoonState.sun.toString()));
			StringBuilder sb1 = new StringBuilder();
			sb1.append(sunMoonState.moon);
			sb1.append("\nphase ").append(sunMoonState.moonPhase);
			sb1.append("\ngrows ").append(sunMoonState.isMoonGrowing);
			sb.append("\nmoon \n").append(TextUtils.indent(sb1.toString()));
			s = sb.toString();
		}
		return s;
	}
	
	/**
	 * Repeated calls with the same value do nothing. Disabling keeps the computer and timer, so a
	 * later enable reuses them.
	 */
	public void setEnabled(boolean v) {
		if (myIsEnabled != v) {
			myIsEnabled = v;
			if (!v) {
				myHost.location.onChange.remove(onLocationChange);
				myHost.moment.onChange.remove(onMomentChange);
				myLiveTimer.onTick.remove(onLiveTick);
				myLiveTimer.stop();
			} else {
				if (myLiveTimer == null) {
					myLiveTimer = new Ticker(PLANETS_UPDATE_DELAY);
					mySunMoonStateComputer = new SunMoonStateComputer();
					sunMoonState = mySunMoonStateComputer.state;
				}
				// Changes made while disabled were not heard, so the state is marked stale before
				// listening resumes.
				invalidate();
				myLiveTimer.onTick.add(onLiveTick);
				myHost.location.onChange.add(onLocationChange);
				myHost.moment.onChange.add(onMomentChange);
			}
		}
		
	}
}

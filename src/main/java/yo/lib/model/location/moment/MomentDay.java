/*
 * Keeps the sunrise, sunset and season for the local date of the host's moment at the host's
 * location, and computes them lazily. While enabled, events from the location and the moment only
 * mark it invalid. The work runs on the next apply(), which each getter calls first. validate()
 * keys the day by resolved location id plus local epoch day, and skips work when the key is
 * unchanged unless something forced a recompute. A recompute is reported through the host's delta
 * and onChange only when the key, a sun time or the season differs.
 */
package yo.lib.model.location.moment;

import java.util.Date;
import java.util.List;

import rs.lib.astro.SunCalculator;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geo.EarthPosition;
import rs.lib.time.DateUtils;
import rs.lib.util.StringUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.climate.SeasonMapItem;

/**
 * The local day of the host's moment at its location: sunrise, sunset and season. Recomputed on
 * apply() after the moment or location changed; onChange fires (and the host's delta gets day)
 * when the day, the location or one of the values changed.
 */
public class MomentDay {
	/**
	 * Sun elevation at sunrise and sunset, in degrees: the disc's upper edge with refraction.
	 */
	private static final double HORIZON_ELEVATION = -0.833;
	/**
	 * Ten minutes: one day is scanned in 144 steps.
	 */
	private static final long STEP_MS = 10 * 60 * 1000;

	public ChangeNotifier onChange = new ChangeNotifier();

	private MomentModel myHost;
	private boolean myIsEnabled = false;
	private boolean myIsValid = false;
	/**
	 * Starts true so the first validate() computes even though nothing was keyed yet.
	 */
	private boolean myIsForced = true;
	/**
	 * Resolved location id, a slash, then the epoch day of the local time, e.g. "gn:123/19500".
	 */
	private String myKey;
	private SunRiseSetTime mySunRiseSetTime = new SunRiseSetTime(null, null);
	private String mySeasonId;
	private String myDebugSeasonId;
	private SunCalculator mySunCalculator = new SunCalculator();

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Info changes (season map, season override) do not change the day key.
			myIsForced = true;
			invalidate();
		}
	};

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Only invalidates. A moment that moves within the same local day then matches the key
			// and costs nothing.
			invalidate();
		}
	};

	public MomentDay(MomentModel host) {
		myHost = host;
	}

	public void dispose() {
		setEnabled(false);
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		if (value) {
			myHost.location.onChange.add(onLocationChange);
			myHost.moment.onChange.add(onMomentChange);
			// Forced so that re-enabling recomputes, even when the key matches values computed
			// before it was disabled.
			myIsForced = true;
			invalidate();
		}
		else {
			myHost.location.onChange.remove(onLocationChange);
			myHost.moment.onChange.remove(onMomentChange);
		}
	}

	public void invalidate() {
		myIsValid = false;
	}

	public void apply() {
		if (myIsValid) return;
		// Set before validate() and dispatch, so a listener that calls a getter during onChange
		// gets the new values without a second run.
		myIsValid = true;
		if (validate()) {
			myHost.requestDelta().day = true;
			onChange.dispatch(new Event("change"));
		}
	}

	/**
	 * Returns true when something changed.
	 */
	private boolean validate() {
		LocationInfo info = myHost.location.getInfo();
		Date localTime = myHost.moment.getLocalTime();
		String key = myHost.location.getResolvedId() + "/" + DateUtils.epochDay(localTime);
		if (!myIsForced && StringUtils.equal(key, myKey)) return false;
		myIsForced = false;
		// A forced run with the same key counts as a change only if a sun time or the season
		// differs.
		boolean changed = !StringUtils.equal(key, myKey);
		myKey = key;

		SunRiseSetTime time = computeSunRiseSet(info, localTime);
		changed = changed || !equal(time.getSunrise(), mySunRiseSetTime.getSunrise()) || !equal(time.getSunset(), mySunRiseSetTime.getSunset());
		mySunRiseSetTime = time;

		String seasonId = findSeasonId(info, localTime);
		changed = changed || !StringUtils.equal(seasonId, mySeasonId);
		mySeasonId = seasonId;
		return changed;
	}

	/**
	 * Scans the local day in 10 minute steps for the horizon crossings and narrows each one
	 * down by halving.
	 */
	private SunRiseSetTime computeSunRiseSet(LocationInfo info, Date localTime) {
		if (info == null || info.getEarthPosition() == null || Float.isNaN(info.getTimeZone())) return new SunRiseSetTime(null, null);
		EarthPosition position = info.getEarthPosition();
		// Hours to milliseconds, e.g. 5.5 becomes 19,800,000.
		long tzMs = (long) (info.getTimeZone() * 3600000L);
		// The local day start is shifted back by the offset to give the scan start in GMT. For +2
		// hours, local midnight becomes 22:00 GMT on the previous day.
		long gmtStart = DateUtils.startOfDayMillis(localTime) - tzMs;
		Date sunrise = null;
		Date sunset = null;
		double prev = elevation(gmtStart, position);
		for (long t = gmtStart + STEP_MS; t <= gmtStart + 86400000L; t += STEP_MS) {
			double e = elevation(t, position);
			// Only the first crossing of each kind is kept. A day where the sun never crosses the
			// horizon leaves that value null.
			if (sunrise == null && prev < HORIZON_ELEVATION && e >= HORIZON_ELEVATION) {
				// findCrossing works in GMT; adding the offset back returns the time in the same
				// local form as localTime.
				sunrise = new Date(findCrossing(t - STEP_MS, t, position, true) + tzMs);
			}
			if (sunset == null && prev >= HORIZON_ELEVATION && e < HORIZON_ELEVATION) {
				sunset = new Date(findCrossing(t - STEP_MS, t, position, false) + tzMs);
			}
			prev = e;
		}
		return new SunRiseSetTime(sunrise, sunset);
	}

	private long findCrossing(long from, long to, EarthPosition position, boolean rising) {
		// Halving a 600,000 ms step down to at most one second takes 10 rounds.
		while (to - from > 1000) {
			long middle = (from + to) / 2;
			boolean above = elevation(middle, position) >= HORIZON_ELEVATION;
			// The end that lies past the horizon moves in: above when rising, below when setting.
			// to therefore stays just after the crossing.
			if (above == rising) to = middle; else from = middle;
		}
		return to;
	}

	private double elevation(long gmtMs, EarthPosition position) {
		mySunCalculator.setDate(new Date(gmtMs));
		return mySunCalculator.getSunPosition(position).elevation;
	}

	/**
	 * The debug season wins, then the location's own season, then the season map.
	 */
	private String findSeasonId(LocationInfo info, Date localTime) {
		if (myDebugSeasonId != null) return myDebugSeasonId;
		if (info == null) return null;
		String id = myHost.location.getSeasonId();
		if (id != null) return id;
		SeasonMap map = info.getSeasonMap();
		if (map == null) return null;
		List<SeasonMapItem> sequence = map.getSequence();
		if (sequence == null || sequence.size() == 0) return null;
		// The empty-sequence check above keeps this get from running on an empty list.
		return sequence.get(map.findSeasonIndex(localTime)).seasonId;
	}

	public SunRiseSetTime getSunRiseSetTime() {
		// Calls apply() first, so a getter can dispatch onChange before it returns.
		apply();
		return mySunRiseSetTime;
	}

	public String getSeasonId() {
		apply();
		return mySeasonId;
	}

	public void setDebugSeasonId(String value) {
		if (StringUtils.equal(myDebugSeasonId, value)) return;
		myDebugSeasonId = value;
		// Forced because the debug season is not part of the day key.
		myIsForced = true;
		invalidate();
	}

	private static boolean equal(Date a, Date b) {
		return a == null ? b == null : a.equals(b);
	}
}

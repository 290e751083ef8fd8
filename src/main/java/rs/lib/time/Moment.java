package rs.lib.time;

import java.util.Date;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;

/**
 * The time shown for a location: live (following the clock) or set to a local day or a local
 * time. Dates come in the two forms of DateUtils: getDate() is GMT-field (its local fields show
 * UTC, like DateUtils.getNow()), the local dates show the location's clock, that is GMT plus the
 * time zone in hours. Setters only record a change; apply() then tells onChange listeners once.
 */
public class Moment {
    /**
     * setLocalDay() shows the "day" part of the day, at this local hour.
     */
    private static final float DAY_PART_HOUR = 12;

    public ChangeNotifier onChange = new ChangeNotifier();

    private boolean myIsLive = true;
    private float myTimeZone = 0;
    /**
     * The local time while not live, as the ms of a local-field Date.
     */
    private long myLocalTimeMs;
    private String myDayPart;
    private boolean myIsChanged = false;

    /**
     * GMT-field date of the moment; a live moment gives the current time.
     */
    public Date getDate() {
        if (myIsLive) return DateUtils.getNow();
        return new Date(myLocalTimeMs - (long)(myTimeZone * 3600000f));
    }

    /**
     * The moment at the location's clock, a new Date on each call.
     */
    public Date getLocalTime() {
        if (myIsLive) return DateUtils.getNowOffset(myTimeZone);
        return new Date(myLocalTimeMs);
    }

    public long getLocalTimeMs() {
        return getLocalTime().getTime();
    }

    /**
     * The current time at the location's clock, whatever the moment is set to.
     */
    public Date getLocalDate() {
        return DateUtils.getNowOffset(myTimeZone);
    }

    /**
     * Whether the moment falls on the location's current day.
     */
    public boolean isLiveInDay() {
        return DateUtils.daysBetween(getLocalTime(), getLocalDate()) == 0;
    }

    public float getTimeZone() {
        return myTimeZone;
    }

    /**
     * A non-live moment keeps its local time when the time zone changes.
     */
    public void setTimeZone(float value) {
        if (myTimeZone == value) return;
        myTimeZone = value;
        myIsChanged = true;
    }

    public boolean isLive() {
        return myIsLive;
    }

    public void setLive() {
        if (myIsLive) return;
        myIsLive = true;
        myDayPart = null;
        myIsChanged = true;
    }

    /**
     * "day" after setLocalDay(), null for a live moment or a set time.
     */
    public String getDayPart() {
        return myDayPart;
    }

    /**
     * Whether the moment stands for a day (set by setLocalDay) rather than for an instant.
     */
    public boolean isWholeDay() {
        return myDayPart != null;
    }

    /**
     * Moves to the "day" part of the local day of the given local-field date.
     */
    public void setLocalDay(Date day) {
        long ms = DateUtils.startOfDayMillis(day) + (long)(DAY_PART_HOUR * 3600000f);
        setLocal(ms, "day");
    }

    /**
     * Moves to the given local-field time.
     */
    public void setLocalTime(Date time) {
        setLocal(time.getTime(), null);
    }

    /**
     * Moves to the given hour of the moment's current local day.
     */
    public void setLocalRealHour(float hour) {
        long ms = DateUtils.startOfDayMillis(getLocalTime()) + (long)(hour * 3600000f);
        setLocal(ms, null);
    }

    private void setLocal(long localTimeMs, String dayPart) {
        if (!myIsLive && myLocalTimeMs == localTimeMs && equal(myDayPart, dayPart)) return;
        myIsLive = false;
        myLocalTimeMs = localTimeMs;
        myDayPart = dayPart;
        myIsChanged = true;
    }

    /**
     * Copies another moment; apply() reports it.
     */
    public void assign(Moment m) {
        if (equals(m)) return;
        myIsLive = m.myIsLive;
        myTimeZone = m.myTimeZone;
        myLocalTimeMs = m.myLocalTimeMs;
        myDayPart = m.myDayPart;
        myIsChanged = true;
    }

    /**
     * Takes the moment carried by a location change and reports it at once.
     */
    public void setData(Moment data) {
        assign(data);
        apply();
    }

    /**
     * Tells listeners about the changes since the last apply; does nothing when there are none.
     */
    public void apply() {
        if (!myIsChanged) return;
        myIsChanged = false;
        onChange.dispatch(new Event("change"));
    }

    /**
     * Like apply(), and a live moment always reports, as its time has moved on.
     */
    public void update() {
        if (myIsLive) myIsChanged = true;
        apply();
    }

    /**
     * Two moments are equal when both are live in the same time zone, or both are set to the same
     * local time and day part in the same time zone.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Moment)) return false;
        Moment m = (Moment) o;
        if (myIsLive != m.myIsLive || myTimeZone != m.myTimeZone) return false;
        return myIsLive || (myLocalTimeMs == m.myLocalTimeMs && equal(myDayPart, m.myDayPart));
    }

    @Override
    public int hashCode() {
        return myIsLive ? 1 : (int)(myLocalTimeMs ^ (myLocalTimeMs >>> 32));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

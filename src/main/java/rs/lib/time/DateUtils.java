/*
 * Static date and time helpers: a process-wide clock (getNow) that can be frozen or shifted,
 * local-day arithmetic, ISO-style parsing and formatting, and localized duration text. The class
 * initializer fixes timezoneOffset once, in minutes as Date.getTimezoneOffset reports them, and
 * corrects it from the GMT offset printed in the local date string. Day indexes, day starts and
 * the getNow shift all read that field. addHours, subtractHours, setTimeOfDay and truncateToDay
 * change their Date argument in place, so a copy (copyDate) is needed when the original must
 * survive. Changes to the extra offset and the frozen date are announced through timeChangedEvent
 * and dateChangedEvent.
 */
package rs.lib.time;

import android.content.Context;
import android.support.annotation.UiThread;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.locale.DateNames;
import rs.lib.locale.LocaleManager;
import rs.lib.util.NumberUtils;

public class DateUtils {
	public static String longStyle = "long";
	public static String shortStyle = "short";
	public static String twoLetterStyle = "twoLetter";
	public static final int[] DAYS_IN_MONTH = new int[] {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	public static long fixedTimestamp = 1356998400891L;
	/**
	 * While frozen date is not null it will always be returned by getNow().
	 */
	private static Date frozenDate = null;
    public static ChangeNotifier dateChangedEvent = new ChangeNotifier();
    /**
     * Matches yyyy-M-d with an optional THH:mm, an optional :ss and an optional Z or ±H[:mm] zone;
     * groups 5, 6 and 8 hold hour, minute and second, group 11 the signed zone hours and group 13
     * the zone minutes.
     */
    private static final Pattern dateTimePattern = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", Pattern.CASE_INSENSITIVE);
    /**
     * Matches an optional minus sign, H:mm and an optional :ss; parseOffset reads groups 1 to 3
     * and ignores the seconds.
     */
    private static final Pattern timePattern = Pattern.compile("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", Pattern.CASE_INSENSITIVE);
    private static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public static ChangeNotifier timeChangedEvent = new ChangeNotifier();

    /**
     * Minutes added to timezoneOffset whenever a NaN hour argument selects the zone shift in
     * addHours and subtractHours, which getNow relies on.
     */
    private static int extraOffsetMinutes = 0;
    public static final Calendar calendar;
	public static long timezoneOffset;
	/**
	 * Holds a diagnostic exception built when the parsed offset disagrees with
	 * Date.getTimezoneOffset; it is not thrown here.
	 */
	public static RuntimeException timezoneMismatch;
	public static long parsedTimezoneOffset;

	static {
		calendar = Calendar.getInstance(Locale.getDefault());
        // Minutes to add to local time to reach UTC, so a zone two hours east of UTC gives -120.
        timezoneOffset = new Date().getTimezoneOffset();
		// cross-check the offset against the one printed in the local date string
		String timeString = "" + new Date().toLocaleString();
		Log2.log("GMTString=" + new Date().toGMTString());
		Log2.log("localString=" + new Date().toLocaleString());
		float sign = 1f;
		// GMT+ is tried first and GMT- second with a negative sign; if neither appears, the
		// Date-reported offset stands.
		int gmtIndex = timeString.indexOf("GMT+");
		String timeZoneString = "";
		if(gmtIndex == -1) {
			gmtIndex = timeString.indexOf("GMT-");
			sign = -1f;
		}
		float parsedHours = Float.NaN;
		if(gmtIndex != -1) {
			// Takes the five characters after GMT+ or GMT-, e.g. 05:30, which parseOffset turns
			// into 5.5 hours.
			timeZoneString = timeString.substring(gmtIndex + 4, gmtIndex + 5 + 4);
			parsedHours = parseOffset(timeZoneString);
			if(Float.isNaN(parsedHours) == false)
				parsedHours *= sign; 
		}
		parsedTimezoneOffset = timezoneOffset;
		if(Float.isNaN(parsedHours) == false) {
			// Converts back to the getTimezoneOffset convention: +5.5 hours becomes -330 minutes,
			// and on a mismatch the parsed value replaces the reported one.
			parsedTimezoneOffset = -(int)(parsedHours * 60f);
			if(timezoneOffset != parsedTimezoneOffset) {
				timezoneOffset = parsedTimezoneOffset;
				timezoneMismatch = new RuntimeException("parsedTimezoneOffset mismatch, timeString=" + timeString + ", timezoneOffset=" + timezoneOffset + ", parsedTimezoneOffset=" + parsedTimezoneOffset + ", timeZoneString=" + timeZoneString);
			}
		}
	}
	
	public static Date getNow() {
		// A frozen date is cloned so callers that mutate the result cannot change it. Otherwise
		// the current instant is shifted by timezoneOffset plus the extra offset, so at UTC+2 with
		// no extra offset the result is two hours earlier and its local fields read the UTC clock.
		return frozenDate != null ? (Date) frozenDate.clone() : subtractHours(new Date(), Float.NaN);
	}
	
	/**
	 * Builds on getNow, so the hours are applied on top of the zone shift or the frozen date.
	 */
	public static Date getNowOffset(float offsetHours) {
		return addHours(getNow(), offsetHours);
	}
	
    /**
     * Mutates and returns d. NaN selects the inverse of the subtractHours zone shift, so
     * addHours(subtractHours(d, NaN), NaN) restores d; a number adds that many hours, e.g. 1.5
     * adds 5,400,000 ms.
     */
    public static Date addHours(Date d, float hours)
    {
    	if(d == null)
    		d = null;
    	else if (Float.isNaN(hours))
    		d.setTime(d.getTime() - (timezoneOffset + extraOffsetMinutes) * 60000);
    	else
    		d.setTime(d.getTime() + (long)(hours * 3600000f));
    	return d;
    }
    
    /**
     * Mutates and returns d; unlike addHours it has no null check.
     */
    public static Date subtractHours(Date d, float hours)
    {
    	if(Float.isNaN(hours))
    		d.setTime(d.getTime() + (timezoneOffset + extraOffsetMinutes) * 60000);
    	else
    		d.setTime(d.getTime() - (long)(hours * 3600000f));
    	return d;
    }
    
    /**
     * Returns -1, 0 or 1 by year (only when compareYear), then month, then day of month, using
     * local fields and ignoring time of day. A single null gives 1 whichever side it is on, and
     * two nulls give 0.
     */
    public static int compareDates(Date d1, Date d2, boolean compareYear)
    {
    	int result = 0;
    	if(d1 == null || d2 == null)
    	{
    		if(d1 != d2)
    			result = 1;
    	}
    	else {
    		if(!compareYear || (result = compareInts(d1.getYear(), d2.getYear())) == 0)
    			result = compareInts(d1.getMonth(), d2.getMonth());
    			if(result == 0)
    				result = compareInts(d1.getDate(), d2.getDate());
    	}
    	return result;
    }
    
    public static int dayNumber(Date date)
    {
    	if(date == null)
    		return 0;
    	// Counts local days since the epoch using the class offset; with timezoneOffset -120,
    	// 23:00 UTC on the epoch day already counts as day 1.
    	return (int)((date.getTime() - timezoneOffset * 60000L) / 86400000L);
    }

    private static int compareInts(int a, int b) {
    	return a < b ? -1 : a > b ? 1 : 0;
    }

	/**
	 * Formats time in format HH:MM:SS.
	 */
	public static String formatTime(Date date) {
		return padTwo(date.getHours()) + ":" + padTwo(date.getMinutes()) + ":" + padTwo(date.getSeconds());
	}
	
	public static String formatIsoDateTime(Date date) {
		// A NaN offset ends the text in Z, while the fields written are still the Date's local
		// ones.
		return formatIsoDateTimeOffset(date, Float.NaN);
	}

	public static String formatIsoDateTimeOffset(Date date, float tzOffset) {
		String result;
		if(date == null)
			result = null;
		else
		{
			result = formatDate(date) + "T" + padTwo(date.getHours()) + ":"	+ padTwo(date.getMinutes()) + ":" + padTwo(date.getSeconds());
			// A numeric offset is rounded to whole minutes and its absolute value is split into
			// hours and minutes: 5.5 gives +05:30 and -3.25 gives -03:15.
			if(Float.isNaN(tzOffset))
				result += "Z";
			else
				result += (tzOffset < 0 ? "-" : "+") + padTwo(Math.round(Math.abs(tzOffset) * 60) / 60) + ":" + padTwo(Math.round(Math.abs(tzOffset) * 60) % 60);
		}
		return result;
	}

	public static String formatDate(Date date) {
		String result;
		if(date == null)
			result = null;
		else
		{
			// Time set from the millis takes default-zone fields; its month is zero-based, hence
			// the +1 in formatAndroidTime.
			Time t = new Time();
			t.set(date.getTime());
			result = formatAndroidTime(t);
		}
		return result;
	}

	public static String formatAndroidTime(Time time) {
		return time == null ? null
				: (time.year + "-" + DateUtils.padTwo(time.month + 1)
						+ "-" + DateUtils.padTwo(time.monthDay));
	}

	public static String formatOffset(float value) {
		String result;
		if(Float.isNaN(value))
			result = null;
		else
		{
			// Hours are truncated toward zero, so -5.5 gives -5 rather than -6 and only the hours
			// carry the sign. The minutes are the absolute value of NumberUtils.fraction(value)
			// times 60, rounded.
			int hours = (int)Math.floor(value);
			if(value < 0)
				hours = -(int)Math.floor(-value);
			result = hours + ":" + DateUtils.padTwo(Math.abs(Math.round(NumberUtils.fraction(value) * 60))); 
		}
		return result;
	}

	public static String formatOffsetLocalized(float value) {
		String result;
		if(Float.isNaN(value))
			result = null;
		else
		{
			int hours = (int)Math.floor(value);
			if(value < 0)
				hours = -(int)Math.floor(-value);
			result = new String();
			// Zero hours are left out, so 0.5 renders only the minute part.
			if(hours != 0)
				result += hours + " " + LocaleManager.translate("id_short_hour") + " "; 
			result += Math.abs(Math.round(NumberUtils.fraction(value) * 60)) + " " + LocaleManager.translate("id_short_minute"); 
		}
		return result;
	}
	
	public static void setTimeOfDay(Date d, float hours) {
		// Moves d to local midnight using the class offset, then adds the hours, so 13.5 gives
		// 13:30.
		DateUtils.truncateToDay(d);
        d.setTime(d.getTime() + (long)(3600000f * hours));
	}
	
	public static float hoursOfDay(Date d) {
		// Uses the Date's own zone offset rather than the timezoneOffset field; 13:30 local yields
		// 13.5.
		return d == null ? Float.NaN : (((d.getTime() - (d.getTimezoneOffset() * 60000L)) % 86400000L) / 3600000f);
	}
	
	public static float minutesOfHour(Date d) {
		return d == null ? Float.NaN : (float)((d.getTime() - (d.getTimezoneOffset() * 60000L)) % 86400000L % 3600000L) / 60000f;
	}
	
	public static float secondsOfMinute(Date d) {
		return d == null ? Float.NaN : (float)((d.getTime() - (d.getTimezoneOffset() * 60000L)) % 86400000L % 3600000L % 60000) / 1000f;
	}
	
	public static String formatDuration(float seconds) {
		return formatRelativeDuration(seconds, false);
	}
	
	/**
	 * Formats an elapsed time given in seconds as a localized "{0} ago" text.
	 */
	public static String formatRelativeDuration(float seconds, boolean showSeconds) {
		String result;
		if(Float.isNaN(seconds))
			result = null;
		else {
			boolean negative = false;
			if(seconds < 0) {
				negative = true;
				seconds = -seconds;
			}

			// Each unit is truncated: 3725 seconds gives 62 minutes, 1 hour and 0 days, rendered
			// as 1 h 02 min with the translated unit names.
			int minutes = (int)Math.floor(seconds / 60);
			int hours = (int)Math.floor(minutes / 60);
			int days = (int)Math.floor(hours / 24);
			
			// From one whole day up, only the day count is shown, with its own day ago keys,
			// without the sign prefix, minutes, seconds or the {0} ago template.
			if(days > 0) {
				if(days == 1)
					result = "1 " + LocaleManager.translate("day ago");
				else
					result = days + " " + LocaleManager.translate("days ago");
			} else {
				// Below a day, a negative input gets a + prefix, and minutes are padded to two
				// digits only when an hour part precedes them.
				result = negative ? "+" : "";
				if(seconds == 0)
					result = "";
				if(hours != 0) {
					result += hours + " " + LocaleManager.translate("id_short_hour") + " ";
				}
				int m = minutes % 60;
				result += hours != 0 ? padTwo(m) : "" + m;
				result += " " + LocaleManager.translate("id_short_minute");
		
				// Seconds are the truncated remainder, padded and joined to their unit with no
				// space.
				if(showSeconds)
					result += " " + padTwo((int)(seconds % 60)) + LocaleManager.translate("id_short_second");
					
				result = LocaleManager.format("{0} ago", new String[] {result});
			}
		}
		return result;
	}

	public static String joinDateParts(String day, String month, String dayOfMonth, String locale)
	{
		// For ja the order is month, then day of month with a fixed suffix character, then
		// weekday; other locales put the weekday first.
		return "ja".equals(locale)
				? (month + dayOfMonth + "\u65e5 "  + day)
				: (day + " " + month + " " + dayOfMonth);
	}

	public static String formatWeekdayDate(Date date, String locale) {
		String dayOfMonth = date.getDate() + "";
		// getDay is 0 for Sunday and indexes the very short weekday names.
		return "ja".equals(locale)
				? dayOfMonth + " " + DateNames.getVeryShortWeekdays().get(date.getDay())
				: DateNames.getVeryShortWeekdays().get(date.getDay()) + " " + dayOfMonth;
	}

	/**
	 * Pads integer with leading zeros if it is a single digit Integer < 10.
	 * Examples:
	 * <ul>
	 * <li>Integer 0 results in 00</li>
	 * <li>Integer 9 results in 09</li>
	 * <li>Integer 11 results in 11</li>
	 * </ul>
	 */
	public static String padTwo(int value) {
		String result = Integer.toString(value);
		// Only the length is checked, so -5 stays -5 and 123 stays 123.
		if(result.length() == 1)
			result = "0" + result;
		return result;
	}
	
	public static Date parseDate(String s)
	{
		DateWithOffset result = parseDateWithOffset(s);
		return result == null ? null : result.getDate(); 
	}

	public static Date parseSimpleDate(String s)
	{
		Date result = null;
		// Null, empty or unparsable input gives null; a parse failure is logged, not thrown.
		if(!"".equals(s) && s != null)
			try {
				result = dateFormat.parse(s);
			} catch (ParseException e) {
				Log2.logError("date parse exception, input: " + s + ", e...\n" + e);
			};
		return result; 
	}

	public static DateWithOffset parseDateWithOffset(String s)
	{
		DateWithOffset result;
		if(s == null || "".equals(s))
			result = null;
		else
		{
			Matcher m = dateTimePattern.matcher(s);
			if(!m.matches())
				result = null;
			else
			{
				int year = Integer.parseInt(m.group(1));
				int month = Integer.parseInt(m.group(2)) - 1;
				int day = Integer.parseInt(m.group(3));
				// Example: 2013-01-05T20:30+05:30 gives year 2013, month 0, day 5 and 20:30:00;
				// group 11 holds +05, parsed as 5, and group 13 holds 30.
				String n = m.group(5);
				int hours = 0;
				if(n != null && n.length() != 0)
					hours = Integer.parseInt(n);
				n = m.group(6);
				int minutes = 0;
				if(n != null && n.length() != 0)
					minutes = Integer.parseInt(n);
				n = m.group(8);
				int seconds = 0;
				if(n != null && n.length() != 0)
					seconds = Integer.parseInt(n);
				// Z or no zone leaves groups 11 and 13 null, and the offset stays 0.
				n = m.group(11);
				float offsetHours = 0;
				if(n != null)
				{
					int offset = 0;
					if(n.length() != 0)
						try { offset = Integer.parseInt(n); } catch(NumberFormatException e) {Log2.logException(e);}
					offsetHours += offset;
				}
				n = m.group(13);
				if(n != null)
				{
					int offsetMinutes = 0;
					if(n.length() != 0)
						offsetMinutes = Integer.parseInt(n);
					// Zone minutes follow the hour direction when the hours are positive and are
					// subtracted otherwise, so -03:30 gives -3.5 and +05:30 gives 5.5.
					offsetHours += ((offsetHours > 0) ? 1 : -1) * (offsetMinutes / 60f);
				}
	        	// The fields are set in the local zone as written; the offset is not applied to
	        	// the instant but kept beside it in DateWithOffset.
	        	Date d = new Date(year - 1900, month, day, hours, minutes, seconds);
	        	result = new DateWithOffset(d, offsetHours);
			}
		}

		return result;
	}
	
	public static float parseOffset(String s)
	{
		float result;
		if(s == null)
			result = Float.NaN;
		else
		{
			Matcher m = timePattern.matcher(s);
			// A leading minus negates the whole value, so -1:15 gives -1.25; non-matching input
			// gives NaN.
			if(!m.matches())
				result = Float.NaN;
			else
				result = ((m.group(1) == null || m.group(1).length() == 0) ? 1 : -1)
						* (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)) / 60f);
		}
		return result;
	}
	
	public static Date copyDate(Date d) {
		return d == null ? null : (Date)d.clone(); 
	}
	
	public static long daysBetween(Date a, Date b) {
		// Positive when a falls on a later local day than b.
		return epochDay(a) - epochDay(b);
	}
	
	public static long epochDay(Date d) {
		return d == null ? -1 : (long)Math.floor((d.getTime() - (timezoneOffset * 60L * 1000L)) / 86400000L);
	}
	
	public static long hourIndex(Date d) {
		// Hour index on the same offset-shifted scale; null gives 0.
		return d == null ? 0 : (long)Math.floor((d.getTime() - (timezoneOffset * 60L * 1000L)) / 3600000L);
	}
	
	public static long minuteIndex(Date d) {
		// Unlike its neighbours, this has no null check.
		return (long)Math.floor((d.getTime() - (timezoneOffset * 60L * 1000L)) / 60000L);
	}
	
	public static Boolean isWeekend(Date date) {
		int dow = date.getDay();
		// getDay numbering: 0 is Sunday and 6 is Saturday.
		return dow == 6 || dow == 0;
	}

	public static void truncateToDay(Date date) {
		date.setTime(startOfDayMillis(date));
	}
    
    public static long startOfDayMillis(Date date)
    {
    	return dayStartMillis(date.getTime());
    }
    
    public static long dayStartMillis(long time)
    {
		long t = timezoneOffset * 60000L;
		// Shifts to the local scale, rounds down to a whole day, then shifts back: with
		// timezoneOffset -120, local midnight lands on 22:00 UTC of the previous day.
		return t + (long)(Math.floor((time - t) / 86400000L) * 86400000L);
    }
    
    public static boolean isHourInRange(float hour, float hourFrom, float hourTo) {
    	// A range whose end is below its start wraps past midnight: for 22 to 6 the end becomes 30
    	// and an hour of 2 becomes 26, which lies inside. Both bounds are exclusive, so equal
    	// bounds match nothing.
    	if(hourTo < hourFrom) {
    		hourTo += 24;
    		if(hour < hourFrom)
    			hour += 24;
    	}
    	return hour > hourFrom && hour < hourTo;
    }

    public static long daysBeforeMonth(int month, int year) {
    	long days = 0;
    	// month is 1-based. The steps add a day for each earlier 31-day month and remove two for
    	// February, or one when year is divisible by 4, over 30 days a month: March in a non-leap
    	// year gives 1 - 2 + 60 = 59.
    	if(month > 1) {
    		days++;
    		if(month > 2) {
    			days -= ((year % 4) == 0) ? 1 : 2;
    			if(month > 3)
    			{
    				days++;
    				if(month > 5) {
    					days++;
    					if(month > 7)
    					{
    						days++;
    						if(month > 8) {
    							days++;
    							if(month > 10)
    								days++;
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	days += (month - 1) * 30;
    	return days;
    }
    
    public static TimeFormats getTimeFormat(Context context) {
		// Formats a fixed 20:00 time with the system time format and picks the twelve-hour format
		// when the lowercased text contains pm.
		return TimeFormats.of(
				android.text.format.DateFormat
					.getTimeFormat(context)
					.format(new Date(1977, Calendar.DECEMBER, 5, 20, 0, 0)).toLowerCase(Locale.getDefault())
					.indexOf("pm") == -1 ? "H:mm:ss" : TimeFormats.twelveHour);
    }

    @UiThread
    public static void setExtraOffset(int value) {
    	// Listeners hear only an actual change; the new value shifts later getNow results.
    	if(extraOffsetMinutes != value) {
    		extraOffsetMinutes = value;
    		timeChangedEvent.dispatch(null);
    	}
    }
    
    public static int getExtraOffset()
    {
    	return extraOffsetMinutes;
    }
    
    public static void setFrozenDate(Date date) {
    	// Dispatches even when the date is unchanged; passing null returns getNow to the live
    	// clock.
    	frozenDate = date;
    	dateChangedEvent.dispatch(null);
    }
}

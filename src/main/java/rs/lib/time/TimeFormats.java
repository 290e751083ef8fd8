package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user's clock style, 24-hour or 12-hour with am/pm, and time formatting in it. Dates are
 * formatted by their local fields.
 */
public class TimeFormats {
    /**
     * The 12-hour pattern; of() takes any pattern with 'H' as 24-hour.
     */
    public static final String twelveHour = "h:mm:ss a";

    private boolean myIs24Hour;

    private TimeFormats(boolean is24Hour) {
        myIs24Hour = is24Hour;
    }

    public static TimeFormats of(String pattern) {
        return new TimeFormats(pattern.indexOf('H') != -1);
    }

    public boolean is24Hour() {
        return myIs24Hour;
    }

    /**
     * Hours and minutes, with am/pm in 12-hour style.
     */
    public String formatTime(Date date) {
        return formatTime(date, false, true);
    }

    public String formatTime(Date date, boolean seconds, boolean ampm) {
        String pattern = myIs24Hour ? "H:mm" : "h:mm";
        if (seconds) pattern += ":ss";
        if (ampm && !myIs24Hour) pattern += " a";
        return format(date, pattern);
    }

    public String formatHours(Date date) {
        return format(date, myIs24Hour ? "H" : "h");
    }

    /**
     * "" in 24-hour style.
     */
    public String formatAmPm(Date date) {
        return myIs24Hour ? "" : format(date, "a");
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}

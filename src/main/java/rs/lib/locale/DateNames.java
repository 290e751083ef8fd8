/*
 * Builds localized month and weekday name lists on first request and caches them in static fields
 * until reset clears them. Long names come from LocaleManager.translate over fixed English keys,
 * which returns the key itself when no translation exists. Short months and short weekdays are cut
 * from the long lists, and very short weekdays are translated from two-letter keys. Getters that
 * derive from another list call its getter first, and every getter and reset locks on the class,
 * so another caller never sees a cache half-filled.
 */
package rs.lib.locale;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Log2;

public class DateNames {
    /**
     * These public caches are null until their getter runs, and again after reset, so read them
     * only after calling the matching getter.
     */
    public static List<String> shortWeekdays;
    public static List<String> longWeekdays;
    public static List<String> veryShortWeekdays;

    private static List<String> shortMonths;
    private static List<String> monthNamesCache;
    private static String[] weekdayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September",
        "October", "November", "December"};
    private static String[] dayAbbreviations = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};

    /**
     * Translates the twelve month keys in calendar order, so index 0 is January; later calls
     * return the same list object until reset.
     */
    public static synchronized List<String> getLongMonths(){
        if (monthNamesCache != null) return monthNamesCache;
        monthNamesCache = new ArrayList<String>();

        String monthName;
        String monthKey;
        int i;
        int len = monthNames.length;
        for(i = 0; i < len; i++) {
            monthKey = monthNames[i];
            monthName = LocaleManager.translate(monthKey);
            monthNamesCache.add(monthName);
        }

        return monthNamesCache;
    }

    private static String sampleMonth = "May";
    private static String sampleLongMonth = "December";
    public static String sampleShortDay = "Wed";
    public static String sampleLongDay = "Wednesday";

    public static synchronized List<String> getShortMonths(){
        // This is called before the cache check so the long list exists; the class lock is
        // reentrant, so this nested synchronized call does not block.
        List<String> longMonths = getLongMonths();
        if (shortMonths != null) return shortMonths;
        shortMonths = new ArrayList<String>();

        String longName;
        String shortName;
        for(String name : longMonths) {
            longName = name;
            shortName = longName;
            // Names of three or fewer characters are kept whole: September gives Sep, and May
            // stays May.
            if(longName.length() > 3) {
                shortName = longName.substring(0, 3);
            }
            shortMonths.add(shortName);
        }
        if (shortMonths.size() == 0){
            throw new RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longMonths.size() + ", locale=" + LocaleManager.getLocale());
        }
        return shortMonths;

    }


    public static synchronized List<String> getLongWeekdays(){
        if (longWeekdays != null) return longWeekdays;
        longWeekdays = new ArrayList<String>();
        String weekdayName;
        String weekdayKey;
        int i;
        int len = weekdayNames.length;
        for(i = 0; i < len; i++) {
            weekdayKey = weekdayNames[i];
            weekdayName = LocaleManager.translate(weekdayKey);
            longWeekdays.add(weekdayName);
        }
        return longWeekdays;
    }

    /**
     * The short weekday names are cached in the shortWeekdays field.
     */
    public static synchronized List<String> getShortWeekdays(){
        // Fills longWeekdays, which the loop below reads directly through the field.
        getLongWeekdays();
        if (shortWeekdays != null) return shortWeekdays;
        shortWeekdays = new ArrayList<String>();
        String name;
        String shortName;
        for(String longWeekday : longWeekdays){
            name = longWeekday;
            // Takes the first three characters, so Wednesday becomes Wed; index 0 is Sunday,
            // matching the order of weekdayNames.
            shortName = name.substring(0,3);
            shortWeekdays.add(shortName);

        }
        return shortWeekdays;
    }

    public static synchronized List<String> getVeryShortWeekdays(){
        // With Log2.debug on, asking before LocaleManager.setLocale has run fails at once instead
        // of caching names translated under the startup locale.
        if (Log2.debug && !LocaleManager.isLocaleSet()) throw new RuntimeException("RsLocale is not set");
        getShortWeekdays();
        if (veryShortWeekdays != null) return veryShortWeekdays;
        veryShortWeekdays = new ArrayList<String>();
        String weekdayKey;
        String weekdayName;
        int i;


        int len = dayAbbreviations.length;
        for(i = 0; i < len; i++) {
            weekdayKey = dayAbbreviations[i];
            weekdayName = LocaleManager.translate(weekdayKey);
            veryShortWeekdays.add(weekdayName);
        }

        String shortDayName;
        // Any null entry is replaced by the first two characters of the matching short weekday
        // name held in shortWeekdays.
        for (i = 0; i < shortWeekdays.size(); i++){
            shortDayName = shortWeekdays.get(i);

            if (veryShortWeekdays.get(i) == null){
                weekdayName = shortDayName.substring(0, 2);
                veryShortWeekdays.set(i, weekdayName);
            }
        }

        return veryShortWeekdays;
    }

    /**
     * Clears all cached date names.
     */
    public static synchronized void reset() {
        shortWeekdays = null;
        shortMonths = null;
        longWeekdays = null;
        monthNamesCache = null;
        veryShortWeekdays = null;
    }
}

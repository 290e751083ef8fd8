/*
 * Parses a season map text of "month.day:seasonId" entries separated by "/" into a list of
 * SeasonMapItems, and answers which season applies on a given date. Each entry is dated within the
 * fixed reference year 2013. A text with a single entry and no colon is a bare season id with no
 * date. findSeasonIndex wraps findSeasonIndexImpl with a small cache keyed by the date's ISO text.
 * findClosestSeasonToDate picks whichever neighbouring entry of a given index lies nearer a date
 * by month and day.
 */
package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rs.lib.Cache;
import rs.lib.Log2;
import rs.lib.time.DateUtils;

public class SeasonMap {

    /**
     * Every valid season id, in this order; isValidSeasonId checks against this list, so "naked"
     * is accepted alongside the four seasons.
     */
    public static ArrayList<String> SEASONS = new ArrayList<String>();
    /**
     * Display name for each id in SEASONS.
     */
    public static HashMap<String,String> SEASON_NAMES = new HashMap<String, String>();

    public static String SEASON_WINTER = "winter";
    public static String SEASON_SPRING = "spring";
    public static String SEASON_SUMMER = "summer";
    public static String SEASON_AUTUMN = "autumn";
    public static String SEASON_NAKED = "naked";


	static {
		SEASONS.add(SEASON_WINTER);
		SEASONS.add(SEASON_SPRING);
		SEASONS.add(SEASON_SUMMER);
		SEASONS.add(SEASON_AUTUMN);
		SEASONS.add(SEASON_NAKED);
		
		SEASON_NAMES.put(SEASON_WINTER, "Winter");
		SEASON_NAMES.put(SEASON_SPRING, "Spring");
		SEASON_NAMES.put(SEASON_SUMMER, "Summer");
		SEASON_NAMES.put(SEASON_AUTUMN, "Autumn");
		SEASON_NAMES.put(SEASON_NAKED, "Naked");
    }
    /**
     * Stays null until parse runs, and the constructor skips parse for null text.
     */
    private List<SeasonMapItem> mySequence;
    private String myText;
    private String myName;

    private Cache myDateToSeasonIndexCache;

    public SeasonMap(String text) {
        if (text != null) {
            parse(text);
        }
        myText = text;
    }

    public void parse(String text) {
        myText = text;
        mySequence = new ArrayList<SeasonMapItem>();

        String substrings[] = text.split("/");
        int insertIndex = 0;
        Date previousDate = null;

        for (int i = 0; i < substrings.length; i++) {
            String titem = substrings[i];

            int colonIndex = titem.indexOf(":");
            if (colonIndex == -1) {
            	// A lone entry without a colon, e.g. "summer", is taken whole as the season id
            	// with no date; in a longer text such an entry is skipped.
            	if (substrings.length==1) {
            		colonIndex = 0;
            	} else {
                	Log2.error("format error, column is missing, titem  " + titem);
                    continue;
            	}
            }

            String tdate = null;
            if (colonIndex!=0) tdate = titem.substring(0, colonIndex);

            String seasonId = titem.substring(colonIndex!=0 ? colonIndex + 1 : 0);
            if (!isValidSeasonId(seasonId)) {
                Log2.error("seasonId is invalid, value: " + seasonId);
                continue;
            }

            if(tdate != null) {
	            int dotIndex = tdate.indexOf(".");
	            if (dotIndex == -1) {
	                Log2.error("format error, dot is missing, tdate  " + tdate);
	                continue;
	            }
	
	            int month;
	            int day;
	            try {
	                month = Integer.valueOf(tdate.substring(0, dotIndex));
	                day = Integer.valueOf(tdate.substring(dotIndex + 1));
	            }
	            catch (NumberFormatException nfe) {
	                Log2.error("date format error, tdate  " + tdate);
	                continue;
	            }
	
	            // Every date is placed in 2013 so only month and day matter. The timestamp is
	            // fixedTimestamp plus whole days in milliseconds (86400000 per day), plus the
	            // timezone offset in minutes, plus a fixed 7200000 ms shift.
	            int beforeMonthTotalDays = (int) DateUtils.daysBeforeMonth(month, 2013);
	
	            Date date = new Date();
	            date.setTime(DateUtils.fixedTimestamp + ((beforeMonthTotalDays + (day - 1)) * 86400000L + DateUtils.timezoneOffset * 60000L + 7200000L));
	
	            SeasonMapItem item = new SeasonMapItem(date, seasonId);
	
	            // When daysBetween(previous, new) is non-negative, the new item goes in front of
	            // the previous one; otherwise it goes after it. For example, with entries A, B, C
	            // where only B triggers the check, the list grows as [A], then [B, A], then C at
	            // index 1 gives [B, C, A].
	            if (previousDate != null && DateUtils.daysBetween(previousDate, date) >= 0) {
	                insertIndex--;
	            }
	            mySequence.add(insertIndex, item);
	
	            insertIndex++;
	            previousDate = date;
            } else {
                SeasonMapItem item = new SeasonMapItem(null, seasonId);
                mySequence.add(item);
            }

        }

    }

    /**
     * Returns the index of the entry in effect on the date. Only a non-NaN cached value is reused,
     * so the NaN from an empty sequence is recomputed on each call and casts to 0. The cache is
     * cleared once it holds more than two entries, which keeps it small.
     */
    public int findSeasonIndex(Date date) {

        if (myDateToSeasonIndexCache==null) {
            myDateToSeasonIndexCache = new Cache(2);
        }

        String dks = DateUtils.formatIsoDateTimeOffset(date, Float.NaN);
        Object cachedIndexObject = myDateToSeasonIndexCache.get(dks);

        Float cachedIndex = Float.NaN;

        if (cachedIndexObject !=null && cachedIndexObject instanceof Float) {
            cachedIndex = (Float)cachedIndexObject;
        }

        if (Float.isNaN(cachedIndex)) {
            cachedIndex = findSeasonIndexImpl(date);
            if (myDateToSeasonIndexCache.size() > 2) {
                myDateToSeasonIndexCache.clear();
            }
            myDateToSeasonIndexCache.put(dks, cachedIndex);
        }

        return (int)cachedIndex.floatValue();

    }


    /**
     * Walks the date-ordered list and returns the entry just before the first one later than the
     * date, wrapping around. For dates ordered [Mar 1, Jun 1, Sep 1, Dec 1], Jan 15 is before Mar
     * 1 at i=0 and gives (0-1+4)%4=3, the Dec entry carried over from the previous year. Jul 1
     * stops at Sep 1 and gives 1. A date after every entry gives the last index.
     */
    private float findSeasonIndexImpl(Date date) {

        List<SeasonMapItem> seasonSequence = mySequence;

        if (seasonSequence.size()==0) {
            Log2.error("SeasonMap.findSeasonIndex(), " + "season sequence is empty");
            return Float.NaN;
        }

        for (int i = 0; i < seasonSequence.size(); i++){

            SeasonMapItem sequenceItem = seasonSequence.get(i);

            int compare = DateUtils.compareDates(date, sequenceItem.date, false);

            if (compare < 0){
                return (i -1 + seasonSequence.size()) % seasonSequence.size();
            }

        }

        return seasonSequence.size()-1;
		
    }
    
    /**
     * Returns the first index whose id matches, comparing null-safely, or -1 when none does.
     */
    public int findSeasonIndexForId(String seasonId) {
    	int result = -1;
    	
    	List<SeasonMapItem> seasonSequence = mySequence;
    	for (int i=0; i<seasonSequence.size(); i++) {
    		SeasonMapItem item = seasonSequence.get(i);
    		String seasonId2 = item.seasonId;
    		if (seasonId2==seasonId || (seasonId2 != null && seasonId2.equals(seasonId))) {
    			result = i;
    			break;
    		}
    	}
    	
    	return result;
    }

    
    /**
     * With one entry the index must be 0 and that entry is returned; with two, the previous one is
     * returned. With three or more, whichever of the previous or next entry is fewer days from
     * toDate is returned, and ties go to the next one. Returned items are copies, and an empty
     * sequence gives null.
     */
    public SeasonMapItem findClosestSeasonToDate(int seasonIndex, Date toDate) {
        List<SeasonMapItem> stepSequence = getSequence();
        if (stepSequence == null) {
            Log2.error("season sequence is missing");
        }

        SeasonMapItem closestItem = null;
    
        if (stepSequence.size()==0) {
            Log2.error("season sequence is empty");
    
        } else {
    
            if (stepSequence.size()==1) {
    
                closestItem = new SeasonMapItem(stepSequence.get(seasonIndex));
    
            } else {
    
                int prevIndex = (seasonIndex - 1 + stepSequence.size()) % stepSequence.size();
                SeasonMapItem prevItem = new SeasonMapItem(stepSequence.get(prevIndex));
    
                if (stepSequence.size()==2) {
                    closestItem = prevItem;
                } else {
    
                    int nextIndex = (seasonIndex + 1) % stepSequence.size();
                    SeasonMapItem nextItem = new SeasonMapItem(stepSequence.get(nextIndex));
        
                    Date tempDate = DateUtils.copyDate(toDate);
                    // Resetting the day to 1 before changing the month stops java.util.Date from
                    // rolling over; for example, the 31st moved into February would otherwise land
                    // in March.
                    tempDate.setDate(1);
                    tempDate.setMonth(prevItem.date.getMonth());
                    tempDate.setDate(prevItem.date.getDate());
                    long prevDelta = DateUtils.daysBetween(toDate, tempDate);
    
                    // A negative delta means the previous entry's day falls after toDate in this
                    // year, so it is taken from the year before; the next entry is moved a year
                    // forward the same way below.
                    if (prevDelta < 0) {
                        tempDate.setYear(tempDate.getYear() - 1);
                        prevDelta = DateUtils.daysBetween(toDate, tempDate);
                    }
    
                    if (prevDelta < 0 || prevDelta > 366) {
                        Log2.error("unexpected prevDelta value, prevDelta=" + prevDelta);
                    }
    
                    tempDate.setDate(1);
                    tempDate.setMonth(nextItem.date.getMonth());
                    tempDate.setDate(nextItem.date.getDate());
                    long nextDelta = DateUtils.daysBetween(tempDate, toDate);
        
                    if (nextDelta < 0) {
                        tempDate.setYear(tempDate.getYear() + 1);
                        nextDelta = DateUtils.daysBetween(tempDate, toDate);
                    }
    
                    if (nextDelta < 0 || nextDelta > 366) {
                        Log2.error("unexpected nextDelta value, nextDelta=" + nextDelta);
                    }
    
                    closestItem = prevDelta < nextDelta ? prevItem : nextItem;
                }
            }
    
        }
        return closestItem;
    }

    public String getText() {
        return myText;
    }

    public List<SeasonMapItem> getSequence() {
        return mySequence;
    }
    
    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    /**
     * The copy is rebuilt from the text only, so the name and any cached indices are not carried
     * over.
     */
    @Override
    public SeasonMap clone() {
        return new SeasonMap(myText);
    }
    
    public static Boolean isValidSeasonId(String seasonId) {
		return SEASONS.contains(seasonId);
	}

	@Override
	public String toString() {
        // Prints the optional name and then each item's text, separated by "/".
        StringBuilder bb = new StringBuilder();

        if(myName!=null) {
            bb.append(myName).append(", ");
        }

        Iterator itr = mySequence.iterator();
        while (itr.hasNext()) {
            SeasonMapItem item = (SeasonMapItem)itr.next();
            if(bb.length()!=0) bb.append("/");
            bb.append(item.toString());
        }

        return bb.toString();

    }
}

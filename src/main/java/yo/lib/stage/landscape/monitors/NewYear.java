package yo.lib.stage.landscape.monitors;

import java.util.Calendar;
import java.util.Date;

/**
 * Days of the New Year season; only month and day count (compare with
 * DateUtils.compareDates(a, b, false)).
 */
public class NewYear {
	/**
	 * From this day decorations go up.
	 */
	public static final Date CHRISTMAS_START = day(Calendar.DECEMBER, 20);
	/**
	 * Decorations stay up to this day of January.
	 */
	public static final Date NY_END = day(Calendar.JANUARY, 10);
	/**
	 * Winter in the northern hemisphere ends before this day on average.
	 */
	public static final Date AVERAGE_SUMMER_START = day(Calendar.JUNE, 1);

	@SuppressWarnings("deprecation")
	private static Date day(int month, int dayOfMonth) {
		return new Date(100, month, dayOfMonth);
	}
}

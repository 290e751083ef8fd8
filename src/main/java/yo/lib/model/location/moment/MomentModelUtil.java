package yo.lib.model.location.moment;

import java.util.Date;
import java.util.Locale;

import rs.lib.Dispatcher;
import rs.lib.locale.LocaleManager;

/**
 * Texts of a MomentModel's day.
 */
public class MomentModelUtil {

	public static String formatSunrise(MomentModel model) {
		return formatDayTime(model.day.getSunRiseSetTime().getSunrise());
	}

	public static String formatSunset(MomentModel model) {
		return formatDayTime(model.day.getSunRiseSetTime().getSunset());
	}

	/**
	 * The local time, or the lower-case "absent" on a day without sunrise or sunset.
	 */
	private static String formatDayTime(Date time) {
		if (time == null) return LocaleManager.translate("Absent").toLowerCase(Locale.getDefault());
		return Dispatcher.getInstance().getTimeFormat().formatTime(time, false, true);
	}
}

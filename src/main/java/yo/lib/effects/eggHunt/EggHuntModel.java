package yo.lib.effects.eggHunt;

import java.util.Calendar;
import java.util.GregorianCalendar;

import rs.lib.event.ChangeNotifier;
import rs.lib.time.DateUtils;
import rs.lib.util.StringUtils;

import yo.lib.landscapes.VillageLandscape;

/**
 * Easter egg hunt: ten eggs hidden in the village landscape. The hunt is open from Good Friday
 * to the Sunday after Easter. onChange is dispatched whenever an egg is found or the hunt
 * restarts.
 */
public class EggHuntModel {
	public static final int EGG_COUNT = 10;

	public ChangeNotifier onChange = new ChangeNotifier();

	private Egg[] myEggs;

	public EggHuntModel() {
		myEggs = new Egg[EGG_COUNT];
		for (int i = 0; i < EGG_COUNT; i++) {
			myEggs[i] = new Egg("egg" + i, VillageLandscape.ID);
		}
	}

	public boolean isEnabled() {
		Calendar today = new GregorianCalendar();
		today.setTime(DateUtils.getNow());
		return isHuntDay(today);
	}

	/**
	 * True from two days before Easter Sunday to seven days after it, for the year of the day.
	 */
	public static boolean isHuntDay(Calendar day) {
		int year = day.get(Calendar.YEAR);
		Calendar easter = new GregorianCalendar(year, Calendar.MARCH, 1);
		easter.add(Calendar.DAY_OF_MONTH, findEasterDayOfMarch(year) - 1);
		int delta = day.get(Calendar.DAY_OF_YEAR) - easter.get(Calendar.DAY_OF_YEAR);
		return delta >= -2 && delta <= 7;
	}

	/**
	 * Day of Easter Sunday counted from March 1 (32 is April 1), Gregorian computus.
	 */
	private static int findEasterDayOfMarch(int year) {
		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		return h + l - 7 * m + 22;
	}

	public int findMissingEggsCount() {
		int count = 0;
		for (int i = 0; i < myEggs.length; i++) {
			if (!myEggs[i].found) count++;
		}
		return count;
	}

	/**
	 * A missing egg of the current landscape when there is one, else the first missing egg, else
	 * null.
	 */
	public Egg findNextMissingEgg(String currentLandscapeId) {
		Egg first = null;
		for (int i = 0; i < myEggs.length; i++) {
			Egg egg = myEggs[i];
			if (egg.found) continue;
			if (StringUtils.equal(egg.landscapeId, currentLandscapeId)) return egg;
			if (first == null) first = egg;
		}
		return first;
	}

	public Egg[] getEggs() {
		return myEggs;
	}

	/**
	 * Finding an egg that is already found changes nothing.
	 */
	public void foundEgg(Egg egg) {
		if (egg.found) return;
		egg.found = true;
		onChange.dispatch(null);
	}

	public void restart() {
		for (int i = 0; i < myEggs.length; i++) {
			myEggs[i].found = false;
		}
		onChange.dispatch(null);
	}
}

/*
 * Builds display text for the current unit settings, and looks up Android system string resources
 * with a fallback.
 */
package yo.app;

import android.content.res.Resources;

import rs.lib.locale.LocaleManager;
import rs.lib.util.StringUtils;
import rs.lib.unit.NumberFormatter;
import rs.lib.unit.ParamNames;
import rs.lib.unit.UnitSymbols;
import rs.lib.unit.UnitSystem;

public class WeatherTextUtil {

	public static String getCurrentConditionsText() {
		UnitSystem vs = NumberFormatter.getInstance().getValues();
		int n = ParamNames.IDS.length;
		String out = "";
		for (int i = 0; i < n; i++) {
			String name = ParamNames.IDS[i];
			// Every parameter except pressureLevel contributes its translated unit symbol.
			if (StringUtils.isEqual(name, "pressureLevel")) continue;
			String s = vs.get(name);
			if (i != 0) out += ", ";
			out += LocaleManager.translate(UnitSymbols.get(s));
		}
		// Named unit systems wrap the list as "Name (symbol, symbol, ...)"; a custom system shows
		// only the list.
		if (!StringUtils.isEqual(vs.getType(), "custom")) {
			out = LocaleManager.translate(vs.getName()) + " ("+out+")";
		}
		return out;
	}

	
	public static String getStringResource(String id, String defValue) {
		Resources res = Resources.getSystem();
		// getIdentifier returns 0 when no such string exists in the android package, which selects
		// defValue.
		int index = res.getIdentifier(id, "string", "android");
		return index != 0 ? res.getString(index) : defValue;
	}
}

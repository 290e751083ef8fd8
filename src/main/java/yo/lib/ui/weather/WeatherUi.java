/*
 * Holds weather display options and notifies listeners through onChange when apply is called; a
 * "notProvided" prefix makes formatErrorText append ":  ?" and lets skip hide parameters when
 * showNotProvidedParams is off.
 */
package yo.lib.ui.weather;

import rs.lib.event.ChangeNotifier;

public class WeatherUi {

	public static final String LINE_SPACE = "  ";

	public ChangeNotifier onChange = new ChangeNotifier();

	public boolean showNotProvidedParams = true;

	public boolean highlightPwsParams = true;
	
	public WeatherUi() {
	}

	public void dispose() {
	}

	public String formatErrorText(String status, String prefix) {
		String s = status;
		// E.g. status "Wind" with prefix "notProvided" gives "Wind:  ?"; a null prefix gives null.
		if(prefix == null) s = null;
		else if("notProvided".equals(prefix)) s += ":  ?";
		return s;
	}

	public boolean skip(String prefix) {
		boolean r = false;
		if("notProvided".equals(prefix) && !showNotProvidedParams)
			r = true;
		return r;
	}

	public void apply() {
		onChange.dispatch(null);
	}

}

package yo.lib.model.yodata;

import java.util.Date;

/**
 * A weather date, null when unknown.
 */
public class YoDate {
	public Date value = null;

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}

package yo.lib.model.location;

/**
 * Location id helpers. Geonames ids are kept in the "gn:" form; "auto", "#home" and other
 * non-numeric ids are kept as they are.
 */
public class LocationUtil {
	private static final String GN_PREFIX = "gn:";

	/**
	 * "123" becomes "gn:123"; "gn:123", "auto", "#home" and null stay as they are.
	 */
	public static String normalizeId(String id) {
		if (id == null) return null;
		if (isNumber(id)) return GN_PREFIX + id;
		return id;
	}

	/**
	 * "gn:123" becomes "123"; ids without the prefix and null stay as they are.
	 */
	public static String idToNumber(String id) {
		if (id == null) return null;
		if (id.startsWith(GN_PREFIX)) return id.substring(GN_PREFIX.length());
		return id;
	}

	private static boolean isNumber(String s) {
		if (s.length() == 0) return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}
}

/*
 * Static helpers for org.json trees: slash-separated path lookup with optional creation, typed
 * getters that fall back to a default or NaN and log instead of throwing, setters that tolerate
 * null, and file, stream and asset I/O. getChild is the core path walker. getJsonObject,
 * getJsonArray, replaceJsonObject, removeKey and getValuesArray build on it, and many short
 * methods further down forward to these with fixed arguments.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.util.PathUtil;
import rs.lib.util.StringUtils;

public class JsonUtil {

	/**
	 * Returns the value mapped by name if it exists
	 * 
	 * @return - a JSONArray instance ( if the matched object is represented by
	 *         a single element the element will be wrapped in an array
	 */
	static public JSONArray getJsonArray(JSONObject data, String fieldPath) {
		return getJsonArray(data, fieldPath, false);
	}

	/**
	 * Gets its value from getChild, so a null data, a missing path or a lookup error all give
	 * null.
	 */
	static public JSONArray getJsonArray(JSONObject data, String fieldPath, boolean create) {
		Object o = getChild(data, fieldPath, create);
		JSONArray result;

		if (o == null) {
			result = null;
		} else {
			if (o instanceof JSONArray) {
				result = (JSONArray) o;
			} else {
				// A single non-array value is wrapped in a new one-element array, which is stored
				// on data under the key fieldPath. For example, getJsonArray(data, "list", true)
				// on {} first lets getChild create {} at "list", then replaces it, leaving
				// {"list":[{}]}.
				result = new JSONArray();
				result.put(o);
				try {
					data.put(fieldPath, result);
				} catch (JSONException e) {
					Log2.logException(e);
				}
			}
		}
		return result;
	}

	static public JSONObject getJsonObject(JSONObject data, String fieldPath) {
		return getJsonObject(data, fieldPath, false);
	}

	static public JSONObject getJsonObject(JSONObject data, String fieldPath, boolean create) {

		Object o = getChild(data, fieldPath, create);
		JSONObject result;

		if (o == null) {
			result = null;
		} else {
			// A value of another type, such as a string or an array, is logged together with the
			// parent's text and treated as absent.
			if (!(o instanceof JSONObject)) {
				Log2.error("child is not a JSONObject, path=" + fieldPath + ", parent...\n" + toText(data));
				result = null;
			} else {
				result = (JSONObject) o;

			}
		}

		return result;
	}

	/**
	 * Paths are provided in the following form
	 * path/path/path/path
	 * 
	 */
	static public Object getChild(JSONObject data, String fieldPath) {
		return getChild(data, fieldPath, false);
	}

	/**
	 * A null data gives null and a null path gives data itself. Missing keys and any JSONException
	 * give null.
	 */
	static public Object getChild(JSONObject data, String fieldPath, boolean create) {

		Object result = null;

		try {

			if (data == null) {
				result = null;
			} else if (fieldPath == null) {
				result = data;
			} else if (fieldPath.indexOf("/") == -1) {
				// A path without '/' is a single key looked up directly on data.
				if (data.has(fieldPath))
					result = data.get(fieldPath);
				else
					result = null;

				// With create, a missing key gets a new empty JSONObject, whatever type the caller
				// expects.
				if (result == null && create) {
					result = new JSONObject();
					data.put(fieldPath, result);
				}
			} else {
				JSONObject parent = data;
				Object child = result;
				// Walks one key at a time. For example, "a/b/c" on {"a":{"b":{"c":5}}} descends
				// into a, then b, and returns 5 at the last key.
				String[] keys = fieldPath.split("/");
				for (int i = 0; i < keys.length; i++) {
					String key = keys[i];

					if (parent.has(key))
						child = parent.get(key);
					else
						child = null;

					// With create, each missing segment, intermediate or last, becomes a new empty
					// JSONObject. So "x/y" on {} leaves {"x":{"y":{}}} and returns the inner
					// object.
					if (child == null && create) {
						child = new JSONObject();
						parent.put(key, child);
					}

					if (child == null) {
						result = null;
						break;
					} else {
						if (i == keys.length - 1) {
							result = child;
						} else if (child instanceof JSONObject) {
							parent = (JSONObject) child;
						} else {
							Log2.error("node is not JSONObject, path=" + key);
							result = null;
							break;
						}
					}

				}
			}
		} catch (JSONException e) {
			Log2.error(StringUtils.throwableToString(e));
			result = null;
		}

		return result;
	}

	/**
	 * Search the array for a JSONObject where the key's value matches the given
	 * value
	 * 
	 */
	static public JSONObject findObjectByValue(JSONArray array, String key, String value) {

		// Returns the first element whose key holds a string equal to value. A null array or a
		// null value gives null.
		JSONObject result = null;

		if (array == null || value == null) {
			result = null;
		} else {
			int n = array.length();
			for (int i = 0; i < n; i++) {
				try {
					// Each element is cast to JSONObject. A JSONException from get or getString
					// stops the whole search with null instead of skipping that element.
					JSONObject obj = (JSONObject) array.get(i);

					if (obj.has(key) && value.equals(obj.getString(key))) {
						result = obj;
						break;
					}
				} catch (JSONException e) {
					Log2.logException(e);
					result = null;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Checks if data has any keys
	 */
	static public Boolean hasKeys(JSONObject data) {
		// Only checks whether the key iterator has a first element, so data must not be null.
		Boolean result = false;
		Iterator<String> it = data.keys();
		if (it.hasNext())
			result = true;
		return result;
	}

	/**
	 * Look in the object for an entry matching the attribute name and
	 * return, if not found returns null
	 */
	static public String getString(JSONObject data, String attr) {
		return getString(data, attr, null);
	}

	static public String getString(JSONObject data, String attr, String defaultValue) {
		String result;

		// A missing key and a null data both give defaultValue. A value that getString rejects is
		// logged and also gives defaultValue.
		if (data == null || !data.has(attr)) {
			result = defaultValue;
		} else {
			try {
				result = data.getString(attr);
			} catch (JSONException e) {
				Log2.logException(e);
				result = defaultValue;
			}
		}
		return result;
	}

	/**
	 * Returns the float for the attribute, if not parseable returns Float.NaN
	 */
	static public float getFloat(JSONObject data, String attr) {
		return getFloat(data, attr, Float.NaN);
	}

	static public float getFloat(JSONObject data, String attr, float defaultValue) {
		float result;

		try {
			if (data == null || !data.has(attr)) {
				result = defaultValue;
			} else {
				result = StringUtils.parseFloat(data.getString(attr));
			}
		} catch (JSONException e) {
			Log2.logException(e);
			// A JSONException gives NaN, not defaultValue.
			result = Float.NaN;
		}
		return result;
	}

	/**
	 * 
	 * Returns a double number or NaN
	 * 
	 */
	static public double getDouble(JSONObject data, String attr) {
		// Starts as NaN, which is also the result for a missing key, a null data or a
		// JSONException.
		double result = Double.NaN;

		if (data != null && data.has(attr)) {
			try {
				String value = data.getString(attr);
				try {
					result = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					// When Double.parseDouble rejects the text, StringUtils.parseFloat gets a
					// second try, and its result has float precision.
					result = StringUtils.parseFloat(value);
				}
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
		return result;
	}

	/**
	 * Returns an int for the attribute none existing or not parseable are equal
	 * to -1
	 */
	static public final int getInt(JSONObject data, String attr) {
		return getInt(data, attr, -1);
	}

	static public final int getInt(JSONObject data, String attr, int defaultValue) {
		// Reads through getString, so absence and read errors both end in defaultValue. Text that
		// Integer.parseInt rejects, such as "3.5", is logged as a warning and also gives
		// defaultValue.
		String value = getString(data, attr);
		int result = defaultValue;
		if (value != null) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				Log2.warning("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + attr
						+ ", value=" + value);
			}
		}
		return result;
	}

	/**
	 * Returns a long for the attribute none existing or not parseable are equal
	 * to defaultValue
	 */
	static public long getLong(JSONObject data, String attr, long defaultValue) {
		String value = getString(data, attr);
		long result = defaultValue;
		if (value != null)
		{
			try {
				// Same scheme as getInt, using Long.parseLong.
				result = Long.parseLong(value);
			} catch (NumberFormatException e) {

				Log2.warning("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + attr
						+ ", value=" + value);
			}
		}
		return result;
	}

	/**
	 * 
	 * Returns a boolean for the attribute
	 * 
	 */
	static public boolean getBoolean(JSONObject data, String attr, boolean defaultValue) {
		boolean result = defaultValue;

		// A missing key leaves defaultValue. A value that JSONObject.getBoolean rejects is logged
		// and also leaves defaultValue.
		if (data != null && data.has(attr)) {
			try {
				result = data.getBoolean(attr);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
		return result;
	}

	static public void putString(JSONObject data, String attr, String value) {
		// The setters skip a null data and log a JSONException instead of throwing it.
		if (data != null) {
			try {
				data.put(attr, value);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
	}

	static public void putInt(JSONObject data, String attr, int value) {
		if (data != null) {
			try {
				data.put(attr, value);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
	}

	static public void putLong(JSONObject data, String attr, long value) {
		if (data != null) {
			try {
				data.put(attr, value);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
	}

	static public void putDouble(JSONObject data, String attr, double value) {
		if (data != null) {
			// NaN cannot be stored as a JSON number, so putting NaN removes the key instead.
			if (Double.isNaN(value)) {
				data.remove(attr);
			} else {
				try {
					data.put(attr, value);
				} catch (JSONException e) {
					Log2.logException(e);
				}
			}
		}
	}

	static public void putBoolean(JSONObject data, String attr, boolean value) {
		if (data != null) {
			try {
				data.put(attr, value);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
	}

	static public void putJsonObject(JSONObject data, String attr, JSONObject value) {
		if (data != null) {
			try {
				data.put(attr, value);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
	}

	/**
	 * Same as putJsonObject but with no null check, so data must not be null.
	 */
	static public void putJsonObject2(JSONObject data, String attr, JSONObject value) {
		try {
			data.put(attr, value);
		} catch (JSONException e) {
			Log2.logException(e);
		}
	}

	static public void putJsonArray(JSONObject data, String attr, JSONArray value) {
		try {
			data.put(attr, value);
		} catch (JSONException e) {
			Log2.logException(e);
		}
	}

	static public void writeToFile(File targetFile, JSONObject data) throws IOException {
		FileOutputStream stream = new FileOutputStream(targetFile);
		try {
			writeToStream(stream, data);
		} finally {
			stream.close();
		}
	}

	static public void writeToStream(OutputStream stream, JSONObject data) {

		if (data != null) {

			// The PrintWriter is flushed but not closed, which leaves the caller's stream open. A
			// null data writes nothing.
			PrintWriter out = new PrintWriter(stream);

			out.write(data.toString());
			out.flush();

		}
	}

	static public JSONObject readFromFile(File targetFile) throws IOException, JSONException {

		FileReader fr = new FileReader(targetFile);

		// The buffer is sized by file length and filled until the end. An empty file yields null
		// rather than a parse error.
		char[] buffer = new char[(int) targetFile.length()];
		int total = 0;
		int n;
		try {
			// Loops because one read may return fewer chars than requested. total also bounds the
			// string below, because the file length counts bytes and can exceed the number of
			// decoded chars.
			while (total < buffer.length && (n = fr.read(buffer, total, buffer.length - total)) != -1) {
				total += n;
			}
		} finally {
			fr.close();
		}
		String json = new String(buffer, 0, total);
		return "".equals(json) ? null : new JSONObject(json);
	}

	static public JSONObject readFromStream(InputStream stream) throws IOException, JSONException {

		// Decodes with the platform default charset and reads until end of stream. The stream is
		// not closed here.
		InputStreamReader reader = new InputStreamReader(stream);
		StringBuilder sb = new StringBuilder();

		// read stream content
		char[] buf = new char[8096];
		int count = 0;
		while ((count = reader.read(buf)) != -1)
			sb.append(buf, 0, count);
		String json = sb.toString();
		// Empty input gives null instead of a parse error.
		return "".equals(json) ? null : new JSONObject(json);
	}

	static public JSONObject readFromAsset(String assetName) throws IOException, JSONException {

		InputStream stream = AppContext.getInstance().getAssets().open(assetName);

		int size = 0;

		// The byte buffer is sized by available() and filled with a single read, then decoded as
		// UTF-8.
		size = stream.available();

		byte[] buffer = new byte[size];

		stream.read(buffer);

		String json = new String(buffer, "UTF-8");

		JSONObject o = new JSONObject(json);

		if (stream != null) {

			try {

				stream.close();

			} catch (IOException e) {

				e.printStackTrace();
			}

		}
		return o;
	}

	/**
	 * The methods from here through remove are aliases that forward their arguments to getters,
	 * setters, removeKey or toText in this class.
	 */
	static public String stringify(JSONObject data) {
		return toText(data);
	}

	static public Object findValue(JSONObject data, String fieldPath) {
		return getChild(data, fieldPath);
	}

	static public JSONObject findNode(JSONObject data, String fieldPath) {
		return getJsonObject(data, fieldPath);
	}

	static public JSONObject findJsonObject(JSONObject data, String fieldPath) {
		return getJsonObject(data, fieldPath);
	}

	static public JSONObject getNode(JSONObject data, String fieldPath, boolean create) {
		return getJsonObject(data, fieldPath, create);
	}

	static public JSONObject createNode(JSONObject data, String fieldPath) {
		return getJsonObject(data, fieldPath, true);
	}

	static public JSONArray findArray(JSONObject data, String fieldPath) {
		return getJsonArray(data, fieldPath);
	}

	static public JSONArray getArray(JSONObject data, String fieldPath, boolean create) {
		return getJsonArray(data, fieldPath, create);
	}

	static public String getAttribute(JSONObject data, String attr) {
		return getString(data, attr);
	}

	static public float getNumber(JSONObject data, String attr) {
		return getFloat(data, attr);
	}

	static public void put(JSONObject data, String attr, Object value) {
		try {
			data.put(attr, value);
		} catch (JSONException e) {
			Log2.logException(e);
		}
	}

	static public void set(JSONObject data, String attr, Object value) {
		put(data, attr, value);
	}

	public static void remove(JSONObject target, String key) {
		removeKey(target, key);
	}

	static public String toText(JSONObject data) {

		return data == null ? null : data.toString();
	}

	static public String toPrettyText(JSONObject data) {

		String result = null;

		if (data != null) {
			try {
				// Indents each nesting level by four spaces.
				result = data.toString(4);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		}
		return result;
	}

	static public JSONArray wrapAsArray(Object possibleArray) {
		JSONArray array;
		// An array is returned unchanged. Any other value becomes the single element of a new
		// array.
		if (possibleArray instanceof JSONArray)
			array = (JSONArray) possibleArray;
		else {
			array = new JSONArray();
			array.put(possibleArray);
		}
		return array;
	}

	/**
	 * Replaces the value on a path with a new empty Json object, removing the
	 * existing value first if there is one
	 * 
	 * @param target
	 *            Json object where a new path should be added
	 * @param path
	 *            Key path to the new content, last path element can be an
	 *            unknown (non-existing) one
	 * @return the newly created Json object at the path
	 */
	public static JSONObject replaceJsonObject(JSONObject target, String path) {

		Object elem = JsonUtil.getChild(target, path);

		// Removing the old value first makes the create lookup below find nothing at the last key,
		// so it stores a fresh empty object. For example, "a/b" on {"a":{"b":1}} leaves
		// {"a":{"b":{}}}.
		if (elem != null) {
			removeKey(target, path);
		}

		return (JSONObject) JsonUtil.getChild(target, path, true);
	}

	/**
	 * Removes a key from the given Json object.
	 * 
	 * @param target
	 *            Json object from which the key shall be removed
	 * @param key
	 *            Key path to the attribute to be removed
	 */
	public static void removeKey(JSONObject target, String key) {

		// PathUtil splits the path into a parent path and a final name. The parent is resolved
		// with getChild and the name is removed from it.
		String containerKey = PathUtil.getParent(key);
		String removeKey = PathUtil.getName(key);

		JSONObject container = (JSONObject) JsonUtil.getChild(target, containerKey);

		container.remove(removeKey);
	}

	/**
	 * Creates a shallow copy of a Json object.
	 */
	public static JSONObject copyOf(JSONObject source) throws JSONException {

		// The JSONObject(source, names) constructor copies the values of the listed keys, so
		// nested objects and arrays are shared with source.
		return source == null ? null : new JSONObject(source, keysArray(source));
	}

	private static String[] keysArray(JSONObject source) {

		String[] result = new String[0];

		if (source != null) {

			int N = source.length();

			// An empty source gives an empty array.
			if (N != 0) {

				Iterator<String> iter = source.keys();

				// Sized by length() and filled in the iterator's key order.
				result = new String[N];

				int i = 0;

				while (iter.hasNext()) {

					result[i] = iter.next();

					i++;
				}
			}
		}

		return result;
	}

	public static Object getItem(JSONArray source, int i) {

		Object result = null;

		try {
			// An index outside the array makes JSONArray.get throw, which is logged and gives
			// null.
			result = source.get(i);
		} catch (JSONException e) {
			Log2.logException(e);
		}

		return result;
	}

	public static JSONArray getValuesArray(JSONObject source, String label, boolean isFolderExpected) {
		
		// Finds the object at label, creating it when isFolderExpected is true, and returns its
		// values in the order that names() lists the keys.
		JSONObject folder = getJsonObject(source, label, isFolderExpected);
		
		JSONArray values;
		
		if (folder == null) {
			
			values = null;
		}
		
		else {
		
			JSONArray children = folder.names();
			
			// names() returns null for an object with no keys, which maps to an empty array here.
			if (children == null) {
				
				values = new JSONArray();
			}
			else {
				
				try {
					
					values = folder.toJSONArray(children);
				}
				catch (JSONException e) {
					
					Log2.logException(e);
					values = new JSONArray();
				}
			}
		}
		
		return values;
	}

	public static JSONObject parseObject(String fileData) {
		
		JSONObject result = null;
		
		// Null text gives null. Malformed text is logged and also gives null.
		if (fileData != null)
			try {
				result = new JSONObject(fileData);
			} catch (JSONException e) {
				Log2.logException(e);
			}
		
		return result;
	}
}

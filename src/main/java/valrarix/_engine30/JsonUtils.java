/*
 * Wraps org.json's opt methods with null checks so lookups can be chained on possibly missing
 * objects. For example, getString(getJSONObject(root, "a"), "b") gives null when "a" is absent.
 */
package valrarix._engine30;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json access that never throws: a null object or array, a missing key or a value of another
 * type gives the default (null when none is given), and a bad document gives null.
 */
public class JsonUtils {

	public static JSONObject create(String json) {
		if (json == null) {
			return null;
		}
		try {
			// Malformed text throws JSONException, which is caught here. Text whose top level is
			// an array also fails.
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONObject getJSONObject(JSONObject object, String key) {
		// optJSONObject returns null for a missing key and for a value that is not an object.
		return (object != null) ? object.optJSONObject(key) : null;
	}

	public static JSONArray getJSONArray(JSONObject object, String key) {
		return (object != null) ? object.optJSONArray(key) : null;
	}

	public static JSONObject getArrayJSONObject(JSONArray array, int index) {
		return getArrayJSONObject(array, index, null);
	}

	public static JSONObject getArrayJSONObject(JSONArray array, int index, JSONObject defaultValue) {
		// optJSONObject gives null for an index out of range or an element that is not an object,
		// so the default replaces it.
		JSONObject value = (array != null) ? array.optJSONObject(index) : null;
		return (value != null) ? value : defaultValue;
	}

	public static String getString(JSONObject object, String key) {
		return getString(object, key, null);
	}

	/** JSON null counts as missing. */
	public static String getString(JSONObject object, String key, String defaultValue) {
		// isNull is checked first because optString would turn a JSON null into text instead of
		// returning the default.
		if (object == null || !object.has(key) || object.isNull(key)) {
			return defaultValue;
		}
		// Values that are not strings are converted, so the number 5 comes back as "5".
		return object.optString(key, defaultValue);
	}

	/** A missing id reads as -1, the value MatchSchedule.isValid rejects. */
	public static int getInt(JSONObject object, String key) {
		return getInt(object, key, -1);
	}

	public static int getInt(JSONObject object, String key, int defaultValue) {
		// optInt converts numbers and numeric strings, truncating 2.9 to 2. Anything else gives
		// defaultValue.
		return (object != null) ? object.optInt(key, defaultValue) : defaultValue;
	}

	/** Returns false when the object is null or the value can't be stored; a null value removes the key. */
	public static boolean put(JSONObject object, String key, Object value) {
		if (object == null || key == null) {
			return false;
		}
		try {
			// org.json throws for a number that is not finite, such as NaN; that case is reported
			// as false.
			object.put(key, value);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}

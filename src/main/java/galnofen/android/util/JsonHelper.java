package galnofen.android.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	/**
	 * Deep merge of extra into target: nested objects are merged key by key, any other value of
	 * extra replaces the target's.
	 */
	public static JSONObject mergeJSONObject(JSONObject target, JSONObject extra) {
		try {
			Iterator<String> keys = extra.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = extra.get(key);
				// Merged only when both sides are objects; an object replaces a scalar and a
				// scalar replaces an object.
				JSONObject inner = target.optJSONObject(key);
				if (inner != null && value instanceof JSONObject) {
					// Merges into the target's own nested object, so target is changed in place as
					// well as returned.
					mergeJSONObject(inner, (JSONObject) value);
				} else {
					target.put(key, value);
				}
			}
		} catch (JSONException e) {
			new Logger(JsonHelper.class).d(e);
		}
		return target;
	}
}

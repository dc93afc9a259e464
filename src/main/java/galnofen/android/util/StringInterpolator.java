/*
 * Builds a flat JSON string from a source object plus extra values. The source is copied, the
 * extras are merged into the copy, and then nested objects are flattened so each leaf appears
 * under its own key and under its dotted path. Arrays are dropped and nesting depth is capped.
 * Example: {"a":{"b":{"c":2}}} becomes {"c":2,"a.c":2,"b.c":2,"a.b.c":2}. Any failure yields null.
 */
package galnofen.android.util;

import java.util.Iterator;

import galnofen.android.core.api.ApiHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringInterpolator {

	private static Logger logger = new Logger(StringInterpolator.class);
	/**
	 * A nested object met while flattening at level 5 is dropped along with its contents;
	 * recursion starts at level 0.
	 */
	private static final int MAX_STACKLEVEL = 5;

	public static String interpolationWithApiHeader(ApiHeader header,
			JSONObject jsonObject) {
		String interpolateString = null;
		try {
			// The header's value is parsed as a JSON object, so a non-JSON header ends in a logged
			// exception and a null return.
			JSONObject source = new JSONObject(header.get());
			interpolateString = interpolationWithJson(source, jsonObject);
		} catch (Exception ex) {
			logger.w(ex);
		}
		return interpolateString;
	}

	public static String interpolationWithJson(JSONObject orgJson,
			JSONObject extraJson) {
		String jsonStr = null;
		try {
			// Copying through a string round-trip keeps the merge from changing the caller's
			// orgJson.
			JSONObject clonedJson = new JSONObject(orgJson.toString());
			mergeWithExtra(clonedJson, extraJson);
			JSONObject flattenedJson = flattenJson(clonedJson, 0);
			jsonStr = flattenedJson != null ? flattenedJson.toString() : null;
		} catch (Exception ex) {
			logger.w(ex);
		}
		return jsonStr;
	}

	private static JSONObject mergeWithExtra(JSONObject orgArg, JSONObject extraArg) {
		// A null or empty extra leaves the copy as it is.
		if (extraArg != null && extraArg.length() > 0) {
			JsonHelper.mergeJSONObject(orgArg, extraArg);
		}
		return orgArg;
	}

	private static JSONObject flattenJson(JSONObject json, int level) {
		// use the deep structure to flatten the string:
		// each nested value is put both under its own key and
		// under its dotted path, e.g. a.b.c
		JSONObject resultJson = null;
		try {
			resultJson = new JSONObject();
			Iterator itr = json.keys();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				Object o = json.opt(key);
				if (o instanceof JSONObject) {
					// make sure the nesting depth is limited to
					// MAX_STACKLEVEL
					if(level < MAX_STACKLEVEL) {
						JSONObject inner = flattenJson((JSONObject) o, level + 1);
						Iterator it1 = inner.keys();
						while (it1.hasNext()) {
							String keyInner = (String) it1.next();
							Object oInner = inner.opt(keyInner);
							// A key seen again overwrites the earlier value, so the last inner key
							// in iteration order wins.
							resultJson.put(keyInner, oInner);
							resultJson.put(String.format("%s.%s", key, keyInner),
									oInner);
						}
					}
					else {
						logger.d("maximum level reached");
					}
				} else if (o instanceof JSONArray) {
				   	// we re not handling this
					logger.d("ignore JSONArray: %S", o);
					// Arrays are left out entirely, under both their own key and any dotted path.
					continue;
				}
				else {
					// put the plain key, value
					resultJson.put(key, o);
				}
			}
		} catch (JSONException ex) {
			logger.d(ex);
			// A JSONException turns the whole level's result into null.
			resultJson = null;
		}
		return resultJson;
	}
}

package galnofen.android.core.api;

import org.json.JSONObject;

/**
 * The backend's reply to one call.
 */
public class ApiResponse {
	private final JSONObject json;

	public ApiResponse(JSONObject json) {
		this.json = json;
	}

	/**
	 * The reply's params object, empty when it has none.
	 */
	public JSONObject getParams() {
		// A missing or non-object params gives a new empty object each time.
		JSONObject params = json.optJSONObject("params");
		return params != null ? params : new JSONObject();
	}
}

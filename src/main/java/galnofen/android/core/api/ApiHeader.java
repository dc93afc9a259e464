/*
 * Builds the JSON header sent with every backend call: app, device and os objects filled from
 * GalnofenContext. appStore falls back to google when the meta-data lacks it, and the extra API
 * params are then merged over the result. Api.post builds a new header on each attempt, so context
 * values are read afresh on retries.
 */
package galnofen.android.core.api;

import galnofen.android.core.Constants;
import galnofen.android.core.GalnofenContext;
import galnofen.android.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every call tells the backend about the app, the device and the OS, with the extra API
 * params given at boot merged in.
 */
public class ApiHeader {
	private final GalnofenContext context;

	public ApiHeader(GalnofenContext context) {
		this.context = context;
	}

	public String get() throws JSONException {
		JSONObject app = new JSONObject().put("apiKey", context.getApiKey())
				.put("packageName", context.getPackageName())
				.put("versionCode", context.getPackageVersionCode())
				.put("versionName", context.getPackageVersionName())
				.put("sdkVersion", Constants.SDK_VERSION)
				.put("appStore", context.getMetadata().getString(Constants.METADATA.KEY_APPSTORE, "google"))
				.put("mode", context.getRunMode().toString());
		JSONObject device = new JSONObject().put("manufacturer", context.getDeviceManufacturer())
				.put("model", context.getDeviceModel()).put("product", context.getProduct())
				.put("openUdid", context.getOpenUdid()).put("androidId", context.getAndroidId())
				.put("locale", context.getLocale().toString());
		JSONObject os = new JSONObject().put("apiVersion", context.getOsApiVersion())
				.put("release", context.getOSRelease()).put("buildId", context.getBuildId());
		JSONObject header = new JSONObject().put("app", app).put("device", device).put("os", os);
		// The extra params must be JSON object text; invalid text throws JSONException, which
		// Api.run records as that attempt's failure.
		if (context.getExtraApiParams() != null) {
			JsonHelper.mergeJSONObject(header, new JSONObject(context.getExtraApiParams()));
		}
		return header.toString();
	}
}

/*
 * Holds the string keys looked up in the application metadata bundle, the boot intent action name
 * and the SDK version string.
 */
package galnofen.android.core;

public class Constants {
	public final static String SDK_VERSION = "2.1.6.1";

	/**
	 * Galnofen.getRunMode reads KEY_MODE from this metadata bundle.
	 */
	public static final class METADATA {
		public static final String KEY_APIKEY = "galnofen.android.apiKey";
		public static final String KEY_CONF_CLASS = "galnofen.android.config.class";
		public static final String KEY_CONF = "galnofen.android.config";
		public static final String KEY_MODE = "galnofen.android.mode";
		public static final String KEY_API_URL = "galnofen.android.apiUrl";
		public static final String KEY_APPSTORE = "galnofen.android.appStore";
	}

	public static final class INTENT {
		public static final String ACTION_BOOT = "galnofen.android.core.intent.action.BOOT";
	}
}

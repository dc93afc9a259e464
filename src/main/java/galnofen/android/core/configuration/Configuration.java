package galnofen.android.core.configuration;

/**
 * What the SDK needs to boot: the app's API key and its bundled default envars (JSON text).
 */
public interface Configuration {
	String getApiKey();

	/**
	 * Null in GalnofenConfiguration when the meta-data has no KEY_CONF.
	 */
	String getBundleConfiguration();
}

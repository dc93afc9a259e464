package galnofen.android.core.services;

/**
 * A plugin told when fresh envars arrive.
 */
public interface EnvarsListener {
	/**
	 * Called after the new envars are saved and readable from Envars.getJson.
	 */
	void onEnvarsChange();
}

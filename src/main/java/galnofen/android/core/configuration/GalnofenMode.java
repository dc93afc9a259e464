/*
 * Run modes; ApiHeader sends the context's current mode as text.
 */
package galnofen.android.core.configuration;

public enum GalnofenMode {
	TEST, DEBUG, PRODUCTION
}

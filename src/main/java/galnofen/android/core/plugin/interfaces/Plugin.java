/*
 * The common plugin type, which only requires a name.
 */
package galnofen.android.core.plugin.interfaces;

public interface Plugin {
	String getName();
}

package galnofen.android.core.plugin;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;

/**
 * What a plugin is given: the context that describes the app and the shared services.
 */
public class PluginContext {
	private final GalnofenContext galnofenContext;
	private final GalnofenServices services;

	/**
	 * PluginManager makes one per manager and hands it to every plugin it loads; both references
	 * never change.
	 */
	public PluginContext(GalnofenContext galnofenContext, GalnofenServices services) {
		this.galnofenContext = galnofenContext;
		this.services = services;
	}

	public GalnofenContext getGalnofenContext() {
		return galnofenContext;
	}

	public GalnofenServices getServices() {
		return services;
	}
}

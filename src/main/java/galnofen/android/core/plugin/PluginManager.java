/*
 * Owns the plugin registry. init() walks the names under galnofen.plugins and loads each one whose
 * class carries the Plugin annotation with preload set. getPlugin loads any other configured name
 * on first lookup and caches it. Loading builds the class by naming convention, attaches the name
 * and the shared PluginContext, then calls init(). getPlugins filters only plugins already loaded,
 * in load order.
 */
package galnofen.android.core.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.Envars;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Loads the plugins named in the envars (galnofen.plugins): a name maps to the class
 * galnofen.android.plugins.NamePlugin. Preloaded plugins start at init, the rest on first lookup.
 */
public class PluginManager {
	private static final Logger log = new Logger(PluginManager.class);
	private static final String PLUGIN_PACKAGE = "galnofen.android.plugins.";

	private final PluginContext pluginContext;
	/**
	 * Insertion order here is load order, which getPlugins and the lifecycle broadcasts follow.
	 */
	private final Map<String, BasePlugin> plugins = new LinkedHashMap<String, BasePlugin>();

	public PluginManager(GalnofenContext context, GalnofenServices services) {
		this.pluginContext = new PluginContext(context, services);
	}

	/**
	 * A missing galnofen or plugins object yields an empty object rather than null, so callers can
	 * use keys, has and optJSONObject without checks.
	 */
	static JSONObject getPluginsJson(Envars envars) {
		JSONObject galnofen = envars.getJson().optJSONObject("galnofen");
		JSONObject json = galnofen != null ? galnofen.optJSONObject("plugins") : null;
		return json != null ? json : new JSONObject();
	}

	/**
	 * Starts every preloaded plugin; one that fails is logged and left out.
	 */
	public void init() {
		Iterator<String> names = getPluginsJson(pluginContext.getServices().getEnvars()).keys();
		while (names.hasNext()) {
			String name = names.next();
			try {
				Plugin annotation = pluginClass(name).getAnnotation(Plugin.class);
				// A class without the annotation, or with preload false, waits for getPlugin; a
				// missing class throws ClassNotFoundException, which is caught and logged below.
				if (annotation != null && annotation.preload()) {
					load(name);
				}
			} catch (Exception e) {
				log.w("Plugin %s not loaded: %s", name, e);
			}
		}
	}

	private Class<?> pluginClass(String name) throws ClassNotFoundException {
		// For example, analytics maps to galnofen.android.plugins.AnalyticsPlugin; an empty name
		// throws StringIndexOutOfBoundsException at charAt(0).
		return Class.forName(PLUGIN_PACKAGE + Character.toUpperCase(name.charAt(0))
				+ name.substring(1) + "Plugin");
	}

	private synchronized BasePlugin load(String name) throws Exception {
		// The class needs an accessible no-argument constructor, and it fails the cast unless it
		// extends BasePlugin.
		BasePlugin plugin = (BasePlugin) pluginClass(name).getDeclaredConstructor().newInstance();
		plugin.attach(name, pluginContext);
		plugin.init();
		// The plugin is cached only after init() returns, so one whose init throws stays out of
		// the map and is built again on the next lookup.
		plugins.put(name, plugin);
		return plugin;
	}

	public synchronized BasePlugin getPlugin(String name) throws GalnofenException {
		BasePlugin plugin = plugins.get(name);
		if (plugin != null) {
			return plugin;
		}
		// Only names configured in the envars may load, and the check reads the current envars on
		// each lookup.
		if (!getPluginsJson(pluginContext.getServices().getEnvars()).has(name)) {
			throw new GalnofenException("No plugin " + name);
		}
		try {
			return load(name);
		} catch (Exception e) {
			throw new GalnofenException(e);
		}
	}

	/**
	 * The plugin of that class, looked up by the name its class gives (OffersPlugin: offers).
	 */
	@SuppressWarnings("unchecked")
	public <T> T getPlugin(Class<T> clazz) throws GalnofenException {
		// OffersPlugin becomes Offers and then offers; a class name without the Plugin suffix is
		// used whole. The cast is unchecked, so a mismatched plugin shows up as a
		// ClassCastException at the caller.
		String name = clazz.getSimpleName().replaceAll("Plugin$", "");
		return (T) getPlugin(Character.toLowerCase(name.charAt(0)) + name.substring(1));
	}

	/**
	 * The loaded plugins that are of that type.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> getPlugins(Class<T> clazz) {
		// A new list is returned, so callers iterate it outside this lock.
		List<T> list = new ArrayList<T>();
		for (BasePlugin plugin : plugins.values()) {
			if (clazz.isInstance(plugin)) {
				list.add((T) plugin);
			}
		}
		return list;
	}

	public PluginContext getPluginContext() {
		return pluginContext;
	}
}

package galnofen.android.core.plugin;

import android.app.Activity;
import android.content.Intent;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.Api;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.interfaces.Plugin;

import org.json.JSONObject;

/**
 * Base of every plugin: its name, its settings from the envars, the shared services, and
 * lifecycle methods that do nothing unless a plugin overrides them.
 */
public abstract class BasePlugin implements Plugin {
	private String name;
	private PluginContext pluginContext;

	/**
	 * PluginManager calls this before init, so the name and services work in init but not in a
	 * constructor.
	 */
	void attach(String name, PluginContext pluginContext) {
		this.name = name;
		this.pluginContext = pluginContext;
	}

	public abstract void init();

	@Override
	public String getName() {
		return name;
	}

	/**
	 * This plugin's section of the envars (galnofen.plugins.name), read afresh so changes show;
	 * empty rather than null.
	 */
	public JSONObject getEnvars() {
		// Built from the envars on every call; a missing section gives a new empty object, and
		// writes to it are lost.
		JSONObject json = PluginManager.getPluginsJson(pluginContext.getServices().getEnvars())
				.optJSONObject(name);
		return json != null ? json : new JSONObject();
	}

	public GalnofenContext getGalnofenContext() {
		return pluginContext.getGalnofenContext();
	}

	public TaskScheduler getTaskScheduler() {
		return pluginContext.getServices().getTaskScheduler();
	}

	public Api Api() {
		return pluginContext.getServices().getApiManager().Api();
	}

	public void save(String key, String value) {
		pluginContext.getServices().getStore().save(key, value, this);
	}

	public Object get(String key) throws GalnofenException {
		return pluginContext.getServices().getStore().get(key, this);
	}

	/**
	 * The lifecycle defaults do nothing; MediationManager calls them on every loaded plugin and
	 * logs anything they throw.
	 */
	public void onCreate(Activity activity) {
	}

	public void onStart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onRestart(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}

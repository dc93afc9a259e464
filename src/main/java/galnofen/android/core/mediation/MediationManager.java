/*
 * Routes the SDK's public jobs to plugins held by PluginManager. Takeovers go to the zone's first
 * available takeover plugin. Events and sessions fan out to every loaded analytics plugin, and
 * lifecycle steps reach every loaded plugin. Messages go through a new MessageRequest, and
 * completed actions are posted straight to the backend. The fan-outs include only plugins already
 * loaded, while loadTakeover may load a named plugin on its first lookup.
 */
package galnofen.android.core.mediation;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import galnofen.android.core.banner.BannerSize;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.mediation.lifecycle.ActivityResultLifecycleParams;
import galnofen.android.core.mediation.lifecycle.LifecycleParams;
import galnofen.android.core.messages.MessageRequest;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.AdListener;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.AnalyticsPlugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.core.services.Envars;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends each public job to the plugins that serve it. A zone's takeover plugins are listed, in
 * order of preference, under galnofen.zones.zone in the envars.
 */
public class MediationManager {
	private static final Logger log = new Logger(MediationManager.class);

	private final PluginManager pluginManager;
	private final Envars envars;

	public MediationManager(PluginManager pluginManager, Envars envars) {
		this.pluginManager = pluginManager;
		this.envars = envars;
	}

	/**
	 * The first available takeover plugin of the zone loads it; with none, the listener is told
	 * that loading failed.
	 */
	public void loadTakeover(String zone, TakeoverListener listener, Activity activity) {
		// A missing galnofen object, zones object or zone array leaves names null, so the loop is
		// skipped and the listener hears of the failure. With zones {"main":["a","b"]}, if a is
		// not an available takeover plugin, b is asked next.
		JSONObject galnofen = envars.getJson().optJSONObject("galnofen");
		JSONObject zones = galnofen != null ? galnofen.optJSONObject("zones") : null;
		JSONArray names = zones != null ? zones.optJSONArray(zone) : null;
		for (int i = 0; names != null && i < names.length(); i++) {
			try {
				// getPlugin loads a configured plugin on first use; an unknown name throws, which
				// is logged, and the next name is tried.
				Object plugin = pluginManager.getPlugin(names.optString(i));
				if (plugin instanceof TakeoverPlugin && ((TakeoverPlugin) plugin).isAvailable(zone, "")) {
					((TakeoverPlugin) plugin).loadTakeover(zone, listener, activity);
					return;
				}
			} catch (GalnofenException e) {
				log.w(e);
			}
		}
		// This is reached only when no listed plugin took the load, including when the zone lists
		// none.
		listener.didFailedToLoadTakeover();
	}

	/**
	 * No plugin of this SDK serves banners, so the listener is told at once.
	 */
	public void loadAd(BannerSize size, String zone, AdListener listener, Activity activity) {
		listener.onBannerFailed("no banner plugin for " + size + " in zone " + zone);
	}

	public void checkMessages(MessagesListener listener, MessageType... types)
			throws GalnofenException {
		new MessageRequest(pluginManager.getPluginContext().getGalnofenContext(), listener, types)
				.start();
	}

	public void logEvent(String name, Map<String, String> params) {
		// Only plugins already loaded receive the event; an analytics plugin that is neither
		// preloaded nor looked up yet gets nothing.
		for (AnalyticsPlugin plugin : pluginManager.getPlugins(AnalyticsPlugin.class)) {
			plugin.logEvent(name, params);
		}
	}

	public void logSession(Context context, boolean start) {
		for (AnalyticsPlugin plugin : pluginManager.getPlugins(AnalyticsPlugin.class)) {
			if (start) {
				plugin.logStartSession(context);
			} else {
				plugin.logEndSession(context);
			}
		}
	}

	public void actionComplete(String actionKey) {
		// This call has no listener and the default single attempt, so its outcome never reaches
		// the caller.
		pluginManager.getPluginContext().getServices().getApiManager().Api()
				.withMethod("actionComplete").withParams("key", actionKey).execute();
	}

	/**
	 * Calls the matching lifecycle method on every loaded plugin; one that throws does not stop
	 * the rest.
	 */
	public void broadcastActivityLifecycle(Lifecycle cycle, LifecycleParams params) {
		Activity activity = params.getActivity();
		// Plugins are called in load order, which the registry's LinkedHashMap keeps.
		for (BasePlugin plugin : pluginManager.getPlugins(BasePlugin.class)) {
			try {
				switch (cycle) {
				case onCreate:
					plugin.onCreate(activity);
					break;
				case onStart:
					plugin.onStart(activity);
					break;
				case onResume:
					plugin.onResume(activity);
					break;
				case onPause:
					plugin.onPause(activity);
					break;
				case onStop:
					plugin.onStop(activity);
					break;
				case onRestart:
					plugin.onRestart(activity);
					break;
				case onDestroy:
					plugin.onDestroy(activity);
					break;
				case onActivityResult:
					// For this step, params must be an ActivityResultLifecycleParams; any other
					// type throws ClassCastException, which is caught and logged separately for
					// each plugin.
					ActivityResultLifecycleParams result = (ActivityResultLifecycleParams) params;
					plugin.onActivityResult(activity, result.getRequestCode(),
							result.getResultCode(), result.getData());
					break;
				}
			} catch (Exception e) {
				// Failures are only logged as warnings; the caller is never told.
				log.w(e);
			}
		}
	}
}

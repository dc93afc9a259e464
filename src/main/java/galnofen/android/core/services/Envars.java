/*
 * Holds the SDK's remote settings as one JSON object and keeps them current. init loads the saved
 * copy, else the bundle configuration, then schedules a repeating "getEnvars" call. Each reply
 * that differs from the held object replaces it, is saved for the next start, and is announced to
 * every plugin implementing EnvarsListener.
 */
package galnofen.android.core.services;

import java.util.List;

import galnofen.android.core.Galnofen;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * The SDK's remote settings as one JSON object: the copy last saved, else the bundle
 * configuration, until the backend's answer replaces it.
 */
public class Envars implements ApiListener {
	private static final Logger log = new Logger(Envars.class);
	private static final String KEY_ENVARS = "envars";
	private static final String KEY_REFRESH = "envarsRefreshSecs";

	private final Store store;
	private final ApiManager apiManager;
	private final GalnofenContext context;
	private final TaskScheduler taskScheduler;
	/**
	 * Replaced whole rather than edited, so readers on other threads see either the old or the new
	 * object.
	 */
	private volatile JSONObject json = new JSONObject();

	public Envars(Store store, ApiManager apiManager, GalnofenContext context,
			TaskScheduler taskScheduler) {
		this.store = store;
		this.apiManager = apiManager;
		this.context = context;
		this.taskScheduler = taskScheduler;
	}

	public void init() {
		try {
			String saved = (String) store.get(KEY_ENVARS, this);
			// A saved copy from an earlier reply wins over the bundled configuration.
			String text = saved != null ? saved : context.getBundleConfiguration();
			if (text != null) {
				json = new JSONObject(text);
			}
		} catch (Exception e) {
			// Unreadable or malformed text leaves the empty object in place; the refresh is still
			// scheduled below.
			log.w(e);
		}
		JSONObject galnofen = json.optJSONObject("galnofen");
		// The period is "envarsRefreshSecs" inside the "galnofen" object, else 3600 when that
		// object or key is absent.
		int refresh = galnofen != null ? galnofen.optInt(KEY_REFRESH, 3600) : 3600;
		taskScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				apiManager.Api().withMethod("getEnvars").withListeners(Envars.this).execute();
			}
		}, refresh, true);
	}

	public JSONObject getJson() {
		return json;
	}

	@Override
	public void apiSuccess(Api api) {
		JSONObject fresh = api.getApiResponse().getParams();
		// An identical reply is neither saved again nor announced to listeners.
		if (fresh.toString().equals(json.toString())) {
			return;
		}
		// Replaced before listeners run, so a listener reading getJson sees the new settings.
		json = fresh;
		store.save(KEY_ENVARS, fresh.toString(), this);
		for (EnvarsListener listener : Galnofen.INSTANCE.getPluginManager().getPlugins(
				EnvarsListener.class)) {
			// Each listener's exception is caught, so one failing listener does not stop the rest.
			try {
				listener.onEnvarsChange();
			} catch (Exception e) {
				log.d(e);
			}
		}
	}

	@Override
	public void apiFailed(Api api, List<GalnofenException> e) {
		log.w("Envars not refreshed: %s", e);
	}
}

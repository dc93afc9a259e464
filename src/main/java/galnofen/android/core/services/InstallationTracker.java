/*
 * Persists an install-referrer intent and reports its extras once, to install-referral plugins and
 * to the server. saveReferral() stores the intent as a URI and marks the install as pending. A
 * later send() restores it, hands it to each InstallReferralPlugin, then builds a
 * "setInstallReferrer" API call with the string extras as parameters, retried every minute without
 * limit. The static trying flag blocks new sends and referral saves while a call is in flight, and
 * apiSuccess() marks the install done so it is not reported again.
 */
package galnofen.android.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.util.Logger;

public class InstallationTracker implements ApiListener {
	private static final Logger log = new Logger(InstallationTracker.class);
	/**
	 * Static, so it spans every tracker instance; it is set just before execute() and cleared by
	 * either API callback.
	 */
	private static final AtomicBoolean trying = new AtomicBoolean(false);
	private static final String KEY_INTENT = "intent";
	private static final String KEY_INSTALLED = "installed";
	private Store store;

	public InstallationTracker(Context context) {
		this.store = new Store(context);
	}

	public void send(GalnofenServices services, PluginManager pluginManager) {
		// All three guards must hold: a pending state rather than "done", a restorable intent, and
		// no call already running.
		if (shouldReportServer() && hasReferral() && !trying.get()) {
			try {
				final Intent intent = getInstallReferrerIntent();
				try {
					List<InstallReferralPlugin> plugins = pluginManager
							.getPlugins(InstallReferralPlugin.class);
					for (InstallReferralPlugin plugin : plugins) {
						// Each plugin gets its own catch, so one failing plugin neither stops the
						// others nor prevents the API call below.
						try {
							log.d("Installation tracking sending to plugin = %s", plugin.getName());
							plugin.onInstall(pluginManager.getPluginContext()
									.getGalnofenContext().getContext(), intent);
						} catch(Exception e) {
							log.d(e);
						}
					}
				} catch(Exception e) {
					log.d(e.getMessage());
				}
				try {
					Api api = services.getApiManager().Api()
							.withMethod("setInstallReferrer").withListeners(this);
					Bundle referral = intent.getExtras();
					for ( String key : referral.keySet() ) {
						String value = referral.containsKey(key) ? referral
								.getString(key) : null;
						// Only extras readable as strings are sent; Bundle.getString returns null
						// for values of other types, which are skipped.
						if (value != null) {
							api.withParams(key, value);
						}
					}
					api.retry(60000L);
					api.withInfiniteRetry();
					trying.set(true);
					api.execute();
					log.d("Sending Installation Referral");
				} catch (Exception e) {
					log.w(e);
				}
			} catch (Throwable e) {
				log.w(e.toString());
			}
		}
	}

	private void save(String key, String value) {
		this.store.save(key, value, this);
	}

	private String get(String key) {
		String value = null;
		try {
			value = (String) this.store.get(key, this);
		} catch (GalnofenException e) {
			e.printStackTrace();
		}
		return value;
	}

	public void saveReferral(Intent intent) {
		if (!trying.get()) {
			save(KEY_INSTALLED, "pending");
			save(KEY_INTENT, intent.toURI());
		}
	}

	private Intent getInstallReferrerIntent() throws URISyntaxException,
			GalnofenException {
		String intentUri = get(KEY_INTENT);
		if (intentUri == null) {
			throw new GalnofenException("Installation tracking intent error");
		} else {
		    return Intent.getIntent(intentUri);
        }
		
		
	}

	private boolean hasReferral() {
		return get(KEY_INTENT) != null;
	}

	private boolean shouldReportServer() {
		String installed = get(KEY_INSTALLED);
		Intent intent = null;
		try {
			intent = getInstallReferrerIntent();
		} catch(Exception e) { }
		// False when nothing was saved yet (installed is null), after a successful report
		// ("done"), or when the stored URI cannot be parsed.
		return installed != null && !installed.equals("done")
				&& intent != null;
	}

	@Override
	public void apiSuccess(Api api) {
		log.d("Installation tracking sent. %s", api.getApiResponse().getParams().toString());
		save(KEY_INSTALLED, "done");
		trying.set(false);
	}

	@Override
	public void apiFailed(Api api, List<GalnofenException> e) {
		trying.set(false);
	}

}

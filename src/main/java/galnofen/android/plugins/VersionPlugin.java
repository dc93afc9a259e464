/*
 * Checks whether a newer app version exists, at most once per configured interval, and shows a
 * VersionDialog with the result. checkVersion runs from onCreate when the autoCheck envar is true
 * and is gated by shouldVersionCheck. It then either reuses cached version info or calls the
 * checkAppVersion API, whose success lands in apiSuccess. Both paths end in onVersionInfo, which
 * stamps the check time and shows the dialog. Cached info and the last-check time are stored
 * through the base plugin's save/get under keys built from the package version name, so each
 * version name has its own values.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.core.ui.version.VersionDialog;
import galnofen.android.core.ui.version.VersionDialogClickListener;
import galnofen.android.util.Logger;

import org.json.JSONObject;

@Plugin(preload = true, version = "1.0")
public class VersionPlugin extends BasePlugin implements ApiListener, EnvarsListener, VersionDialogClickListener {
	private static final Logger log = new Logger(VersionPlugin.class);

	private static final String KEY_CHECKINTERVAL = "checkIntervalSecs";
	private static final String KEY_CONF_LASTCHECKTS = "lastCheckedTS";
	/**
	 * Default interval: 24 * 60 * 60 = 86,400 seconds, one day.
	 */
	private static final long DEFAULT_VERSIONCHECK_PERIOD_SECONDS = 24 * 60 * 60;

	private long envarsTsCheck = 0;
	private VersionDialog versionDialog;

	@Override
	public void init() {
		// NA
	}

	@Override
	public void onDestroy(Activity activity) {
		if (versionDialog != null) {
			versionDialog.dismissDialog();
		}
		super.onDestroy(activity);
	}

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);
		if (getEnvars().optBoolean("autoCheck"))
			checkVersion(activity);
	}

	@Override
	public void onEnvarsChange() {
		// NA
	}

	public void checkVersion(Activity activity) {
		try {
			if (shouldVersionCheck()) {
				// Creates the dialog on first use. onVersionInfo shows nothing without it, so this
				// must run before either branch below.
				getVersionDialog(activity);
				// Cached info is written only for critical responses, so a cache hit shows a
				// critical update without a network call. Otherwise the API is called with the
				// activity attached as tag "act" for apiSuccess.
				JSONObject versionInfo = getVersionInfo();
				if (versionInfo != null)
					onVersionInfo(versionInfo, activity);
				else
					this.Api().withMethod("checkAppVersion").withListeners(this).withTag("act", activity).execute();
			}
		} catch (Exception e) {
			log.d(e);
		}
	}

	private VersionDialog getVersionDialog(Activity activity) {
		if (versionDialog == null) {
			if (activity != null) {
				versionDialog = new VersionDialog(getEnvars(), this);
			}
		}
		return versionDialog;
	}

	@Override
	public void apiSuccess(Api api) {
		try {
			JSONObject params = api.getApiResponse().getParams();
			// The activity comes back from the tag set in checkVersion.
			Activity act = (Activity) api.getTag("act");

			// Only critical responses are cached, so shouldVersionCheck and checkVersion keep
			// showing them on later starts.
			if (isCritical(params))
				saveVersionInfo(params);

			onVersionInfo(params, act);

		} catch (Exception e) {
			log.d(e);
		}
	}

	public void onVersionInfo(JSONObject info, Activity activity) {

		if (versionDialog != null) {
			// The check time is recorded only when a dialog exists to show, so without one the
			// next check stays due.
			timestamp();
			versionDialog.setEnvars(getEnvars());
			versionDialog.setParams(info);
			versionDialog.showDialog(activity);
		}
	}

	// time stamp
	private void timestamp() {
		try {
			// The timestamp is merged into the stored runtime configuration, so its other keys are
			// kept.
			JSONObject conf = getConfiguration().put(KEY_CONF_LASTCHECKTS, System.currentTimeMillis());
			saveConfiguration(conf);
		} catch (Exception e) {
			log.w("Unable to store last check timestamp");
		}
	}

	private long getLastCheckTimestamp() {
		return getConfiguration().optLong(KEY_CONF_LASTCHECKTS, 0);
	}

	@Override
	public void apiFailed(Api api, List<GalnofenException> e) {
		// NA
	}

	private JSONObject getVersionInfo() {
		try {
			String json = (String) get(getGalnofenContext().getPackageVersionName());
			if (json != null)
				return new JSONObject(json);

		} catch (Exception e) {
			log.d(e);
		}
		return null;
	}

	private void saveVersionInfo(JSONObject param) {
		save(getGalnofenContext().getPackageVersionName(), param.toString());
	}

	private void saveConfiguration(JSONObject conf) {
		save(getGalnofenContext().getPackageVersionName() + "-runtimeConf", conf.toString());
	}

	/**
	 * Returns an empty object when nothing is stored or the stored text is not valid JSON, so
	 * callers never get null.
	 */
	private JSONObject getConfiguration() {
		try {
			String json = (String) get(getGalnofenContext().getPackageVersionName() + "-runtimeConf");
			if (json != null)
				return new JSONObject(json);

		} catch (Exception e) {
			log.d(e);
		}
		return new JSONObject();
	}

	private boolean shouldVersionCheck() {
		// critical always check if cached is critical
		if (isCritical(getVersionInfo()))
			return true;

		// Otherwise a check is due once the interval has passed. With the default interval of
		// 86,400,000 ms and a last check at time T, the next check runs only when now exceeds T +
		// 86,400,000. With no stored timestamp (0), a check is due at once.
		long currentTs = System.currentTimeMillis();

		long lastCheckMillis = getLastCheckTimestamp();
		// checkIntervalSecs is given in seconds, hence the multiplication to milliseconds.
		long interval = getEnvars().optLong(KEY_CHECKINTERVAL, DEFAULT_VERSIONCHECK_PERIOD_SECONDS) * 1000;

		return currentTs > lastCheckMillis + interval;
	}

	private boolean isCritical(JSONObject info) {
		if (info != null)
			return info.optBoolean("critical", false);
		return false;
	}

	public void onNewUpdateDetected(JSONObject info) {
		// NA
	}

	public void onCriticalUpdateDetected(JSONObject info) {
		// NA
	}

	@Override
	public void onUpdateClick(Uri uri, JSONObject info, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		// Opens the update URI in whatever app handles ACTION_VIEW for it.
		activity.startActivity(intent);
	}

	@Override
	public void onCancel(JSONObject info, Activity activity) {
		// NA
	}

	@Override
	public void onClose(JSONObject info, Activity activity) {
		// Closing the dialog finishes the host activity.
		activity.finish();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Any dialog click counts as a check and restarts the interval.
		timestamp();
	}

}

/*
 * Shows a takeover by opening the "url" from the plugin's envars in a viewing activity; zone and
 * feature play no part. Without a url it reports a failure, and the listener may veto showing
 * after a successful load.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;

/**
 * A takeover that opens the "url" of the plugin's envars in the browser.
 */
public abstract class UrlTakeoverPlugin extends BasePlugin implements TakeoverPlugin {

	@Override
	public void init() {
		// NA
	}

	@Override
	public void loadTakeover(String zone, String feature, TakeoverListener takeoverListener, Activity activity) {
		String url = getEnvars().optString("url", "");
		if (url.isEmpty()) {
			takeoverListener.didFailedToLoadTakeover();
			return;
		}
		takeoverListener.didFinishedLoadingTakeover();
		if (takeoverListener.shouldShowTakeover()) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	@Override
	public void loadTakeover(String zone, TakeoverListener takeoverListener, Activity activity) {
		// Passes "" as the feature; the four-argument form ignores both zone and feature.
		loadTakeover(zone, "", takeoverListener, activity);
	}

	@Override
	public boolean isAvailable(String zone, String feature) {
		// Needs both a url in the envars and a connection.
		return !getEnvars().optString("url", "").isEmpty() && getGalnofenContext().isOnline();
	}
}

package galnofen.android.core.plugin.interfaces;

import android.app.Activity;

import galnofen.android.core.plugin.Listeners.TakeoverListener;

/**
 * A plugin that shows a full-screen takeover for a zone.
 */
public interface TakeoverPlugin extends Plugin {
	void loadTakeover(String zone, String feature, TakeoverListener takeoverListener, Activity activity);

	/**
	 * The form without a feature; UrlTakeoverPlugin treats it as an empty feature.
	 */
	void loadTakeover(String zone, TakeoverListener takeoverListener, Activity activity);

	/**
	 * Lets callers check for a takeover before asking to load one.
	 */
	boolean isAvailable(String zone, String feature);
}

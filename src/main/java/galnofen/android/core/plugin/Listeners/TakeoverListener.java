package galnofen.android.core.plugin.Listeners;

/**
 * Callbacks of one takeover load; shouldShowTakeover decides whether a loaded takeover is shown.
 */
public interface TakeoverListener {
	void didFinishedLoadingTakeover();

	/**
	 * MediationManager calls this itself when no zone plugin is available.
	 */
	void didFailedToLoadTakeover();

	boolean shouldShowTakeover();

	void onDismissTakeover();
}

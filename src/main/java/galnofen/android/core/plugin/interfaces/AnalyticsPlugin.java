package galnofen.android.core.plugin.interfaces;

import android.content.Context;

import java.util.Map;

/**
 * A plugin that records events and sessions.
 */
public interface AnalyticsPlugin extends Plugin {
	/**
	 * Parameters are string pairs attached to the one named event.
	 */
	void logEvent(String eventName, Map<String, String> parameter);

	void logStartSession(Context context);

	void logEndSession(Context context);
}

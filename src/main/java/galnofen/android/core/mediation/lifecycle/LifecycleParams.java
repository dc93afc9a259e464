package galnofen.android.core.mediation.lifecycle;

import android.app.Activity;

/**
 * What a lifecycle event carries to the plugins.
 */
public abstract class LifecycleParams {
	private final Activity activity;

	protected LifecycleParams(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Every plugin is handed this same activity for the event.
	 */
	public Activity getActivity() {
		return activity;
	}
}

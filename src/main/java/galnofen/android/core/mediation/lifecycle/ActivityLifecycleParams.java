/*
 * Lifecycle params that carry the activity alone, for steps with no extra data.
 */
package galnofen.android.core.mediation.lifecycle;

import android.app.Activity;

public class ActivityLifecycleParams extends LifecycleParams {

	public ActivityLifecycleParams(Activity activity) {
		super(activity);
	}
}

/*
 * Carries an activity result's request code, result code and Intent along with the activity.
 * MediationManager casts to this type for the onActivityResult step and passes all three values to
 * each plugin.
 */
package galnofen.android.core.mediation.lifecycle;

import android.app.Activity;
import android.content.Intent;

public class ActivityResultLifecycleParams extends LifecycleParams {
	private final int requestCode;
	private final int resultCode;
	private final Intent data;

	public ActivityResultLifecycleParams(Activity activity, int requestCode, int resultCode,
			Intent data) {
		super(activity);
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Intent getData() {
		return data;
	}
}

/*
 * Receives a broadcast and passes its intent to InstallationTracker.saveReferral so the referral
 * it carries is stored. Any exception is caught and logged at debug level, so none escapes
 * onReceive.
 */
package galnofen.android.integration.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galnofen.android.core.services.InstallationTracker;
import galnofen.android.util.Logger;

public class InstallationTrackingReceiver extends BroadcastReceiver {
	private static final Logger log = new Logger(InstallationTrackingReceiver.class);
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			log.d("Installation tracking receiver intent = %s", intent.toString());
			InstallationTracker tracker = new InstallationTracker(context);
			tracker.saveReferral(intent);
		} catch (Exception e) {
			log.d(e);
		}
	}

}

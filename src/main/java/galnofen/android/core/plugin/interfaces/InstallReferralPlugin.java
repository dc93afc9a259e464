package galnofen.android.core.plugin.interfaces;

import android.content.Context;
import android.content.Intent;

/**
 * A plugin that is handed the install referral intent.
 */
public interface InstallReferralPlugin extends Plugin {
	/**
	 * Receives the referral intent together with the context it arrived in.
	 */
	void onInstall(Context context, Intent intent);
}

/*
 * Stand-in for the W3i advertiser SDK's ReferralReceiver, used because that SDK isn't served by
 * any registry: keeps the install referrer extra in the app's preferences.
 */
package com.w3i.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			context.getSharedPreferences("w3i_referral", Context.MODE_PRIVATE).edit()
					.putString("referrer", referrer).apply();
		}
	}
}

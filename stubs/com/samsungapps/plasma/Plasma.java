/*
 * Stand-in for Samsung Apps' in-app purchase library (Plasma), used because it isn't served by any
 * registry. A purchase request needs an activity, a listener and an item id; an accepted one is
 * answered on the main looper with status 1 (not paid) unless a test set the next status with
 * setOutcome (0 is success).
 */
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Plasma {
	private static volatile Integer outcome;
	private final String itemGroupId;
	private final Activity activity;
	private PlasmaListener listener;

	public Plasma(String itemGroupId, Activity activity) {
		this.itemGroupId = itemGroupId;
		this.activity = activity;
	}

	/** Test hook: the status code the next accepted purchase ends with. */
	public static void setOutcome(int statusCode) {
		outcome = statusCode;
	}

	public void setPlasmaListener(PlasmaListener listener) {
		this.listener = listener;
	}

	/** Accepted; this stand-in has no developer mode. */
	public void setDeveloperFlag(int flag) {
	}

	public boolean requestPurchaseItem(final int requestId, String itemId) {
		final PlasmaListener target = listener;
		if (target == null || activity == null || itemId == null || itemId.isEmpty()
				|| itemGroupId == null || itemGroupId.isEmpty()) {
			return false;
		}
		Integer next = outcome;
		outcome = null;
		final int status = next != null ? next : 1;
		new Handler(Looper.getMainLooper()).post(() -> target.onPurchaseItemFinished(requestId, status,
				status == 0 ? new PurchasedItemInformation() : null));
		return true;
	}
}

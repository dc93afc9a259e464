/*
 * Stand-in for the Google Play store's in-app billing service, used because it isn't served by
 * any registry. In-process: billing is supported when the store app (com.android.vending) is
 * installed; a purchase request is accepted (RESULT_OK) with the buy page for its item, and then
 * ends CANCELED, as an unpaid one does, unless a test set the next outcome with setOutcome. Answers
 * come on the main looper.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

public class MarketBillingService {
	public static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_DEVELOPER_ERROR = 5;
	public static final int PURCHASED = 0, CANCELED = 1;
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final AtomicLong requestIds = new AtomicLong();
	private static volatile int[] outcome;
	private final Context context;

	/**
	 * The answers to one request: first its response code with, if accepted, its buy page, then its
	 * purchase state.
	 */
	public interface Callback {
		void onResponseCode(long requestId, int responseCode, PendingIntent buyPage);

		void onPurchaseStateChanged(int purchaseState, String itemId, long purchaseTime,
				String developerPayload);
	}

	public MarketBillingService(Context context) {
		this.context = context;
	}

	/** Test hook: the response code and, if that is RESULT_OK, the state of the next purchase. */
	public static void setOutcome(int responseCode, int purchaseState) {
		outcome = new int[] { responseCode, purchaseState };
	}

	public int checkBillingSupported() {
		try {
			context.getPackageManager().getApplicationInfo(STORE_PACKAGE, 0);
			return RESULT_OK;
		} catch (Exception e) {
			return RESULT_BILLING_UNAVAILABLE;
		}
	}

	public long requestPurchase(final String itemId, final String developerPayload,
			final Callback callback) {
		final long requestId = requestIds.incrementAndGet();
		int[] next = outcome;
		outcome = null;
		int code = checkBillingSupported();
		if (code == RESULT_OK && (itemId == null || itemId.isEmpty())) {
			code = RESULT_DEVELOPER_ERROR;
		} else if (code == RESULT_OK && next != null) {
			code = next[0];
		}
		final int responseCode = code;
		final int state = next != null ? next[1] : CANCELED;
		final PendingIntent buyPage = responseCode != RESULT_OK ? null : PendingIntent.getActivity(context,
				(int) requestId, new Intent(STORE_PACKAGE + ".billing.PURCHASE").setPackage(STORE_PACKAGE)
						.putExtra("ITEM_ID", itemId), PendingIntent.FLAG_IMMUTABLE);
		new Handler(Looper.getMainLooper()).post(() -> {
			callback.onResponseCode(requestId, responseCode, buyPage);
			if (responseCode == RESULT_OK) {
				callback.onPurchaseStateChanged(state, itemId, System.currentTimeMillis(), developerPayload);
			}
		});
		return requestId;
	}
}

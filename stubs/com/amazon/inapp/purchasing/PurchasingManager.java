/*
 * Stand-in for the Amazon In-App Purchasing API's PurchasingManager, used because that SDK isn't
 * served by any registry. It runs in sandbox mode; every purchase ends FAILED (INVALID_SKU for an
 * empty SKU) unless a test set the next outcome with setOutcome.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {
	private static volatile BasePurchasingObserver observer;
	private static volatile PurchaseResponse.PurchaseRequestStatus outcome;

	private PurchasingManager() {
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		purchasingObserver.onSdkAvailable(true);
	}

	/** Test hook: the status the next purchase request ends with. */
	public static void setOutcome(PurchaseResponse.PurchaseRequestStatus status) {
		outcome = status;
	}

	/**
	 * The response reaches the registered observer later, on the main looper; without an observer
	 * it is lost.
	 */
	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		PurchaseResponse.PurchaseRequestStatus status = outcome;
		outcome = null;
		if (sku == null || sku.isEmpty()) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (status == null) {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, status);
		final BasePurchasingObserver target = observer;
		if (target != null) {
			new Handler(Looper.getMainLooper()).post(() -> target.onPurchaseResponse(response));
		}
		return requestId;
	}
}

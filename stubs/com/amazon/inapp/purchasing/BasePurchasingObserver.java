/*
 * Stand-in for the Amazon In-App Purchasing API's BasePurchasingObserver, used because that SDK
 * isn't served by any registry: receives the SDK's callbacks; each does nothing unless overridden.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}
}

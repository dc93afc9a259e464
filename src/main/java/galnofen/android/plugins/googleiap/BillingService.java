package galnofen.android.plugins.googleiap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;

/**
 * Sends billing requests to the store's billing service and hands its answers to one
 * PurchaseObserver: a request's buy page and response code directly, its purchase state through
 * the observer's handler.
 */
public class BillingService {
	private final MarketBillingService market;
	private final PurchaseObserver observer;

	public BillingService(Context context, PurchaseObserver observer) {
		this.market = new MarketBillingService(context);
		this.observer = observer;
	}

	public boolean checkBillingSupported() {
		// Only RESULT_OK counts as supported. The observer hears the same answer that is returned.
		boolean supported = market.checkBillingSupported() == MarketBillingService.RESULT_OK;
		observer.onBillingSupported(supported);
		return supported;
	}

	/**
	 * The developer payload comes back unchanged with the purchase state, so it can name the
	 * caller's own record of the request.
	 */
	public void requestPurchase(String itemId, String developerPayload) {
		// Kept so the response callback can hand back the payload the request was sent with.
		final RequestPurchase request = new RequestPurchase(itemId, developerPayload);
		market.requestPurchase(itemId, developerPayload, new MarketBillingService.Callback() {
			@Override
			public void onResponseCode(long requestId, int responseCode, PendingIntent buyPage) {
				// A buy page, when one came, is started before the response code is reported.
				if (buyPage != null) {
					observer.startBuyPageActivity(buyPage, new Intent());
				}
				// Unknown codes map to RESULT_ERROR.
				observer.onRequestPurchaseResponse(request, Consts.ResponseCode.of(responseCode), requestId);
			}

			@Override
			public void onPurchaseStateChanged(int purchaseState, String itemId, long purchaseTime,
					String developerPayload) {
				// Quantity is always reported as 1.
				observer.postPurchaseStateChange(Consts.PurchaseState.of(purchaseState), itemId, 1,
						purchaseTime, developerPayload);
			}
		});
	}

	public static class RequestPurchase {
		public final String productId;
		public final String developerPayload;

		RequestPurchase(String productId, String developerPayload) {
			this.productId = productId;
			this.developerPayload = developerPayload;
		}
	}

	/** Named by PurchaseObserver's restore callback; this SDK sends no restore request. */
	public static class RestoreTransactions {
	}
}

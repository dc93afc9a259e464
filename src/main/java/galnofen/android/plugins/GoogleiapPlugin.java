/*
 * Runs purchases through BillingService and tracks each as a Transaction of the base IAP plugin.
 * requestPurchase records a transaction and sends its id as the developer payload; the observer
 * uses that payload to find the transaction again. A refused request or any state other than
 * PURCHASED fails it, PURCHASED succeeds it. finish then reports to the transaction's listener on
 * the callback handler.
 */
package galnofen.android.plugins;

import android.os.Handler;

import java.util.Date;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.Listeners.IapListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.iap.BaseIapPlugin;
import galnofen.android.iap.Transaction;
import galnofen.android.iap.Transaction.TransactionState;
import galnofen.android.plugins.googleiap.BillingService;
import galnofen.android.plugins.googleiap.Consts.PurchaseState;
import galnofen.android.plugins.googleiap.Consts.ResponseCode;
import galnofen.android.plugins.googleiap.PurchaseObserver;
import galnofen.android.util.Logger;

/**
 * Purchases through the Google store's billing service. Each request's transaction id goes out as
 * the developer payload, which comes back with the purchase state.
 */
@Plugin(preload = true, version = "1.0")
public class GoogleiapPlugin extends BaseIapPlugin {
	private static final Logger log = new Logger(GoogleiapPlugin.class);
	private BillingService billingService;
	private GooglePurchaseObserver observer;
	/**
	 * Written by the observer and read by isSkuAvailable from other threads; false until billing
	 * answers.
	 */
	private volatile boolean billingSupported;

	@Override
	public void init() {
		// The observer must exist first because BillingService takes it in its constructor.
		observer = new GooglePurchaseObserver(getGalnofenContext().getCallbackHandler());
		billingService = new BillingService(getGalnofenContext().getContext(), observer);
		// BillingService calls onBillingSupported directly, so billingSupported is set before init
		// returns.
		billingService.checkBillingSupported();
	}

	@Override
	public void requestPurchase(String userSku, IapListener listener) {
		Transaction transaction = new Transaction(getLongRandomTransactionId(), userSku,
				getMarketSku(userSku), TransactionState.REQUEST, new Date(), listener, currentActivity);
		// Recorded before sending, so no answer can come back before its transaction exists.
		addTransaction(transaction);
		// The buy page opens from the activity that asked.
		observer.setmActivity(currentActivity);
		billingService.requestPurchase(transaction.getMarketSku(), transaction.getTransactionId());
	}

	@Override
	public boolean isSkuAvailable(String sku) {
		// A known sku is still unavailable while billing is unsupported.
		return billingSupported && hasSku(sku);
	}

	/** Ends the pending transaction of that id: a success when failure is null. */
	private void finish(String transactionId, final GalnofenException failure) {
		// A payload that matches no recorded transaction, such as one from another source, is only
		// logged.
		final Transaction transaction = findTransactionByTransactionId(transactionId);
		if (transaction == null) {
			log.e("no purchase request pending for id %s", transactionId);
			return;
		}
		// The state changes at once; only the listener call waits for the handler.
		transaction.setTransactionState(failure == null ? TransactionState.SUCCESS : TransactionState.FAILED);
		// Listeners run on the callback handler, not on the billing service's thread.
		getGalnofenContext().getCallbackHandler().post(() -> {
			if (failure == null) {
				transaction.getIapListener().IapSuccess(transaction.getUserSku());
			} else {
				transaction.getIapListener().IapFailed(failure, transaction.getUserSku());
			}
		});
	}

	@Override
	public boolean saveTransactions() {
		// Returns false for both, and writes or reads no transactions here.
		return false;
	}

	@Override
	public boolean loadTransactions() {
		return false;
	}

	private class GooglePurchaseObserver extends PurchaseObserver {
		GooglePurchaseObserver(Handler handler) {
			// The activity is not fixed here; requestPurchase sets it before each request.
			super(null, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			billingSupported = supported;
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
				long purchaseTime, String developerPayload) {
			// CANCELED, REFUNDED and any unknown number, which Consts maps to CANCELED, fail with
			// the state's name as the message.
			finish(developerPayload, purchaseState == PurchaseState.PURCHASED ? null
					: new GalnofenException(purchaseState.toString()));
		}

		/** An accepted request waits for its purchase state; any other answer ends it. */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				ResponseCode responseCode, long requestId) {
			// RESULT_OK sends nothing now; the purchase-state callback finishes the transaction
			// later.
			if (responseCode != ResponseCode.RESULT_OK) {
				finish(request.developerPayload, new GalnofenException(responseCode.toString()));
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				ResponseCode responseCode, long requestId) {
			// Restore answers are only logged and change no transaction.
			log.d("restore answered %s", responseCode);
		}
	}
}

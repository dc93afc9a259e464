/*
 * Adds in-app purchases through the Amazon purchasing SDK on top of BaseIapPlugin. init registers
 * an inner observer with PurchasingManager. requestPurchase maps the user SKU to a market SKU,
 * starts the SDK request and records a Transaction under the returned request ID. The observer
 * later matches each purchase response to that Transaction by request ID, sets its state and posts
 * the listener callback to the context's callback handler. The sandbox flag the SDK reports
 * decides which store package must be installed for a SKU to count as available.
 */
package galnofen.android.plugins;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.Date;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.Listeners.IapListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.iap.BaseIapPlugin;
import galnofen.android.iap.Transaction;
import galnofen.android.iap.Transaction.TransactionState;
import galnofen.android.util.Logger;

@Plugin(preload = true, version = "1.0")
public class AmazoniapPlugin extends BaseIapPlugin implements EnvarsListener {
	private static final String AMAZON_STORE_PACKAGE = "com.amazon.venezia";
	private static final String AMAZON_STORE_SDKTESTER_PACKAGE = "com.amazon.mas.test";
	Logger log = new Logger(AmazoniapPlugin.class);
	private AmazonPurchasingProxy amazonPurchasingProxy;

	@Override
	public void init() {
		amazonPurchasingProxy = new AmazonPurchasingProxy(getGalnofenContext().getContext());
		PurchasingManager.registerObserver(amazonPurchasingProxy);
	}

	@Override
	public void requestPurchase(String userSku, IapListener listener) {
		String marketSku = getMarketSku(userSku);
		// The returned request ID is the only link between this call and the later
		// onPurchaseResponse, which looks the Transaction up by it.
		String requestID = PurchasingManager.initiatePurchaseRequest(marketSku);
		
		Transaction transaction = new Transaction(requestID, userSku, marketSku, TransactionState.REQUEST, new Date(),
				listener, currentActivity);
		addTransaction(transaction);
	}

	@Override
	public boolean isSkuAvailable(String sku) {
		// True only when the SKU is known, the device is online and the matching store app is
		// installed. That app is the SDK tester package in sandbox mode and the Amazon store
		// package otherwise.
		return hasSku(sku) && getGalnofenContext().isOnline() && (amazonPurchasingProxy.isSandboxMode() ? isPackageAvailable(AMAZON_STORE_SDKTESTER_PACKAGE): isPackageAvailable(AMAZON_STORE_PACKAGE));
	}

	public class AmazonPurchasingProxy extends BasePurchasingObserver {
		private boolean isSandboxMode = false;
		public AmazonPurchasingProxy(Context context) {
			super(context);
		}

		@Override
		public void onSdkAvailable(boolean isSandboxMode) {
			log.d("SandboxMode=" + isSandboxMode);
			this.isSandboxMode = isSandboxMode;
		}

		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
			String requestId = purchaseResponse.getRequestId();
			final Transaction transaction = findTransactionByTransactionId(requestId);


			// A request ID never recorded by requestPurchase has no listener to notify, so the
			// response is only logged.
			if (transaction == null) {
				log.e("no previous record for amazon purchase response, requestId: " + requestId);
			} else {
				switch (purchaseResponse.getPurchaseRequestStatus()) {
				case SUCCESSFUL:
					success(transaction);
					break;
				default:
					// Every status other than SUCCESSFUL counts as a failure, with the status name
					// as the exception message.
					failed(new GalnofenException(purchaseResponse.getPurchaseRequestStatus().toString()), transaction);
					break;
				}
			}
		}
		
		public boolean isSandboxMode() {
			return isSandboxMode;
		}

		public void success(final Transaction transaction) {
			transaction.setTransactionState(TransactionState.SUCCESS);
			// The state changes at once on the observer's thread, while the listener call runs
			// later, when the callback handler gets to it.
			getGalnofenContext().getCallbackHandler().post(new Runnable() {

				@Override
				public void run() {
					transaction.getIapListener().IapSuccess(transaction.getUserSku());
				}
			});
		}

		public void failed(final GalnofenException exception, final Transaction transaction) {
			transaction.setTransactionState(TransactionState.FAILED);
			getGalnofenContext().getCallbackHandler().post(new Runnable() {

				@Override
				public void run() {
					transaction.getIapListener().IapFailed(exception, transaction.getUserSku());
				}
			});
		}

	}

	@Override
	public void onEnvarsChange() {

	}

	@Override
	public boolean saveTransactions() {
		return false;
	}

	@Override
	public boolean loadTransactions() {
		return false;
	}



}

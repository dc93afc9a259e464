/*
 * Bridges in-app purchase requests to the Samsung Plasma billing library and reports each outcome
 * to the caller's IapListener. requestPurchase records a Transaction whose id is also used as the
 * Plasma request id. The inner proxy is registered as each Plasma's listener, and later matches
 * the purchase callback back to that Transaction by id. Each activity gets its own Plasma, created
 * on its first purchase and kept in a shared map. Results go to the listener by posting to the
 * context's callback handler after the transaction state is updated.
 */
package galnofen.android.plugins;

import android.app.Activity;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.Listeners.IapListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.iap.BaseIapPlugin;
import galnofen.android.iap.Transaction;
import galnofen.android.util.Logger;

@Plugin(preload = true, version = "1.0")
public class SamsungiapPlugin extends BaseIapPlugin implements EnvarsListener{

	private static final String KEY_ITEMGROUPID = "itemGroupId";
	private static final String KEY_DEVELOPERFLAG = "developerFlag";
	private Logger logger = new Logger(SamsungiapPlugin.class);
	
	/**
	 * Maps each activity to the Plasma bound to it, so repeated purchases from the same activity
	 * reuse one client.
	 */
	private AtomicReference<HashMap<Activity, Plasma>> plasmas = new AtomicReference<HashMap<Activity, Plasma>>(new HashMap<Activity, Plasma>());

	private SamsungIapProxy samsungIapProxy;

	@Override
	public void init() {
		samsungIapProxy = new SamsungIapProxy();		
	}
	
	@Override
	public void requestPurchase(String userSku, IapListener listener) {
		Transaction transaction = new Transaction(getIntRandomTransactionId(), userSku, getMarketSku(userSku),
				Transaction.TransactionState.REQUEST, new Date(), listener, currentActivity);
		
		// The Plasma is built from the itemGroupId envar, and the proxy is set as its listener
		// before any purchase so the finish callback reaches onPurchaseItemFinished.
		if (!plasmas.get().containsKey(currentActivity)){
			Plasma plasma = new Plasma(getEnvars().optString(KEY_ITEMGROUPID), currentActivity);
			plasma.setPlasmaListener(samsungIapProxy);
			
			plasmas.get().put(currentActivity, plasma);
		}
		
		// Only 1 or -1 is passed on; any other value leaves the Plasma's developer flag as it was.
		if (getEnvars().optInt(KEY_DEVELOPERFLAG) == 1 || getEnvars().optInt(KEY_DEVELOPERFLAG) == -1){
			plasmas.get().get(currentActivity).setDeveloperFlag(getEnvars().optInt(KEY_DEVELOPERFLAG));
		}
		
		// The transaction id is parsed as the int request id, so it must be numeric. For example,
		// id "4821" is sent as 4821, and the callback's requestId 4821 is turned back into "4821"
		// for the lookup. The transaction is stored only when Plasma accepts the request;
		// otherwise the listener gets a failure at once.
		if (plasmas.get().get(currentActivity).requestPurchaseItem(Integer.parseInt(transaction.getTransactionId()),getMarketSku(userSku))){
			addTransaction(transaction);
		}
		else{
			samsungIapProxy.failed(new GalnofenException("failed to request purchase"),transaction);
		}
	}

	class SamsungIapProxy implements PlasmaListener {

		@Override
		public void onItemInformationListReceived(int requestId, int statusCode, final ArrayList<ItemInformation> itemInfoList) {
			logger.d("onItemInformationListReceived");
		}

		@Override
		public void onPurchasedItemInformationListReceived(int requestId, int statusCode, final ArrayList<PurchasedItemInformation> purchasedItemList) {
			logger.d("onPurchasedItemInformationListReceived");
		}

		@Override
		public void onPurchaseItemFinished(int requestId, int statusCode, final PurchasedItemInformation purchasedItem) {
			// A callback whose requestId has no stored transaction is only logged, and no listener
			// is told.
			final Transaction transaction = findTransactionByTransactionId(Integer.toString(requestId));
			
			if (transaction==null){
				logger.e("no previous record for samsung purchase response, requestId: " + requestId);
			}
			else{
				switch (statusCode) {
				// Status 0 counts as success; every other status code becomes a failure whose
				// message carries that code.
				case 0:
					success(transaction);
					break;
				default:
					failed(new GalnofenException("Errorcode:"+Integer.toString(statusCode)),transaction);
				}
			}
		}
		
		public void success(final Transaction transaction){
			transaction.setTransactionState(Transaction.TransactionState.SUCCESS);
			// The state is set before posting, so it already reads SUCCESS when the listener runs
			// later on the callback handler.
			getGalnofenContext().getCallbackHandler().post(new Runnable() {
				
				@Override
				public void run() {
					transaction.getIapListener().IapSuccess(transaction.getUserSku());					
				}
			});
		}
		
		public void failed(final GalnofenException exception, final Transaction transaction){
			transaction.setTransactionState(Transaction.TransactionState.FAILED);
			getGalnofenContext().getCallbackHandler().post(new Runnable() {
				
				@Override
				public void run() {
					transaction.getIapListener().IapFailed(exception, transaction.getUserSku());					
				}
			});
		}		
	}

	@Override
	public boolean saveTransactions() {
		//do nothing		
		return false;
	}

	@Override
	public boolean loadTransactions() {
		//do nothing		
		return false;
	}

	@Override
	public void onEnvarsChange() {
		//do nothing		
	}

	@Override
	public boolean isSkuAvailable(String userSku) {
		// A SKU counts as available only if the base plugin knows it and an itemGroupId is
		// configured, since requestPurchase builds each Plasma from that value.
		return hasSku(userSku) && getEnvars().optString(KEY_ITEMGROUPID, null)!=null;
	}

}

/*
 * Shared base for store-specific purchase plugins. It maps the caller's SKU names to store SKU
 * names through the plugin's environment settings, checks whether an app package is installed, and
 * remembers the last resumed activity. It also keeps an in-memory transaction list, which
 * subclasses persist through loadTransactions()/saveTransactions() and match against store replies
 * using the random-ID helpers and the lookup.
 */
package galnofen.android.iap;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.interfaces.IapPlugin;

public abstract class BaseIapPlugin extends BasePlugin implements IapPlugin {
	private static final String KEY_SKU = "sku";
    private static final String KEY_SKU_MAPPINGS = "mappings";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One list for the plugin's lifetime; addTransaction and the lookup use this same list, and
     * getTransactions returns it directly.
     */
    private AtomicReference<ArrayList<Transaction>> transactions = new AtomicReference<ArrayList<Transaction>>(new ArrayList<Transaction>());
    protected Activity currentActivity;

	public boolean hasSku(String sku) {
		return getMarketSku(sku) != null;
	}
	
	/**
	 * @param userSku user sku
	 * @return market sku
	 */
	public String getMarketSku(String userSku) {
		String marketSku = null;
		try {
			// Reads envars.sku.mappings[userSku]. A missing sku or mappings object makes
			// optJSONObject return null, and the resulting exception is caught, so any missing
			// level yields null, as does a missing key.
			marketSku = getEnvars().optJSONObject(KEY_SKU).optJSONObject(KEY_SKU_MAPPINGS).optString(userSku,null);
		} catch(Exception e) { }
		return marketSku;
	}
    
    protected boolean isPackageAvailable(String packageName) {
    	boolean available = false;
    	PackageManager packageManager = 
    			getGalnofenContext().getContext().getPackageManager();
        try {
            // getApplicationInfo throws when the package is not installed, so reaching the next
            // line means it is present.
            packageManager.getApplicationInfo(
                    packageName, 0);
            available = true;
        } catch (Exception e) { }
        return available;
    }
    
    @Override
    public void onResume(Activity activity) {
    	this.currentActivity = activity;
    }
    
    protected String getLongRandomTransactionId() {
        return Long.toString(RANDOM.nextLong());
    }

    protected String getIntRandomTransactionId() {
        return Integer.toString(RANDOM.nextInt());
    }

    public abstract boolean loadTransactions();

    public abstract boolean saveTransactions();

    protected Transaction findTransactionByTransactionId(String transactionId) {
        Iterator<Transaction> iterator = transactions.get().iterator();
        while (iterator.hasNext()) {
            Transaction transaction = iterator.next();
            // Only transactions still in REQUEST state match, so an ID that already succeeded or
            // failed returns null.
            if (transaction.getTransactionId().equals(transactionId) && transaction.getTransactionState() == Transaction.TransactionState.REQUEST) {
                return transaction;
            }
        }
        return null;
    }

    protected void addTransaction(Transaction transaction) {
        transactions.get().add(transaction);
    }

    public ArrayList<Transaction> getTransactions() {
        return transactions.get();
    }

}

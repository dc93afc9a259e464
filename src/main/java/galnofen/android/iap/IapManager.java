package galnofen.android.iap;

import android.content.Context;

import galnofen.android.core.plugin.Listeners.IapListener;
import galnofen.android.core.plugin.interfaces.IapPlugin;

/**
 * Subclass that delegates every call to Iap; it keeps its own singleton, separate from Iap's.
 */
public class IapManager extends Iap {

    private static final IapManager IAPMANAGER = new IapManager();

    @Override
    public void init() {
        super.init();
    }
    
    /**
     * Request purchase.
     * 
     * @param sku
     *            the sku
     * @param iapListener
     *            the iap listener
     */
    @Override
    public void requestPurchase(final String sku, final IapListener iapListener) {
        super.requestPurchase(sku, iapListener);
    }

    /**
     * Gets the IAP plugin.
     * 
     * @return the IAP plugin
     */
    @Override
    public IapPlugin getIapPlugin() {
        return super.getIapPlugin();
    }

    /**
     * Checks if sku is available.
     * 
     * @return true, if sku is available
     */
    @Override
    public boolean isSkuAvailable(String sku) {
        return super.isSkuAvailable(sku);
    }

    public static IapManager getInstance(Context context) {
        // Called only for its boot side effect; the Iap instance it returns is not used.
        Iap.getInstance(context);
        return IAPMANAGER;
    }
}

/*
 * Entry point for in-app purchases that picks one purchase plugin and forwards requests to it.
 * getInstance() boots Galnofen first. requestPurchase() then checks that the plugin knows the SKU,
 * that a listener exists and that the device is online before delegating. It reports every other
 * outcome, exceptions included, as IapFailed whenever a listener is given, and the plugin is
 * chosen anew on each call.
 */
package galnofen.android.iap;

import android.content.Context;

import java.util.List;

import galnofen.android.core.Galnofen;
import galnofen.android.core.api.ApiHeader;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.Listeners.IapListener;
import galnofen.android.core.plugin.interfaces.IapPlugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class Iap {

    private static final Iap INSTANCE = new Iap();
    private Logger log = new Logger(Iap.class);

    public Iap() {
    }

    public void init() {
    }
    
    /**
     * Request purchase.
     * 
     * @param sku
     *            the sku
     * @param iapListener
     *            the iap listener
     */
    public void requestPurchase(final String sku, final IapListener iapListener) {
        try {
            // isSkuAvailable runs first, so the plugin lookup happens even with a null listener;
            // in that case nothing is reported.
            if (isSkuAvailable(sku) && iapListener != null && Galnofen.INSTANCE.isOnline()) {
                getIapPlugin().requestPurchase(sku, iapListener);
            } else if (iapListener != null) {
                iapListener.IapFailed(new GalnofenException("not online, not available, invalid sku, no iap plugin, no listener or no tester app"), sku);
            }
        } catch (Exception e) {
            if (iapListener != null) {
                iapListener.IapFailed(new GalnofenException(e), sku);
            }
        }
    }

    /**
     * Gets the IAP plugin.
     * 
     * @return the IAP plugin
     */
    public IapPlugin getIapPlugin() {
        IapPlugin plugin = null;
        try {
            List<IapPlugin> iapPluginList = Galnofen.INSTANCE.getPluginManager().getPlugins(IapPlugin.class);
            // A single registered plugin is used as is; with zero or several, the app store named
            // in the API header picks the plugin by name.
            if (iapPluginList.size() == 1) {
                plugin = iapPluginList.get(0);
            } else {
                String appStore = new JSONObject(new ApiHeader(Galnofen.INSTANCE.getPluginManager().getPluginContext().getGalnofenContext()).get()).getJSONObject("app").getString("appStore");
                // Other store names map to a plugin named store + "iap", e.g. a store "x" selects
                // plugin "xiap"; the one name compared here is used unchanged.
                if (!appStore.equals("entaz")) {
                    plugin = (IapPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin(appStore + "iap");
                } else {
                    plugin = (IapPlugin) Galnofen.INSTANCE.getPluginManager().getPlugin(appStore);
                }
            }
        } catch (Exception e) {
            // Lookup or JSON errors leave plugin null, which isSkuAvailable treats as unavailable.
            log.d(e);
        }
        return plugin;
    }

    /**
     * Checks if sku is available.
     * 
     * @return true, if sku is available
     */
    public boolean isSkuAvailable(String sku) {
        IapPlugin plugin = getIapPlugin();
        if (plugin != null && plugin.isSkuAvailable(sku)) {
            return true;
        }
        return false;
    }

    /**
     * Boots Galnofen before handing out the shared instance, so later plugin lookups can reach the
     * plugin manager.
     */
    public static Iap getInstance(Context context) {
        Galnofen.boot(context);
        return INSTANCE;
    }
}

package galnofen.android.core.plugin.interfaces;

import galnofen.android.core.plugin.Listeners.IapListener;

/**
 * A store-specific purchase backend that the Iap class picks by store name.
 */
public interface IapPlugin extends Plugin{
	
	/**
	 * Request purchase.
	 *
	 * @param productSku the product sku
	 */
	void requestPurchase(String productSku, IapListener iapListener);

	/**
	 * Checks if is SKU available.
	 *
	 * @param sku the sku
	 * @return true, if is SKU available
	 */
	boolean isSkuAvailable(String sku);

}

package galnofen.android.core.plugin.Listeners;

import galnofen.android.core.exception.GalnofenException;

/**
 * Callbacks for the outcome of one purchase, keyed by the product SKU.
 */
public interface IapListener {

	/**
	 * Called when an iap is successful.
	 */
	void IapSuccess(String productSKU);
	
	/**
	 * Called when an iap failed.
	 */
	void IapFailed(GalnofenException e,String productSKU);
	

}

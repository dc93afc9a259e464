/*
 * Stand-in for Samsung Apps' in-app purchase library (Plasma) listener, used because that library
 * isn't served by any registry.
 */
package com.samsungapps.plasma;

import java.util.ArrayList;

public interface PlasmaListener {
	void onItemInformationListReceived(int requestId, int statusCode, ArrayList<ItemInformation> itemInfoList);

	void onPurchasedItemInformationListReceived(int requestId, int statusCode,
			ArrayList<PurchasedItemInformation> purchasedItemList);

	void onPurchaseItemFinished(int requestId, int statusCode, PurchasedItemInformation purchasedItem);
}

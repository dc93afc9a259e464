/*
 * Stand-in for the W3i offer wall SDK's currency listener, used because that SDK isn't served by
 * any registry.
 */
package com.w3i.offerwall;

import com.w3i.offerwall.business.Balance;

import java.util.List;

public interface W3iCurrencyListener {
	void onRedeem(List<Balance> balances);
}

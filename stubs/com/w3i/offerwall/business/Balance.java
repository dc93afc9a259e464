/*
 * Stand-in for the W3i offer wall SDK's Balance, used because that SDK isn't served by any
 * registry: an amount of currency, as a numeric string.
 */
package com.w3i.offerwall.business;

public class Balance {
	private final String amount;

	public Balance(int amount) {
		this.amount = Integer.toString(amount);
	}

	public String getAmount() {
		return amount;
	}
}

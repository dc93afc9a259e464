/*
 * A Message that adds an amount of a currency and minVersion and maxVersion bounds, all fixed at
 * construction.
 */
package galnofen.android.core.messages;

import org.json.JSONObject;

/**
 * Credits earned by the user: an amount of a currency.
 */
public class CreditsMessage extends Message {
	private final int amount;
	private final String currency;
	/**
	 * The bounds are stored as given; nothing here compares them with the app's version code or
	 * checks that minVersion is not above maxVersion.
	 */
	private final int minVersion;
	private final int maxVersion;

	public CreditsMessage(String source, String name, JSONObject extra, int amount, String currency,
			int minVersion, int maxVersion) {
		super(source, name, extra);
		this.amount = amount;
		this.currency = currency;
		this.minVersion = minVersion;
		this.maxVersion = maxVersion;
	}

	public int getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public int getMinVersion() {
		return minVersion;
	}

	public int getMaxVersion() {
		return maxVersion;
	}
}

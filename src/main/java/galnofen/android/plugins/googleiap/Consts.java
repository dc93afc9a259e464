package galnofen.android.plugins.googleiap;

/**
 * The billing service's answers as enums; each constant's ordinal is the service's number for it.
 */
public class Consts {
	public enum ResponseCode {
		/**
		 * Order matters: reordering constants changes which number maps to which code.
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** An unknown number is RESULT_ERROR. */
		static ResponseCode of(int code) {
			// E.g. 0 gives RESULT_OK, 6 gives RESULT_ERROR, and -1 or 7 also give RESULT_ERROR.
			return code >= 0 && code < values().length ? values()[code] : RESULT_ERROR;
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/** An unknown number counts as CANCELED, so it is never taken for a payment. */
		static PurchaseState of(int state) {
			return state >= 0 && state < values().length ? values()[state] : CANCELED;
		}
	}
}

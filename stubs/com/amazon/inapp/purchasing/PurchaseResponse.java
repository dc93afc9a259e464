/*
 * Stand-in for the Amazon In-App Purchasing API's PurchaseResponse, used because that SDK isn't
 * served by any registry: the answer to one purchase request.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String requestId;
	private final PurchaseRequestStatus status;

	public PurchaseResponse(String requestId, PurchaseRequestStatus status) {
		this.requestId = requestId;
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}
}

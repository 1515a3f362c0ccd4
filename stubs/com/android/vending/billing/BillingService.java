/*
 * Stand-in for the app store's in-app billing service, which can't be had here. It answers
 * unpaid: billing is reported as not supported, no purchase request is ever sent, and no purchase
 * is ever confirmed.
 */
package com.android.vending.billing;

public class BillingService {

	/**
	 * A purchase request as the store echoes it back to PurchaseObserver.onRequestPurchase.
	 */
	public static class RequestPurchase {
		public String productId;
	}

	/**
	 * Answers through ResponseHandler, as the store does: billing is not supported. Returns true,
	 * the check was made.
	 */
	public boolean checkBillingSupported() {
		ResponseHandler.onBillingSupported(false);
		return true;
	}

	/**
	 * Returns false: the request is not sent.
	 */
	public boolean sendPurchaseRequest(String productId) {
		return false;
	}

	/**
	 * Returns false: there is no store to restore from.
	 */
	public boolean restoreTransactions() {
		return false;
	}
}

package com.android.vending.billing;

public class Consts {
	/**
	 * The state of a purchase as the store reports it.
	 */
	public enum PurchaseState {
		PURCHASED, REFUNDED
	}

	/**
	 * The store's answer to a request.
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE
	}
}

/*
 * Fields are fixed at construction; only productId and purchaseState have getters, and equality
 * and hashing rest on orderId alone.
 */
package com.android.vending.billing;

import java.io.Serializable;

/**
 * One purchase as PurchaseDatabase keeps it. Equal order ids are one purchase, so a restored
 * order is not counted twice.
 */
public class PurchaseData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String orderId;
	private final String productId;
	private final Consts.PurchaseState purchaseState;
	private final long purchaseTime;
	private final String developerPayload;

	public PurchaseData(String orderId, String productId, Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload) {
		this.orderId = orderId;
		this.productId = productId;
		this.purchaseState = purchaseState;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}

	public String getProductId() {
		return productId;
	}

	public Consts.PurchaseState getPurchaseState() {
		return purchaseState;
	}

	@Override
	public boolean equals(Object o) {
		// Throws NullPointerException when this orderId is null; every other field is ignored, so
		// a refunded and a purchased record with one order id are equal.
		return o instanceof PurchaseData && orderId.equals(((PurchaseData) o).orderId);
	}

	@Override
	public int hashCode() {
		// Matches equals: one orderId, one hash.
		return orderId.hashCode();
	}
}

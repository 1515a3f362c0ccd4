/*
 * Static relay from the billing service to the one registered PurchaseObserver: each call is
 * forwarded to the observer, and it is dropped while none is registered. Purchase-state reports go
 * to a background thread, which records them in the observer's database before the observer is
 * told.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

public class ResponseHandler {
	private static PurchaseObserver observer;

	/**
	 * The observer that the service's answers are handed to.
	 */
	public static synchronized void register(PurchaseObserver purchaseObserver) {
		observer = purchaseObserver;
	}

	public static void startIntent(PendingIntent pendingintent, Intent intent) {
		if (observer != null) {
			observer.startIntent(pendingintent, intent);
		}
	}

	public static void requestPurchase(BillingService.RequestPurchase requestpurchase, Consts.ResponseCode responsecode) {
		if (observer != null) {
			observer.onRequestPurchase(requestpurchase, responsecode);
		}
	}

	public static void notifyPurchaseState(Consts.PurchaseState purchaseState, final String productId, String orderId, final long time, final String developerPayload) {
		final Consts.PurchaseState purchaseState2 = purchaseState;
		final String orderId2 = orderId;

		(new Thread(new Runnable() {

			public final void run() {
				try {
					PurchaseDatabase database = observer.getDatabase();
					int purchaseCount = database.addPurchase(orderId2, productId, purchaseState2, time, developerPayload);

					// Uses the same class lock as register, so the observer can't be replaced
					// between the null check and the call.
					synchronized (ResponseHandler.class) {
						if (observer != null) {
							observer.postPurchaseState(purchaseState2, productId, purchaseCount, time, developerPayload);
						}
					}
					// Saved after the observer is notified, still on this background thread. Any
					// exception is logged and the remaining steps are skipped.
					database.save();
				} catch (Exception e) {
					Log.e("BDTC", "error", e);
				}
			}
		})).start();
	}

	public static void onResponseCode(Consts.ResponseCode responseCode) {
		if (observer != null) {
			observer.onResponseCode(responseCode);
		}
	}

	public static void onBillingSupported(boolean supported) {
		if (observer != null) {
			observer.onBillingSupported(supported);
		}
	}
}

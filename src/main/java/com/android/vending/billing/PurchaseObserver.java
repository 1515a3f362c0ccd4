/*
 * Base for billing callbacks: subclasses supply the reactions and the purchase database. The
 * shared part launches the service's purchase intent from the activity and moves purchase-state
 * reports onto the handler's thread. ResponseHandler calls these methods on the single registered
 * observer.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class PurchaseObserver {
	/**
	 * Matches the parameters of Activity.startIntentSender: the IntentSender, the fill-in Intent,
	 * the flags mask, the flags values and the extra flags.
	 */
	private static final Class START_INTENT_SENDER_SIGNATURE[] = {
		(android.content.IntentSender.class), (android.content.Intent.class), Integer.TYPE, Integer.TYPE, Integer.TYPE
	};
	/**
	 * Created only when the method is found, and reused by every startIntent call, so all calls
	 * share one array.
	 */
	private Object startIntentSenderArgs[];
	protected Activity activity;
	private Handler handler;
	private Method startIntentSenderMethod;

	/**
	 * Purchase states are posted to handler. Activity.startIntentSender is looked up by name,
	 * because older platforms lack it; without it startIntent sends the PendingIntent itself.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		try {
			startIntentSenderMethod = activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIGNATURE);
			startIntentSenderArgs = new Object[5];
		} catch (NoSuchMethodException e) {
			startIntentSenderMethod = null;
		}
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onRequestPurchase(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onPurchaseStateChanged(Consts.PurchaseState purchaseState, String productId, String developerPayload);

	public abstract void onResponseCode(Consts.ResponseCode responseCode);

	public abstract PurchaseDatabase getDatabase();

	final void startIntent(PendingIntent pendingintent, Intent intent) {
		if (startIntentSenderMethod != null) {
			try {
				startIntentSenderArgs[0] = pendingintent.getIntentSender();
				startIntentSenderArgs[1] = intent;
				// Zero for the flags mask, flags values and extra flags leaves the intent's flags
				// as they are.
				startIntentSenderArgs[2] = Integer.valueOf(0);
				startIntentSenderArgs[3] = Integer.valueOf(0);
				startIntentSenderArgs[4] = Integer.valueOf(0);
				startIntentSenderMethod.invoke(activity, startIntentSenderArgs);
			} catch (Exception e) {
				Log.e("BDTC", "error starting activity", e);
			}
		} else {
			try {
				// Fallback when startIntentSender is absent; the intent is sent with result code 0
				// and the activity as context.
				pendingintent.send(activity, 0, intent);
			} catch (android.app.PendingIntent.CanceledException canceledException) {
				Log.e("BDTC", "error starting activity", canceledException);
			}
		}
	}

	/**
	 * Only the state, product id and payload reach onPurchaseStateChanged; purchaseCount and
	 * purchaseTime are accepted but not passed on. The callback runs on the handler's thread, not
	 * the caller's.
	 */
	final void postPurchaseState(final Consts.PurchaseState purchaseState, final String productId, final int purchaseCount, final long purchaseTime, final String developerPayload) {
		handler.post(new Runnable() {
			public void run() {
				onPurchaseStateChanged(purchaseState, productId, developerPayload);
			}
		});
	}

}

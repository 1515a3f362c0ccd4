/*
 * Runs the in-app billing flow for an activity. On creation it registers an observer with
 * ResponseHandler and asks the billing service whether billing works. requestPurchase records the
 * item and listener and sends the request. The observer's callbacks then set the billingSupported
 * flag, move the purchase database's restore time and finally call the listener. The activity's
 * fields are the shared state that the observer reads and writes through marketIap.
 */
package com.android.vending.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.ixrilia.zc.IxriliaActivity;

public class MarketIAP extends IxriliaActivity {
	private Handler handler;
	private ItemSource currentItem;
	private CavePackPurchaseListener listener;
	private BillingService billingService;
	private PurchaseDatabase purchaseDatabase;
	private boolean billingSupported;
	
	public static boolean isItemValid(ItemSource item) {
		if (item.getIdentifier() == null) {
			// items without an identifier are accepted as well
		}

		return true;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		// Loads the saved purchases and last restore time before any callback can ask getDatabase
		// for them.
		purchaseDatabase = new PurchaseDatabase(this);
		billingService = new BillingService();
		// Registering must come before the support check: ResponseHandler drops every callback
		// while no observer is registered, so the answer would be lost and billingSupported would
		// stay false.
		ResponseHandler.register(new MarketPurchaseObserver(handler));
		// answered through the observer's onBillingSupported
		billingService.checkBillingSupported();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the dialog requestPurchase shows when billing is off or the request can't be
		// sent.
		if (id == 2) {
			// billing unavailable; the second button opens a help page
			OpenUriListener learnMore = new OpenUriListener();
			learnMore.uri = Uri.parse(getString(R.string.iap_help_url));
			learnMore.activity = this;
			return new AlertDialog.Builder(this).setTitle(R.string.iap_billing_unavailable_title)
					.setMessage(R.string.iap_billing_unavailable_message)
					.setPositiveButton(R.string.Ok, null)
					.setNegativeButton(R.string.iap_learn_more, learnMore).create();
		}
		return super.onCreateDialog(id);
	}

	public final void requestPurchase(ItemSource item, CavePackPurchaseListener listener) {
		// Each call overwrites both fields, so a later request replaces the item the observer
		// reports on PURCHASED.
		this.currentItem = item;
		this.listener = listener;
		final String identifier = item.getIdentifier();

		// The check runs later on the handler's thread, so billingSupported is read as it stands
		// then; when it is false, sendPurchaseRequest is never called and the dialog shows at
		// once.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!billingSupported || !billingService.sendPurchaseRequest(identifier)) {
					showDialog(2);
				}
			};
		});
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private class MarketPurchaseObserver extends PurchaseObserver {
		/**
		 * The enclosing activity, whose fields every callback reads and writes.
		 */
		MarketIAP marketIap;

		MarketPurchaseObserver(Handler handler) {
			super(MarketIAP.this, handler);
			marketIap = MarketIAP.this;
		}

		@Override
		public final PurchaseDatabase getDatabase() {
			return marketIap.purchaseDatabase;
		}
		
		@Override
		public final void onBillingSupported(boolean supported) {
			marketIap.billingSupported = supported;
			Log.i("BDTC", "billing supported: " + supported);
			if (supported) {
				// A restore runs only when billing is supported and at least seven days have
				// passed since the last recorded restore, or when none was recorded.
				if (marketIap.purchaseDatabase.isRestoreDue()) {
					marketIap.billingService.restoreTransactions();
					Toast.makeText(marketIap, R.string.iap_restoring_transactions, Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public final void onRequestPurchase(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i("BDTC", "logProductActivity: " + request.productId + ": sending purchase request");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i("BDTC", "logProductActivity: " + request.productId + ": dismissed purchase dialog");
			} else {
				Log.i("BDTC", "logProductActivity: " + request.productId + ": request purchase returned " + responseCode);
				// The billing service is unavailable; the user is asked to restart the application.
				if (Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE.equals(responseCode)) {
					// Zeroing the restore time and saving it makes isRestoreDue true on the next
					// start, so transactions are restored then.
					marketIap.purchaseDatabase.resetRestoreTime();
					marketIap.purchaseDatabase.save();

					new AlertDialog.Builder(marketIap).setCancelable(false).setMessage(R.string.iap_app_restart_required)
							.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			}
		}

		@Override
		public final void onPurchaseStateChanged(Consts.PurchaseState purchaseState, String productId, String developerPayload) {
			if (developerPayload == null) {
				Log.i("BDTC", "logProductActivity: " + productId + ": " + purchaseState.toString());
			} else {
				Log.i("BDTC", "logProductActivity: " + productId + ": " + purchaseState + "\n\t" + developerPayload);
			}
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				// The reported item is whatever the latest requestPurchase stored; productId is
				// only logged, not matched against it. Before any request, listener is null and
				// nothing is reported.
				if (marketIap.listener != null) {
					marketIap.listener.onPurchased(marketIap.currentItem);
				}
			}
		}

		@Override
		public final void onResponseCode(Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// updateRestoreTime also saves, so a successful reply holds off the next restore
				// for seven days.
				marketIap.purchaseDatabase.updateRestoreTime();
			}
		}
	}

}

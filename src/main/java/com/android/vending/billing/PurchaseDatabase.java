/*
 * Keeps the purchase records and the time of the last transaction restore in one object stream
 * file, which the constructor reads and save rewrites. addPurchase records each reported purchase
 * and counts those for a product that are purchased or refunded. The restore time decides when
 * MarketIAP asks the service to restore transactions.
 */
package com.android.vending.billing;

import android.content.Context;
import android.util.Log;

import com.lorvibex.bdtc.storage.SaveFiles;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PurchaseDatabase {
	private Set purchases;
	private Context context;
	private long lastRestore;

	/**
	 * Reads back what save() wrote; without a saved file it starts empty, with a restore due.
	 */
	public PurchaseDatabase(Context context) {
		this.context = context;
		purchases = new HashSet();
		ObjectInputStream in = null;
		try {
			in = SaveFiles.openInput(context, "purchases2");
			// The read order, long then set, must match the order save writes. If readObject fails
			// after readLong, the set stays empty while lastRestore keeps the value read.
			lastRestore = in.readLong();
			purchases = (Set) in.readObject();
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (Exception e) {
			Log.e("BDTC", "error", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e("BDTC", "error", e);
				}
			}
		}
	}

	/**
	 * Adds the record, then counts every record for productId, the new one included, whose state
	 * is PURCHASED or REFUNDED. For example, two PURCHASED records and one in another state give
	 * 2.
	 */
	public final synchronized int addPurchase(String orderId, String productId, Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload) {
		purchases.add(new PurchaseData(orderId, productId, purchaseState, purchaseTime, developerPayload));

		int purchaseCount = 0;
		Iterator iterator = purchases.iterator();
		do {
			if (!iterator.hasNext()) {
				break;
			}
			PurchaseData purchase = (PurchaseData) iterator.next();
			if (!productId.equals(purchase.getProductId())) {
				continue;
			}
			purchaseState = purchase.getPurchaseState();
			if (Consts.PurchaseState.PURCHASED.equals(purchaseState) || Consts.PurchaseState.REFUNDED.equals(purchaseState)) {
				purchaseCount++;
			}
		} while (true);
		return purchaseCount;
	}

	public final boolean isRestoreDue() {
		long now = System.currentTimeMillis();
		// 604800000 ms is seven days; with lastRestore at 0 this is true for any current time.
		return (now >= lastRestore + 604800000L);
	}

	public final void updateRestoreTime() {
		lastRestore = System.currentTimeMillis();
		save();
	}

	public synchronized final void save() {
		ObjectOutputStream out = null;
		try {
			out = SaveFiles.openOutput(context, "purchases2");
			out.writeLong(lastRestore);
			out.writeObject(purchases);
			out.flush();
		} catch (Exception e) {
			Log.e("BDTC", "error", e);
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
					Log.e("BDTC", "error", e);
				}
			}
		}
	}

	public final void resetRestoreTime() {
		// Not saved here; MarketIAP calls save right after.
		lastRestore = 0L;
	}

}

/*
 * Callback through which a finished purchase reports its item source.
 */
package com.android.vending.billing;

import com.lorvibex.bdtc.cavepacks.ItemSource;

public interface CavePackPurchaseListener {
	public void onPurchased(ItemSource i);
}

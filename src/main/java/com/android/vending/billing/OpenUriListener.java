/*
 * Opens uri with an ACTION_VIEW intent started from activity when a dialog button is clicked; set
 * both fields first.
 */
package com.android.vending.billing;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenUriListener implements DialogInterface.OnClickListener {
	Uri uri;
	MarketIAP activity;
	
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

}

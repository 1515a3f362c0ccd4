package com.android.vending.billing;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class OpenUriListener implements DialogInterface.OnClickListener {
	Uri uri;
	MarketIAP activity;
	
	public void onClick(DialogInterface di, int i) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}

}

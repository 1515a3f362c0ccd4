package com.lorvibex.bdtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver for the repeating alarm that CotdBootReceiver sets; it starts the cave-of-the-day
 * check in CotdService.
 */
public class CotdAlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BDTC","CotdAlarmReceiver invoked, starting CotdService");
		context.startService(new Intent(context, CotdService.class));
	}
	
}

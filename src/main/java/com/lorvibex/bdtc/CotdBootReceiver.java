/*
 * Schedules a repeating, inexact alarm that broadcasts to CotdAlarmReceiver, first about 30
 * seconds after this receiver runs and then roughly every 12 hours; the intent it receives is not
 * inspected.
 */
package com.lorvibex.bdtc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class CotdBootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BDTC","CotdBootReceiver invoked, configuring AlarmManager");
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			Intent alarmIntent = new Intent(context, CotdAlarmReceiver.class);
			// Request code 0 with an equal intent gives the same PendingIntent each time, so
			// running this again replaces the earlier alarm rather than adding a second one.
			PendingIntent cotdPIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
			
			long intervalInMillis = AlarmManager.INTERVAL_HOUR * 12;
			// ELAPSED_REALTIME counts time since boot and does not wake a sleeping device.
			alarmManager.setInexactRepeating(
					AlarmManager.ELAPSED_REALTIME, 
					SystemClock.elapsedRealtime() + (30 * 1000), // first check after 30 secs
					intervalInMillis, 
					cotdPIntent);				
		}		
	
}

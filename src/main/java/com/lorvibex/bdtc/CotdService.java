/*
 * Checks the server for new caves of the day on a worker thread. It skips the check while BDTC is
 * in the foreground, outside 9:00–20:59, or with no network. Otherwise it holds a partial wake
 * lock, fetches the list, and counts the new entries against the last stored id. When there are
 * new entries it saves the list and posts a notification that opens BDTC.
 */
package com.lorvibex.bdtc;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.lorvibex.bdtc.caveoftheday.CaveOfTheDay;
import com.lorvibex.bdtc.caveoftheday.CaveStorage;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class CotdService extends IntentService {

	/**
	 * Guards lazy creation and release of the static wakeLock, which all instances share.
	 */
	private final static Object classLock = CotdService.class;
	private static PowerManager.WakeLock wakeLock = null;
	private final CaveStorage caveStore = new CaveStorage(this);
	private BdtcApp app;
	
	public CotdService() {
		super("CotdService");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	private static void releaseWakeLock() {
		synchronized (classLock) {
			wakeLock.release();
		}
	}
	
	@Override
	public void onHandleIntent(Intent intent) {
		Log.i("BDTC","CotdService invoked, checking for new stuff");
		app = (BdtcApp)getApplication();
		
		if (BDTC.isForeground) {
			Log.w("BDTC","BDTC running or network connection not available, not checking for new stuff");
			return;
		}		
		
		int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Only hours 9 through 20 pass, so 20:59 gives 20 and checks, while 21:00 gives 21 and
		// returns.
		boolean okay = hours>=9 && hours<21;
		if (!okay) {
			Log.w("BDTC", "BDTC running or network connection not available, not checking for new stuff");
			return;
		}		
		
		if (!app.isNetworkConnected()) {
			Log.w("BDTC", "BDTC running or network connection not available, not checking for new stuff");
			return;
		}
		
		try {
			synchronized (classLock) {
				if (wakeLock == null) {
					PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
					wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
				}
			}
			// Keeps the CPU running through the fetch and save; the finally block releases it even
			// when an exception is caught.
			wakeLock.acquire();

			// fetch
			List<CaveOfTheDay> caves = CaveStorage.fetchCavesFromServer();
			// count the caves preceding the last one already known
			int newCaves = 0;
			if (caves != null && !caves.isEmpty()) {
				long lastCaveId = this.caveStore.getLastCaveId();
				Iterator<CaveOfTheDay> caveIterator = caves.iterator();
				// Counts entries from the head of the list up to the one matching the stored id.
				// For ids [12, 11, 10] and a last id of 11, this gives 1. If the stored id is
				// absent, every entry counts.
				while (caveIterator.hasNext() && lastCaveId != caveIterator.next().getId()) {
					newCaves++;
				}
			}
			Log.d("BDTC","fetched "+newCaves+" new caves of the day");
			// The whole fetched list is saved, not only the entries counted as new.
			if (newCaves > 0) {
				// HAVE NEW CAVES!!
				// save them
				this.caveStore.saveCaves(caves);
				
				// now notify
				Notification.Builder notifyBuilder =  new Notification.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getResources().getString(R.string.CaveOfTheDay))
					.setContentText(getResources().getString(R.string.GotNewCaves,newCaves));
					
					// Creates an Intent for the Activity
					Intent notifyIntent =  new Intent(this, BDTC.class);
					notifyIntent.setAction(Intent.ACTION_MAIN);
					notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Creates the PendingIntent
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					// Adds BDTC's declared parent activities, so Back from the opened activity
					// follows that hierarchy.
					stackBuilder.addParentStack(BDTC.class);
					stackBuilder.addNextIntent(notifyIntent);

					// gets a PendingIntent containing the entire back stack
					PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
					notifyBuilder.setContentIntent(notifyPendingIntent);
					// Removes the notification once the user taps it.
					notifyBuilder.setAutoCancel(true);
					NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Id 1 is fixed, so a newer notification replaces one still showing.
					notifyManager.notify(1, notifyBuilder.build());
			}
			
		} catch (Exception ex1) {
			// Any failure in the fetch, save or notify steps is only logged and then swallowed.
			Log.e("BDTC", "error", ex1);
		} finally {
			releaseWakeLock();
		}
		
	}


}

/*
 * Reports whether the active network is connected, returning false when there is no active network
 * or when the lookup throws.
 */
package com.lorvibex.bdtc.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public abstract class NetworkUtils
{
    public static boolean isOnline(Context context) 
    {
    	boolean isOnline = false;
    	try
    	{
	        ConnectivityManager cm =
	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        // No active network counts as offline.
	        isOnline = networkInfo == null ? false : networkInfo.isConnected();
	    }
    	catch (Exception e) 
    	{
    		Log.e("BDTC", "error", e);
		}
        return isOnline;
    }

}

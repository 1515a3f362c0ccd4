package com.lorvibex.bdtc;

import android.app.Application;

import com.lorvibex.bdtc.net.NetworkUtils;

/**
 * The application object; CotdService asks it whether a network is connected.
 */
public class BdtcApp extends Application {

	public boolean isNetworkConnected() {
		return NetworkUtils.isOnline(this);
	}
}

package com.lorvibex.bdtc.net;

/**
 * Carries no data. Any result has to be passed by other means.
 */
public interface Callback
{
	public void onResult();
}

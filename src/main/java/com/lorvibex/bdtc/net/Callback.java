package com.lorvibex.bdtc.net;

/**
 * Told of each step of loading the sounds and bitmaps, so a load bar can advance.
 */
public interface Callback
{
	public void onLoadingStep();
}

package com.lorvibex.bdtc.lorvibex;

/**
 * onCheckFinished is called from onPostExecute, so on the UI thread.
 */
public interface UpdateCheckListener {

	/** Called when the news update check is finished **/
	void onCheckFinished(final boolean hasUpdates);
}

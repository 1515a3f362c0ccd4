/*
 * Refreshes the provider's caves from the server on a background thread, then saves them from
 * onPostExecute. Because a failed fetch keeps the old list, the save then rewrites the existing
 * data.
 */
package com.lorvibex.bdtc.caveoftheday;

import android.content.Context;
import android.os.AsyncTask;

import com.lorvibex.bdtc.cavepacks.CaveOfTheDayProvider;

public final class FetchCavesTask extends AsyncTask {
	
	private CaveOfTheDayProvider provider;
	private Context context;
	
	public FetchCavesTask(final Context context, final CaveOfTheDayProvider provider) {
		this.context = context;
		this.provider = provider;
	}

	@Override
	protected Object doInBackground(Object... params) {
		provider.fetchCaves();
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		provider.saveData(context);
	}

}

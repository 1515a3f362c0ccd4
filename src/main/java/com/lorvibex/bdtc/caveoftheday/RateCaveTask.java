/*
 * Sends one cave rating to the server in the background, then shows a toast saying whether it was
 * accepted. success is set in doInBackground and read in onPostExecute. It stays false on any
 * exception or non-ok status.
 */
package com.lorvibex.bdtc.caveoftheday;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.util.JsonUtils;

import java.io.InputStream;

import org.json.JSONObject;

public final class RateCaveTask extends AsyncTask {
	
	private Context context;
	private long caveId;
	private int rating;
	private boolean success;

	public RateCaveTask(final Context context, final long caveId, final int rating) {
		this.context = context;
		this.caveId = caveId;
		this.rating = rating;
	}
	
	private Void sendRating() {
		try {
			// For cave 42 rated 4, the query part is rateBdtcCave?id=42&rating=4.
			final String url = AppConfig.caveServerUrl + "/gamestats/api/rateBdtcCave?id=" + caveId + "&rating=" + rating;
			final InputStream input = BDTC.httpFetcher.fetch(url);
			final JSONObject jObj = JsonUtils.readObject(input);
			final String status = jObj.optString("status", null);
			success = "ok".equals(status);
		} catch (Exception e) {
			Log.e("BDTC", "error", e);
		} finally {
			// Releases the shared fetcher's response even when fetching or parsing failed.
			BDTC.httpFetcher.releaseEntity();
		}
		
		return null;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return sendRating();
	}

	@Override
	protected void onPostExecute(Object result) {
		Toast.makeText(context, context.getResources().getString(success ? R.string.ThankYouForRating : R.string.ErrorRatingCave) , Toast.LENGTH_LONG).show();
	}

}

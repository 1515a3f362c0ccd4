/*
 * Moves the list of cave-of-the-day records between the server and local storage.
 * fetchCavesFromServer downloads and parses the JSON list. saveCaves serializes a list with Java
 * serialization, gzips it and Base64-encodes it into one string in the cotd.preferences
 * SharedPreferences, and loadCaves reverses those steps. The first cave's id is also stored as
 * lastCaveId, so it can be read without decoding the list.
 */
package com.lorvibex.bdtc.caveoftheday;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;
import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CaveStorage {
	
	private Context context;

	public CaveStorage(Context context) {
		this.context = context;
	}
	
	/**
	 * Reverses encodeCaves: Base64 text becomes gzip bytes, which become a serialized List. Bad
	 * Base64, a corrupt stream or unknown classes reach the caller as the declared exceptions.
	 */
	private static List decodeCaves(final String encodedData) throws Base64DecoderException, IOException, ClassNotFoundException {
		ObjectInputStream input = null;
		try {
			Log.d("BDTC", "decoding caves (" + encodedData.length() + " chars)...");
			final byte[] rawData = Base64.decode(encodedData);
			input = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(rawData)));
			final List decodedCaves = (List) input.readObject();
			Log.d("BDTC", (decodedCaves == null ? "no" : decodedCaves.size()) + " caves decoded");
			return decodedCaves;
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}
	
	public static List fetchCavesFromServer() throws IOException, JSONException {
		final String url;
		if (AppConfig.useTestServer) {
			// time-derived value for the "all" parameter
			url = AppConfig.caveServerUrl + "/gamestats/api/listBdtcCaves?all=" + Long.toHexString((System.currentTimeMillis() ^ 0xbdcafebabeL)>>27);
		} else {
			url = AppConfig.caveServerUrl + "/gamestats/api/listBdtcCaves";
		}
		
		HttpURLConnection connection = null;
		
		try {
			// On SDK levels below 8, HTTP keep-alive is switched off for the whole process before
			// connecting.
			if (Build.VERSION.SDK_INT < 8) {
				System.setProperty("http.keepAlive", "false");
			}
			
			connection = (HttpURLConnection) new URL(url).openConnection();
			
			// Allows 15 s to connect and 20 s between reads. Exceeding either throws an
			// IOException to the caller, and the finally block still disconnects.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			
			final JSONObject jObj = JsonUtils.readObject(connection.getInputStream());
			final String status = jObj.optString("status", null);
			// A missing or non-ok status returns null rather than an empty list, so callers can
			// tell a refused answer from an empty one.
			if ("ok".equals(status)) {
				final List list = new ArrayList();
				final JSONArray jArray = jObj.getJSONArray("response");
				for (int i = 0; i < jArray.length(); i++) {
					// A malformed entry is logged and skipped, so one bad cave does not drop the
					// rest of the list.
					try {
						final CaveOfTheDay cotd = CaveOfTheDay.readJson(jArray.getJSONObject(i));
						if (cotd != null) {
							list.add(cotd);
						}
					} catch (JSONException e) {
						Log.e("BDTC", "error parsing cave of the day", e);
					}
				}
				return list;
			} else {
				return null;
			}
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("cotd.preferences", Context.MODE_PRIVATE);
	}
	
	/**
	 * Writes through gzip into memory. close() has to run before toByteArray so the gzip trailer
	 * is in the bytes that get encoded.
	 */
	private static String encodeCaves(final List caves) throws IOException {
		ObjectOutputStream output = null;
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			output = new ObjectOutputStream(new GZIPOutputStream(byteArrayOutputStream));
			output.writeObject(caves);
			output.flush();
			output.close();
			
			return Base64.encode(byteArrayOutputStream.toByteArray());
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}

	public List loadCaves() throws Base64DecoderException, IOException, ClassNotFoundException {
		final String encodedData = getPreferences().getString("caves", null);
		// nothing saved yet: no caves
		return encodedData == null ? new ArrayList() : decodeCaves(encodedData);
	}
	
	public void saveCaves(final List caves) throws IOException {
		// -1 means no cave. It is kept for a null or empty list and matches the default in
		// getLastCaveId.
		long lastCaveId = -1;
		String encodedCaves = null;
		if (caves != null) {
			if (!caves.isEmpty()) {
				lastCaveId = ((CaveOfTheDay) caves.get(0)).getId();
			}
			// A null list leaves encodedCaves null, and storing null makes loadCaves find no data
			// and return an empty list.
			encodedCaves = encodeCaves(caves);
		}
		
		Log.d("BDTC", "saving encoded caves (" + (encodedCaves == null ? 0 : encodedCaves.length()) + " chars)");
		
		final SharedPreferences.Editor preferencesEditor = getPreferences().edit();
		preferencesEditor.putLong("lastCaveId", lastCaveId);
		preferencesEditor.putString("caves", encodedCaves);
		// commit() writes synchronously, so both keys are updated together before this method
		// returns.
		preferencesEditor.commit();
	}
	
	public long getLastCaveId() {
		return getPreferences().getLong("lastCaveId", -1);
	}

}

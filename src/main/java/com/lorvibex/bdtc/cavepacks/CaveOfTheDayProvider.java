/*
 * Serves the downloaded caves of the day as a cave pack, one item per cave in list order. The list
 * is loaded from CaveStorage on construction, replaced by fetchCaves when the server answers, and
 * written back by saveData. Every item is available and selectable, has type 0 and uses the
 * non-retro outbox tiles. Labels pair each cave's day of month with its name.
 */
package com.lorvibex.bdtc.cavepacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.caveoftheday.CaveOfTheDay;
import com.lorvibex.bdtc.caveoftheday.CaveStorage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public final class CaveOfTheDayProvider extends CavePack {
	
	private CaveStorage storage;
	/**
	 * The list is replaced as a whole, not edited in place. If loading fails, it stays this empty
	 * list.
	 */
	private List caves = new ArrayList();

	public CaveOfTheDayProvider(Context context) {
		super(0, 0, 0, 0, 1);
		storage = new CaveStorage(context);
		// Reads the stored list at once, so a new provider shows the last saved caves before any
		// fetch.
		loadData(context);
	}

	@Override
	public int getCount() {
		return getSize();
	}

	@Override
	public int getSize() {
		return caves.size();
	}

	@Override
	public InputStream getOutroStory(Resources resources) {
		return null;
	}

	@Override
	protected void initFlags() {
	}

	@Override
	public String getIdentifier() {
		// A fixed identifier made from a constant written in lowercase hex.
		return Long.toHexString(777229L).toLowerCase();
	}

	@Override
	public boolean isItemAvailable(int index) {
		return true;
	}

	@Override
	public void onItemSelected(int index) {
	}

	@Override
	public int[] getCaveTypes() {
		final int[] caveTypes = new int[getSize()];

		for (int i = 0; i < caveTypes.length; i++) {
			caveTypes[i] = 0;
		}

		return caveTypes;
	}

	@Override
	public int getBonusLifeScore() {
		return 1000;
	}

	@Override
	public Bitmap getOutboxClosedTile(int index, BitmapCache bitmapCache) {
		return bitmapCache.getOutboxClosedTile(false);
	}

	@Override
	public Bitmap getOutboxOpenedTile(int index, BitmapCache bitmapCache) {
		return bitmapCache.getOutboxOpenedTile(false);
	}

	@Override
	public boolean[] getSelectionMask() {
		final boolean[] selectionMask = new boolean[getSize()];

		for (int i = 0; i < selectionMask.length; i++) {
			selectionMask[i] = true;
		}

		return selectionMask;
	}

	@Override
	public byte[] getCaveBytes(Resources resources, int index)
			throws Base64DecoderException {
		// Cave data is Base64 text. A bad index throws IndexOutOfBoundsException, and undecodable
		// text throws Base64DecoderException.
		return Base64.decode(getCave(index).getCaveData());
	}

	@Override
	public String[] getLabels(Resources resources) {
		final String[] labels = new String[caves.size()];

		for (int i = 0; i < labels.length; i++) {
			final CaveOfTheDay cave = (CaveOfTheDay) caves.get(i);
			
			// The day is computed in a fixed GMT+02:00 zone, not the device zone. A cave live at
			// 23:30 UTC on the 14th shows as "15 - name", because 01:30 falls on the next day.
			final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+02:00"));
			calendar.setTime(new Date(cave.getLiveDate()));
			final String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
			
			labels[i] = day + " - " + cave.getName();
		}

		return labels;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.CaveOfTheDay);
	}

	@Override
	public String getOutroStoryCaption(Resources resources) {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}

	public void loadData(final Context context) {
		Log.d("BDTC", "loading " + context.getResources().getString(R.string.CaveOfTheDay) + " data");
		try {
			// On any failure the error is logged and the current list is kept.
			caves = storage.loadCaves();
		} catch (Exception e) {
			Log.e("BDTC", "error loading " + context.getResources().getString(R.string.CaveOfTheDay) + " data", e);
		}
	}

	@Override
	public void saveData(Context context) {
		Log.d("BDTC", "saving " + context.getResources().getString(R.string.CaveOfTheDay) + " data");
		try {
			storage.saveCaves(caves);
		} catch (Exception e) {
			Log.e("BDTC", "error saving " + context.getResources().getString(R.string.CaveOfTheDay) + " data", e);
		}
	}

	/**
	 * Valid indexes run from 0 to getSize()-1.
	 */
	public CaveOfTheDay getCave(int index) {
		return (CaveOfTheDay) caves.get(index);
	}

	public long getCaveId(int index) {
		return getCave(index).getId();
	}

	@Override
	public int getMusic() {
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Blocks on network I/O, so FetchCavesTask calls it from doInBackground. Errors are logged and
	 * leave caves unchanged.
	 */
	public void fetchCaves() {
		try {
			final List fetchedCaves = CaveStorage.fetchCavesFromServer();
			// a list answer whose status is not "ok" gives null
			if (fetchedCaves != null) {
				caves = fetchedCaves;
			}
		} catch (Exception e) {
			Log.e("BDTC", "error fetching caves ", e);
		}
	}

}

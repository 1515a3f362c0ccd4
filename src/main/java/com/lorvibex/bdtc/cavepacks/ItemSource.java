/*
 * Defines what the cave selection code asks of a cave source: counts and sizes, per-index cave
 * bytes, labels, types, availability and outbox tiles, plus title, scores, music, purchase state
 * and saving. CaveOfTheDayProvider answers these from its list of downloaded caves.
 */
package com.lorvibex.bdtc.cavepacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.android.vending.billing.MarketIAP;
import com.android.vending.licensing.util.Base64DecoderException;
import com.lorvibex.bdtc.bitmaps.BitmapCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of selectable caves. In CaveOfTheDayProvider, indexes run from 0 to getSize()-1, and
 * getCaveTypes, getSelectionMask and getLabels return one entry per index. getCaveBytes may
 * throw on undecodable or unreadable data.
 */
public interface ItemSource {

	public boolean hasRetroGraphics();

	public int getDifficultyCount();

	public int getSecretCaveScore();

	public int getSize();

	public InputStream getOutroStory(Resources resources);

	public byte[] getCaveBytes(Resources resources, int index) throws Base64DecoderException, IOException;

	public String getIdentifier();

	/**
	 * In CaveOfTheDayProvider every index is available, and every entry of getSelectionMask is
	 * true.
	 */
	public boolean isItemAvailable(int index);

	public void onItemSelected(int index);

	public int[] getCaveTypes();

	public int[] getRetroPalette(int index);

	/**
	 * CaveOfTheDayProvider returns the same value here as getSize.
	 */
	public int getCount();

	public int getBonusLifeScore();

	public Bitmap getOutboxClosedTile(int index, BitmapCache bitmapCache);

	public Bitmap getOutboxOpenedTile(int index, BitmapCache bitmapCache);

	public boolean[] getSelectionMask();

	public String[] getLabels(Resources resources);

	public String getTitle(Resources resources);

	public String getDescription();

	public String getOutroStoryCaption(Resources resources);

	public boolean isPurchased(MarketIAP marketIAP);

	/**
	 * CaveOfTheDayProvider writes its cave list to SharedPreferences here, and FetchCavesTask
	 * calls it after each fetch.
	 */
	public void saveData(Context context);

	public int getMusic();

}

/*
 * Defines a cave pack of 30 levels and one secret cave with three difficulties. It always reports
 * itself as purchased and marks the cave after the last level with crystal outbox tiles. Unlock
 * flags are defaulted by initFlags, replaced from bdme2.pack by loadFlags, and written back there
 * by saveData.
 */
package com.lorvibex.bdtc.cavepacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.vending.billing.MarketIAP;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.config.AppConfig;

import java.io.InputStream;
import java.util.Arrays;

public final class Bdme2CavePack extends CavePack {
  public Bdme2CavePack(Context context) {
    super(R.raw.bdme2caves, 30, 0, 1, 3);

    // Unlike the other packs, this pack does not check AppConfig.placeholderString and always
    // loads its flags.
    initFlags();
    Log.d("BDTC", "loading " + context.getResources().getString(R.string.BDME2CavePackName) + " data");
    super.loadFlags("BDTC", context, "bdme2.pack");
  }

  @Override
  public String getDescription() {
    // Returns null where the other packs return a name string.
    return null;
  }

  @Override
  public String getTitle(Resources resources) {
    return resources.getString(R.string.BDME2CavePackName);
  }

  @Override
  public void saveData(Context context) {
    Log.d("BDTC", "saving " + context.getResources().getString(R.string.BDME2CavePackName) + " data");
    super.saveFlags("BDTC", context, "bdme2.pack");
  }

  @Override
  public int getBonusLifeScore() {
    return 1000;
  }

  @Override
  public int getSecretCaveScore() {
    return 15000;
  }

  @Override
  public int[] getCaveTypes() {
    int[] caveTypes = new int[getSize()];

    for (int i = 0; i < caveTypes.length; i++) {
      caveTypes[i] = 0;
    }

    // Index 30, the last of 31 caves, gets type 1.
    caveTypes[caveTypes.length - 1] = 1;

    return caveTypes;
  }

  @Override
  public boolean isPurchased(MarketIAP inAppBilling) {
    // Level pack is always purchased.
    return true;
  }

  @Override
  public Bitmap getOutboxClosedTile(final int caveIndex,  final BitmapCache bitmaps) {
    // The levelCount test comes first, so cave 30, the one after the last level, gets the static
    // crystal. Caves 14 and 31 get the diamond box, and every other cave gets the ordinary outbox.
    return (levelCount == caveIndex) ? bitmaps.getCrystalStatic() : ((14 == caveIndex) || (31 == caveIndex)) ? bitmaps.getDiamondBox() : bitmaps.getOutboxClosedTile(false);
  }

  @Override
  public Bitmap getOutboxOpenedTile(final int caveIndex,  final BitmapCache bitmaps) {
    // Same order of tests as the closed tile, using the waving crystal and the second diamond
    // tile.
    return (levelCount == caveIndex) ? bitmaps.getCrystalWaving() : ((14 == caveIndex) || (31 == caveIndex)) ? bitmaps.getDiamond2Tile(false) : bitmaps.getOutboxOpenedTile(false);
  }

  @Override
  public String getIdentifier() {
    // Yields "bde2".
    return Long.toHexString(0xbde2L).toLowerCase();
  }

  @Override
  public String getOutroStoryCaption(Resources resources) {
    return resources.getString(R.string.BDME2OutroStoryCaption);
  }

  @Override
  public String[] getLabels(Resources resources) {
    String[] labels = new String[getSize()];
    for (int i = 0; i < labels.length; i++) {
      // Cave name strings have consecutive resource ids
      labels[i] = resources.getString(R.string.bdme2_cave_01 + i);
    }

    return labels;
  }

  @Override
  public InputStream getOutroStory(Resources resources) {
    return resources.openRawResource(R.raw.bdme2_outro_story);
  }

  @Override
  protected void initFlags() {
    // Sized by getCount, which here is the 30 levels only.
    flags = new boolean[getCount()];
    if (AppConfig.useTestServer) {
      // Make all items available if we are on test server
      Arrays.fill(flags, true);
    }
    else {
      // Unlock the first ten caves
      for (int i = 0; i < 10; i++) {
        // Unlocks indices 0 through 9.
        flags[i] = true;
      }

      // and every fifth cave
      for (int i = 0; i < flags.length; i += 5) {
        // Overlaps the first loop below 10, so the unlocked set becomes 0 through 9 plus 10, 15,
        // 20 and 25.
        flags[i] = true;
      }
    }
  }
}

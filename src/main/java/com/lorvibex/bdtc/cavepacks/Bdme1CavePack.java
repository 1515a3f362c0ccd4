/*
 * Defines a cave pack of 16 levels and one secret cave with one difficulty, scoring bonus lives at
 * 200 and the secret cave at 2000. Unlock flags are defaulted by initFlags, replaced from
 * bdme1.pack by loadFlags, and written back there by saveData. The outbox tiles are requested with
 * the false argument, as in the base class, except for two diamond caves.
 */
package com.lorvibex.bdtc.cavepacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.config.AppConfig;

import java.io.InputStream;
import java.util.Arrays;

public final class Bdme1CavePack extends CavePack {
  public Bdme1CavePack(Context context) {
    super(R.raw.bdme1caves, 16, 0, 1, 1);

    // A set AppConfig.placeholderString skips loading and zeroes all counts, so the pack reports
    // no caves.
    if (AppConfig.placeholderString == null) {
      initFlags();
      Log.d("BDTC", "loading " + context.getResources().getString(R.string.BDME1CavePackName) + " data");
      super.loadFlags("BDTC", context, "bdme1.pack");
    } else {
      super.caveResId = -1;
      super.levelCount = 0;
      super.bonusCaveCount = 0;
      super.secretCaveCount = 0;
      super.difficultyCount = 0;
    }
  }

  @Override
  public String getDescription() {
    return "bdme1cavepack";
  }

  @Override
  public String getTitle(Resources resources) {
    return resources.getString(R.string.BDME1CavePackName);
  }

  @Override
  public void saveData(Context context) {
    Log.d("BDTC", "saving " + context.getResources().getString(R.string.BDME1CavePackName) + " data");
    super.saveFlags("BDTC", context, "bdme1.pack");
  }

  @Override
  public int getSecretCaveScore() {
    return 2000;
  }

  @Override
  public int getBonusLifeScore() {
    return 200;
  }

  @Override
  public int[] getCaveTypes() {
    int[] caveTypes = new int[getSize()];

    for (int i = 0; i < caveTypes.length; i++) {
      caveTypes[i] = 0;
    }

    // The last of the 17 caves, index 16, gets type 1; all others stay 0.
    caveTypes[caveTypes.length - 1] = 1;

    return caveTypes;
  }

  @Override
  public Bitmap getOutboxClosedTile(final int caveIndex,  final BitmapCache bitmaps) {
    // Caves 6 and 17 swap the closed outbox for the diamond box.
    return ((6 == caveIndex) || (17 == caveIndex)) ? bitmaps.getDiamondBox() : bitmaps.getOutboxClosedTile(false);
  }

  @Override
  public Bitmap getOutboxOpenedTile(final int caveIndex,  final BitmapCache bitmaps) {
    // Uses the same cave indices as the closed tile, so the diamond swap holds in both outbox
    // states.
    return ((6 == caveIndex) || (17 == caveIndex)) ? bitmaps.getDiamond2Tile(false) : bitmaps.getOutboxOpenedTile(false);
  }

  @Override
  public String getIdentifier() {
    // Yields "bde1".
    return Long.toHexString(0xbde1L).toLowerCase();
  }

  @Override
  public String getOutroStoryCaption(Resources resources) {
    return resources.getString(R.string.BDME1OutroStoryCaption);
  }

  @Override
  public String[] getLabels(Resources resources) {
    String[] labels = new String[getSize()];
    for (int i = 0; i < labels.length; i++) {
      // Cave name strings have consecutive resource ids
      labels[i] = resources.getString(R.string.bdme1_cave_01 + i);
    }

    return labels;
  }

  @Override
  public InputStream getOutroStory(Resources resources) {
    return resources.openRawResource(R.raw.bdme1_outro_story);
  }

  @Override
  protected void initFlags() {
    // getCount is not overridden here, so it returns the 16 levels, and the array has no entry for
    // the seventeenth cave counted by getSize.
    flags = new boolean[getCount()];
    if (AppConfig.useTestServer) {
      // Make all items available if we are on test server
      Arrays.fill(flags, true);
    }
    else {
      // Unlock every fourth cave
      for (int i = 0; i < flags.length; i += 4) {
        // Unlocks indices 0, 4, 8 and 12.
        flags[i] = true;
      }
    }
  }
}

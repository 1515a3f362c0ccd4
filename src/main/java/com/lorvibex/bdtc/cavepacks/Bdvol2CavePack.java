/*
 * Defines a cave pack of 16 levels plus 4 bonus caves with five difficulties. It supplies a retro
 * palette per cave, the bdvol2 music track and per-cave opened-outbox tiles. Unlock flags are
 * defaulted by initFlags, replaced from bdvol2.pack by loadFlags, and written back there by
 * saveData. getCount is overridden to equal getSize (20), so counts, flags, cave types, labels and
 * palette rows all include the bonus caves.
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

public final class Bdvol2CavePack extends CavePack {
  public Bdvol2CavePack(Context context) {
    // With 16 levels, 4 bonus caves and no secret cave, getSize is 20.
    super(R.raw.bdvol2caves, 16, 4, 0, 5);

    // A set AppConfig.placeholderString skips loading and zeroes every count, so the pack reports
    // 0 caves.
    if (AppConfig.placeholderString == null) {
      initFlags();
      Log.d("BDTC", "loading " + context.getResources().getString(R.string.BDVOL2CavePackName) + " data");
      super.loadFlags("BDTC", context, "bdvol2.pack");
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
    return "bdvol2cavepack";
  }

  @Override
  public String getTitle(Resources resources) {
    return resources.getString(R.string.BDVOL2CavePackName);
  }

  @Override
  public void saveData(Context context) {
    Log.d("BDTC", "saving " + context.getResources().getString(R.string.BDVOL2CavePackName) + " data");
    super.saveFlags("BDTC", context, "bdvol2.pack");
  }

  @Override
  public boolean hasRetroGraphics() {
    return true;
  }

  @Override
  public int[] getCaveTypes() {
    int[] caveTypes = new int[getSize()];

    for (int i = 0; i < caveTypes.length; i++) {
      // Every fifth cave from index 4 gets type 2, which marks indices 4, 9, 14 and 19.
      caveTypes[i] = (4 == (i % 5)) ? 2 : 0;
    }

    return caveTypes;
  }

  @Override
  public int getBonusLifeScore() {
    // Replaces the Integer.MAX_VALUE default in CavePack with a threshold of 500.
    return 500;
  }

  @Override
  public int[] getRetroPalette(int caveIndex) {
    // Twenty rows of twelve values, one row per cave, chosen by caveIndex; an index outside 0..19
    // throws ArrayIndexOutOfBoundsException.
    final int data[][] = {
      { 0xff, 0xff, 0xff, 0xa3, 0x6e, 0x30, 0x54, 0x54, 0x54, 0x0, 0x0, 0x0 },
      { 0xff, 0xff, 0xff, 0x78, 0xbf, 0x4e, 0x9d, 0x54, 0xc4, 0x0, 0x0, 0x0 },
      { 0xff, 0xff, 0xff, 0x9d, 0x54, 0xc4, 0xa3, 0x6e, 0x30, 0x0, 0x0, 0x0 },
      { 0xff, 0xff, 0xff, 0x78, 0xbf, 0x4e, 0xa3, 0x6e, 0x30, 0x0, 0x0, 0x0 },
      { 0xff, 0xff, 0xff, 0x8d, 0x80, 0xf3, 0x9b, 0x4d, 0x42, 0x0, 0x0, 0x0 },
      { 0xff, 0xff, 0xff, 0x4b, 0x3d, 0xb7, 0x92, 0x92, 0x92, 0x0, 0x0, 0x0 },
      { 0xff, 0xff, 0xff, 0x6b, 0x55, 00, 0xd2, 0x88, 0x7e, 0x0, 00, 00 },
      { 0x78, 0xbf, 0x4e, 0xd2, 0x88, 0x7e, 0x9d, 0x54, 0xc4, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0x78, 0xbf, 0x4e, 0x6b, 0x55, 00, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0x4b, 0x3d, 0xb7, 0xc1, 0xc1, 0xc1, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0xa3, 0x6e, 0x30, 0x54, 0x54, 0x54, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0xa3, 0x6e, 0x30, 0x4b, 0x3d, 0xb7, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0xa3, 0x6e, 0x30, 0x8d, 0x80, 0xf3, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0x6b, 0x55, 00, 0xd2, 0x88, 0x7e, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0xa3, 0x6e, 0x30, 0x4b, 0x3d, 0xb7, 00, 00, 00 },
      { 0x78, 0xbf, 0x4e, 0x4b, 0x3d, 0xb7, 0xd2, 0x88, 0x7e, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0x6b, 0x55, 00, 0xa3, 0x6e, 0x30, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0x8d, 0x80, 0xf3, 0xd2, 0x88, 0x7e, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0x6b, 0x55, 00, 0xd2, 0x88, 0x7e, 00, 00, 00 },
      { 0xff, 0xff, 0xff, 0x4b, 0x3d, 0xb7, 0xa3, 0x6e, 0x30, 00, 00, 00 },
    };

    return data[caveIndex];
  }

  @Override
  public Bitmap getOutboxClosedTile(final int caveIndex,  final BitmapCache bitmaps) {
    // caveIndex is ignored, so every cave shows the same closed outbox.
    return bitmaps.getOutboxClosedTile(true);
  }

  @Override
  public Bitmap getOutboxOpenedTile(final int caveIndex,  final BitmapCache bitmaps) {
    // Only the opened outbox varies by cave: caves 10 and 19 show the diamond tile.
    return ((10 == caveIndex) || (19 == caveIndex)) ? bitmaps.getDiamond2Tile(true) : bitmaps.getOutboxOpenedTile(true);
  }

  @Override
  public String getIdentifier() {
    // The leading zero is dropped, so this yields "bd2".
    return Long.toHexString(0x0bd2l).toLowerCase();
  }

  @Override
  public String[] getLabels(Resources resources) {
    String[] labels = new String[getSize()];
    for (int i = 0; i < labels.length; i++) {
      // Cave name strings have consecutive resource ids
      labels[i] = resources.getString(R.string.bdvol2_cave_01 + i);
    }

    return labels;
  }

  @Override
  public String getOutroStoryCaption(Resources resources) {
    return resources.getString(R.string.BDVol2OutroStoryCaption);
  }

  @Override
  public int getCount() {
    // Reports all 20 caves rather than the 16 levels.
    return getSize();
  }

  @Override
  public InputStream getOutroStory(Resources resources) {
    return resources.openRawResource(R.raw.bdvol2_outro_story);
  }

  @Override
  protected void initFlags() {
    // Sized by getSize, so each of the 20 caves has a flag.
    flags = new boolean[getSize()];
    if (AppConfig.useTestServer) {
      // Make all items available if we are on test server
      Arrays.fill(flags, true);
    }
    else {
      // Unlock every fifth cave
      for (int i = 0; i < flags.length; i += 5) {
        // Unlocks indices 0, 5, 10 and 15.
        flags[i] = true;
      }
    }
  }

  @Override
  public int getMusic() {
    // Replaces the base class's general bg_music track.
    return R.raw.bg_music_bdvol2;
  }
}

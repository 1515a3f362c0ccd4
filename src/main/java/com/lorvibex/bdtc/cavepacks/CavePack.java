/*
 * Base for cave packs. It holds the cave counts given by subclasses, derives getSize from them and
 * keeps one boolean unlock flag per cave. The flags are persisted as a single serialized boolean[]
 * through SaveFiles: subclasses call loadFlags from their constructor and saveFlags from saveData.
 * Meanwhile isItemAvailable, onItemSelected and getSelectionMask read and change that same array
 * in memory. The defaults give false-argument outbox tiles, no palette, the general music track
 * and bonus scores of Integer.MAX_VALUE.
 */
package com.lorvibex.bdtc.cavepacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.vending.billing.MarketIAP;
import com.android.vending.licensing.util.Base64DecoderException;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.net.RawResourceReader;
import com.lorvibex.bdtc.storage.SaveFiles;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class CavePack implements ItemSource {
  /**
   * The raw resource that getCaveBytes reads; some subclasses set it to -1 on their placeholder
   * path.
   */
  protected transient int caveResId;
  protected transient int levelCount;
  protected transient int bonusCaveCount;
  protected transient int secretCaveCount;
  protected transient int difficultyCount;

  /**
   * One entry per unlockable cave, built by initFlags or read from the save file; each subclass
   * chooses its length.
   */
  protected boolean flags[];

  protected CavePack(int resId, int levels, int bonusCaves, int secretCaves, int difficulties) {
    caveResId = resId;
    levelCount = levels;
    bonusCaveCount = bonusCaves;
    secretCaveCount = secretCaves;
    difficultyCount = difficulties;
  }

  @Override
  public Bitmap getOutboxClosedTile(final int caveIndex,  final BitmapCache bitmaps) {
    return bitmaps.getOutboxClosedTile(false);
  }

  @Override
  public Bitmap getOutboxOpenedTile(final int caveIndex,  final BitmapCache bitmaps) {
    return bitmaps.getOutboxOpenedTile(false);
  }

  @Override
  public boolean isItemAvailable(int index) {
    // index must lie within the flags array.
    return flags[index];
  }

  @Override
  public void onItemSelected(int index) {
    // Unlocks in memory only; nothing is written until saveFlags runs.
    flags[index] = true;
  }

  protected final void loadFlags(final String TAG, final Context context, final String file) {
    ObjectInputStream in = null;

    try {
      in = SaveFiles.openInput(context, file);
      // The stored array replaces the defaults as-is, at whatever length it was saved with.
      flags = (boolean[])in.readObject();
    }
    catch (FileNotFoundException e) {
      // A missing file is the first-run case, so it falls back to defaults without logging.
      initFlags();
    }
    catch (Exception err) {
      Log.e(TAG, "error", err);
      initFlags();
    }
    finally {
      if (null != in) {
        try {
          in.close();
        }
        catch (IOException err) {
          Log.e(TAG, "error", err);
        }
      }

      // Runs on every path, so a missing or unreadable file is at once overwritten with the
      // current flags.
      saveFlags(TAG, context, file);
    }
  }

  protected abstract void initFlags();

  @Override
  public boolean isPurchased(MarketIAP inAppBilling) {
    MarketIAP.isItemValid(this);
    return true;
  }

  @Override
  public byte[] getCaveBytes(Resources resources, int caveIndex) throws Base64DecoderException, IOException {
    return RawResourceReader.readRawResource(resources, caveResId, caveIndex);
  }

  @Override
  public int[] getRetroPalette(int caveIndex) { return null; }

  @Override
  public int getCount()              { return levelCount; }
  @Override
  public final int getDifficultyCount() { return difficultyCount; }

  /**
   * Packs that don't override this return Integer.MAX_VALUE, a threshold no int score can exceed.
   */
  @Override
  public int getBonusLifeScore()     { return Integer.MAX_VALUE; }

  @Override
  public int getSecretCaveScore()    { return Integer.MAX_VALUE; }

  /**
   * For example, 12 levels + 3 bonus + 0 secret gives 15.
   */
  @Override
  public int getSize()               { return levelCount + bonusCaveCount + secretCaveCount; }

  @Override
  public boolean hasRetroGraphics()  { return false; }

  @Override
  public int getMusic()              { return R.raw.bg_music; }

  /**
   * Failures are logged and swallowed, so callers never see an exception, and the file may keep
   * its old contents.
   */
  protected final void saveFlags(final String TAG, final Context context, final String file) {
    ObjectOutputStream out = null;

    try {
      out = SaveFiles.openOutput(context, file);
      out.writeObject(flags);
      out.flush();
    } catch (Exception err) {
      Log.e(TAG, "error", err);
    } finally {
      if (null != out) {
        try {
          out.close();
        } catch (IOException err) {
          Log.e(TAG, "error", err);
        }
      }
    }
  }

  @Override
  public boolean[] getSelectionMask() { return flags; }
}

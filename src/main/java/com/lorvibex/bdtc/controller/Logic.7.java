/*
 * Runs one cave's tile grid: it moves and pushes objects, collects pickups, fires hint triggers,
 * tracks which tiles need redrawing and drives hint pages and the cave title. Each cell has a byte
 * in caveObjects, a short of flags in caveFlags and a trigger number in caveTriggers, all indexed
 * as row * 40 + column. moveObject and collectObject change a cell, then call markNeighborsDirty
 * so the tile and its eight neighbours are redrawn. Hints run in order: activateTrigger records
 * which one to flash, showNextHint moves through them, and dismissHint clears them, with UI work
 * posted to the main handler.
 */
package com.lorvibex.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.bitmaps.HudLayout;
import com.lorvibex.bdtc.bitmaps.Renderer;
import com.lorvibex.bdtc.cavepacks.CavePack;
import com.lorvibex.bdtc.hints.Hint;
import com.lorvibex.bdtc.hints.HintManager;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.sound.SoundPlayer;
import com.lorvibex.bdtc.stats.StatsManager;
import com.lorvibex.bdtc.storage.SaveFiles;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;

/**
 * Only the non-transient fields are kept by Java serialization; view, hints, renderer, sound
 * player, cave pack and resources come back null after reading and must be set again before any
 * method here is called.
 */
public final class Logic implements Serializable {
  private static final int[] blinkFrames = new int[] { 0, 1, 2, 3 };

  private static final int[] altPhaseIndex = new int[] { 0, 1, 2, 3 };

  private static final int[] climbFrames = new int[] { 0, 1, 2, 3 };

  private static final int[] fallFrames = new int[] { 0, 1, 2, 3 };

  private static final int[] digFrames = new int[] { 0, 1, 2, 3 };

  private static final int[] angleOrder = new int[] { 0, 1, 2, 3 };

  private static final int[] cycleIndexes = new int[] { 0, 1, 2, 3 };

  private static final int[] flipTableH = new int[] { 0, 1, 2, 3 };

  private static final int[] deadFrames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };

  /**
   * Nothing shown here reads this table.
   */
  private static final int[] stepPattern = { 1, 1, 2, 2, 1, 1, 0, 0 };

  /**
   * Read by findExitIndex when retroGfx is off; its first entry between 9 and 12 is at index 14.
   */
  private static final byte[] birthAnimationTiles = { 17, 17, 41, 41, 17, 17, 41,
      41, 17, 17, 41, 41, 17, 17, 9, 10, 11, 42 };

  /**
   * Entry n is 1 << n, so markDirty and clearDirty can pick one of the 16 bits in a dirtyTable
   * short.
   */
  private static final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768 };

  /**
   * Transient fields hold view and timing state that is rebuilt at runtime and not saved.
   */
  private transient View view;
  private transient long frameStartTime;
  private transient HintManager hintManager;
  private transient Hint currentHint;
  private transient int hintIndex;
  private transient long hintDeadline;
  private transient int flashState;
  private transient int animationTicks;
  /**
   * Both times come from SystemClock.elapsedRealtime, so they mean nothing after a reboot.
   */
  private long caveAnnouncementEndTime;
  private long caveAnnouncementStartTime;
  private String caveAnnouncementText;
  private boolean caveCompleted;
  private int caveNum;
  private int caveWidth;
  private double collectedInventoryItemStepX;
  private double collectedInventoryItemStepY;
  private int countdown;
  private int frameCount;
  private int logicFrameCount;
  private boolean outboxActivated;
  private final Random random = new Random();
  /**
   * One byte per cell; 1600 cells are 40 rows of 40 columns.
   */
  private byte[] caveObjects = new byte[1600];
  private short[] caveFlags = new short[1600];
  private byte[] caveTriggers = new byte[1600];
  /**
   * Indexed by the trigger byte; only positive values are used, so 128 entries would be enough.
   */
  private boolean[] triggerActivated = new boolean[256];
  /**
   * 101 shorts give 1616 bits, one per cell with room to spare; cell n is bit n & 15 of entry n >>
   * 4.
   */
  private short[] dirtyTable = new short[101];
  /**
   * Counts per item type; collectItem uses indexes 1, 3 and 4.
   */
  private final int[] inventory = new int[6];
  private final boolean[] inventoryChanged = new boolean[6];
  /**
   * Up to 16 pickups flying to the panel at once; type -1 marks a free slot.
   */
  private final int[] collectedInventoryItemType = new int[16];
  private final double[] collectedInventoryItemX = new double[16];
  private final double[] collectedInventoryItemY = new double[16];
  private transient Resources resources;
  private transient Renderer renderer;
  private transient SoundPlayer soundPlayer;
  private transient CavePack cavePack;
  private boolean retroGfx;

  /**
   * Tile 34 can be entered only once outboxActivated is set; every other tile on the list can
   * always be entered.
   */
  private boolean isWalkable(int level) {
    int tile = caveObjects[level];
    return (tile == 0) || (8 == tile) || (18 == tile)
        || (31 == tile) || (32 == tile) || (33 == tile)
        || (34 == tile && this.outboxActivated);
  }

  /**
   * Pushes the tile at from into the empty cell at to and returns true only if it moved.
   */
  private boolean tryPush(int from, int to) {
    // With retroGfx the push works only one time in four (nextInt(4) == 0); otherwise it is tried
    // every time.
    if (!this.retroGfx || this.random.nextInt(4) == 0) {
      if (this.caveObjects[to] != 0) {
        return false;
      }
      int tile = this.caveObjects[from];
      if (1 != tile && 30 != tile) {

        return false;
      }
      // moveObject sets bit 256 on every tile it moves, so a tile still carrying that bit is
      // refused, as is one with bit 0x20.
      int flags = this.caveFlags[from];
      if ((flags & 32) != 0 || (flags & 256) != 0)
        return false;
      this.moveObject(from, to);
      // The sound id depends on the graphics mode.
      this.playSoundIfAlive(this.retroGfx ? 20 : 23, false);
      return true;
    }
    return false;
  }

  /**
   * Type -1 frees every slot, so collectItem can reuse them.
   */
  private void clearCollectedItems() {
    for (int i = 0; i < 16; i++) {
      this.collectedInventoryItemType[i] = -1;
      this.collectedInventoryItemX[i] = 0.0;
      this.collectedInventoryItemY[i] = 0.0;
    }
  }

  /**
   * Moves a tile and its flags, writes the move direction into the low four bits and leaves an
   * empty cell behind.
   */
  private void moveObject(int from, int to) {
    int tile = this.caveObjects[from];
    short flags = this.caveFlags[from];
    // Rotation sits in bits 10 to 13 (mask 0x3C00).
    int rotation = (flags >> 10 & 0x0F);
    // Sets bits 4 and 8 (16 + 256) and clears the direction nibble and the rotation bits, so they
    // can be filled in below.
    int cleared = (flags | 272) & ~0x0F & ~0x3C00;
    int newFlags;
    // Tile 1 keeps its own rotation and leaves rotation 0 behind; any other tile takes the
    // destination's rotation and leaves its old rotation in the source.
    if (1 == tile) {
      newFlags = (cleared | flags & 0x3C00);
      rotation = 0;
    } else {
      newFlags = (cleared | this.caveFlags[to] & 0x3C00);
    }

    // Direction codes: 4 for one cell left, 2 for one cell right, 1 for any other lower index (up)
    // and 3 for any higher one (down).
    if (to == from - 1) {
      newFlags |= 4;
    } else if (to == from + 1) {
      newFlags |= 2;
    } else if (to < from) {
      newFlags |= 1;
    } else if (to > from) {
      newFlags |= 3;
    }

    // A tile 42 moving onto a pickup collects it here rather than through collectObject, so tile
    // 34 is never reached this way.
    if (42 == tile) {
      BDTC.setKeepScreenOn(true);

      this.frameStartTime = SystemClock.elapsedRealtime();

      switch (this.caveObjects[to]) {
        case 18:
          this.onDiamondCollected();
          break;
        case 31:
          this.collectItem(1);
          break;
        case 32:
          this.collectItem(3);
          break;
        case 33:
          this.collectItem(4);
          break;
      }

      // Runs on every tile 42 move, even when nothing was picked up.
      this.activateTrigger(to);
    } else if (1 == tile) {
      // Tile 1 turns as it rolls: a left move lowers the rotation by one and a right move raises
      // it, wrapped to 0..3; for example rotation 0 moving left becomes (0 - 1) & 3 = 3.
      if (4 == (newFlags & 0x0F)) {
        newFlags = withRotation(newFlags, ((newFlags >> 10) & 0x0F) - 1 & 3);
      } else if (2 == (newFlags & 0x0F)) {
        newFlags = withRotation(newFlags, ((newFlags >> 10) & 0x0F) + 1 & 3);
      }
    }

    // The destination is written before the source is cleared, so from and to must differ or the
    // tile is lost.
    caveObjects[to] = (byte) tile;
    this.caveFlags[to] = (short) newFlags;
    this.markNeighborsDirty(to);
    this.caveObjects[from] = 0;
    // The vacated cell gets flags 16 plus the rotation kept above, for example withRotation(16, 2)
    // = 2064.
    this.caveFlags[from] = (short) withRotation(16, rotation);
    this.markNeighborsDirty(from);
  }

  /**
   * Removes a collectable tile at level and applies its effect; it returns false when the tile
   * can't be collected or has flag bit 0x20 set.
   */
  private boolean collectObject(int level) {
    boolean success = false;

    int tile = this.caveObjects[level];
    if ((18 == tile || 8 == tile || 31 == tile
            || 32 == tile || 33 == tile || (34 == tile && this.outboxActivated))
            && (this.caveFlags[level] & 0x20) == 0) {
      // Tile 34 stays in place, since reaching it ends the cave rather than consuming it.
      if (34 != tile) {
        this.caveObjects[level] = 0;
      }

      this.markNeighborsDirty(level);

      if (8 == tile) {
        this.soundPlayer.playSound(22);
      } else if (18 == tile) {
        this.onDiamondCollected();
      } else if (31 == tile) {
        this.collectItem(1);
      } else if (32 == tile) {
        this.collectItem(3);
      } else if (33 == tile) {
        this.collectItem(4);
      } else if (34 == tile && this.outboxActivated) {
        // Ends the cave: it starts the deadFrames animation, stops the music and sets the
        // countdown.
        this.caveCompleted = true;
        this.setRockfordAnimation(deadFrames);
        this.soundPlayer.stopMusic();
        this.playSoundIfAlive(13, false);
        this.countdown = 32;
      }

      success = true;
    }

    return success;
  }

  /**
   * Removes the save from app storage and from both SaveFiles locations; the stats are saved in
   * every case.
   */
  public static void deleteSavedGame(Logic logic, Context ctx) {

    ObjectOutputStream stream = null;
    try {
      // Only the internal copy is removed through the Context; the two SaveFiles copies are
      // handled below.
      ctx.deleteFile("bdme2save");
      File file = SaveFiles.getFile("bdme2save", true);
      if (file.exists()) {
        if (file.delete()) {
          Log.d("BDTC", "deleted save game");
        } else {
          Log.d("BDTC", "can't delete save game");
          // the file could not be removed, so overwrite it with a marker value
          stream = new ObjectOutputStream(new FileOutputStream(file));
          stream.writeInt(-889275714);
          stream.flush();
        }
      }

      // The second SaveFiles location gets the same delete-or-overwrite handling.
      file = SaveFiles.getFile("bdme2save", false);
      if (file.exists()) {
        if (file.delete()) {
          Log.d("BDTC", "deleted save game");
        } else {
          Log.d("BDTC", "can't delete save game");
          stream = new ObjectOutputStream(new FileOutputStream(file));
          stream.writeInt(-889275714);
          stream.flush();
        }
      }
    } catch (Exception e) {
      Log.e("BDTC", "error deleting saved game", e);
    } finally {
      if (null != stream) {
        try {
          stream.close();
        } catch (IOException e) {
          Log.e("BDTC", "error closing saved game", e);
        }
      }

      // Runs even if deletion threw, so the stats are written every time.
      StatsManager.save(BDTC.statsManager, ctx);
    }
  }

  // bits 10-13 of the tile flags hold the rotation
  private static int withRotation(int value, int mode) {
    // -15361 is ~0x3C00, so the old rotation is cleared before the new one goes in; only the low
    // two bits of mode survive as a rotation value, since 0x0F keeps four bits. Example:
    // withRotation(16, 3) = 16 | 3 << 10 = 3088.
    return value & -15361 | (mode & 0x0F) << 10;
  }

  /**
   * Sets animationTicks to the index of the first tile between 9 and 12 in the chosen table. With
   * birthAnimationTiles that is 14; if no such entry exists the loop runs past the end and throws.
   */
  private void findExitIndex() {
    byte[] tiles = this.retroGfx ? fallingTileTypes : birthAnimationTiles;
    int i = 0;

    while (true) {
      byte tile = tiles[i];

      if (tile >= 9 && tile <= 12) {
        this.animationTicks = i;
        return;
      }

      ++i;
    }
  }

  /**
   * Counts the item and starts its flight from the screen centre to the centre of the panel.
   */
  private void collectItem(int item) {
    this.inventory[item] += 1;
    this.inventoryChanged[item] = true;
    this.soundPlayer.playSound(12);

    HudLayout metrics = this.renderer.getMetrics();
    int sx = metrics.getWidth() / 2;
    int sy = metrics.getHeight() / 2;
    Rect drawArea = this.renderer.getMetrics().getPanelRect();
    int tx = drawArea.left + (drawArea.right - drawArea.left) / 2;
    int ty = drawArea.top + (drawArea.bottom - drawArea.top) / 2;

    // The first free slot takes the item; with all 16 busy the count still goes up but no flight
    // is shown.
    for (int i = 0; i < 16; i++) {
      if (this.collectedInventoryItemType[i] < 0) {
        this.collectedInventoryItemType[i] = item;
        this.collectedInventoryItemX[i] = sx;
        this.collectedInventoryItemY[i] = sy;
        // Each frame adds one twelfth of the distance, so the item arrives in 12 steps. For an
        // 800x480 screen and a panel from (0,0) to (200,100), the steps are (100-400)/12 = -25 and
        // (50-240)/12 ≈ -15.83. The step is shared by all slots, so each new item resets it.
        this.collectedInventoryItemStepX = (tx - sx) / 12.0;
        this.collectedInventoryItemStepY = (ty - sy) / 12.0;
        break;
      }
    }
  }

  /**
   * caveNum counts from 1, so label caveNum - 1 is used.
   */
  private void showCaveAnnouncement() {
    this.caveAnnouncementText =
      this.cavePack.getLabels(this.resources)[this.caveNum - 1];
    // The title appears 3 s from now and stays for 5 s.
    this.caveAnnouncementStartTime = SystemClock.elapsedRealtime() + 3000L;
    this.caveAnnouncementEndTime = this.caveAnnouncementStartTime + 5000L;
  }

  private void activateTrigger(int level) {
    byte trigger = this.caveTriggers[level];
    // Each positive trigger fires once per cave; later visits do nothing.
    if (trigger > 0) {
      if (!this.triggerActivated[trigger]) {
        this.triggerActivated[trigger] = true;
        // The trigger is recorded as activated even when its hint is turned off, so it never asks
        // again.
        if (Options.getInstance()
            .shouldDisplayHint(cavePack, trigger)) {
          Log.d("BDTC", "trigger activated: " + trigger);
          this.flashState = trigger;
        }

      }
    }
  }

  private void setObject(int level, int spriteType) {
    caveObjects[level] = (byte) spriteType;
    markDirty(level);
  }

  /**
   * Moves hintIndex to the next hint that supports the current control type, or ends the hints
   * when none is left.
   */
  private void showNextHint() {
    Log.d("BDTC", "showNextHint called");

    // Key state is reset so a key held while the hint appears does not act on it.
    resetKeys(true);

    // Sets the hint deadline 1 s from now.
    this.hintDeadline = (SystemClock.elapsedRealtime() + 1000L);
    this.currentHint = null;
    // Starts after the current index; hints for other control types are skipped and currentHint
    // goes back to null.
    while (++this.hintIndex < this.hintManager.getHintCount()) {
      this.currentHint = this.hintManager.getHint(this.hintIndex);

      if (this.currentHint.supportsControl(Options.getInstance()
              .getControlType())) {
        break;
      }

      this.currentHint = null;
    }

    if (this.currentHint == null) {
      this.dismissHint();
    } else {
      // show touches views, so it is posted to the UI handler instead of running on the calling
      // thread.
      BDTC.handler.post(new Runnable() {
        @Override
        public final void run() {
          Log.d("BDTC", "displaying next hint");
          Logic.this.currentHint.show(Logic.this.resources);
        }
      });
    }
  }

  /**
   * Same word and bit layout as markDirty.
   */
  private void clearDirty(int level) {
    this.dirtyTable[level >> 4] = (short) (this.dirtyTable[level >> 4] & ~bitMasks[level & 0x0F]);
  }

  public static double getZoomFactor() {
    return Options.getInstance().getZoomFactor();
  }

  /**
   * Hides the hint page and clears all hint state, so a later hint sequence starts again from
   * index 0.
   */
  private void dismissHint() {
    Log.d("BDTC", "dismissing hint");
    BDTC.handler.post(new Runnable() {
      @Override
      public final void run() {
        Logic.this.view.findViewById(com.lorvibex.bdtc.R.id.hintPage).
          setVisibility(View.GONE);
      }
    });
    // Checked before currentHint is cleared below; frameCount is reset only when a hint was
    // actually shown.
    if (hasHint()) {
      this.resetKeys(true);
      this.frameCount = this.logicFrameCount;
    }

    this.hintManager = null;
    this.currentHint = null;
    this.hintIndex = 0;
  }

  /**
   * Example: cell 37 sets bit 5 (mask 32) of dirtyTable[2].
   */
  private void markDirty(int level) {
    int index = level >> 4;
    int bitMask = level & 0x0F;
    this.dirtyTable[index] = (short) (this.dirtyTable[index] | bitMasks[bitMask]);
  }

  // marks the tile and its eight neighbours dirty; rows are 40 tiles wide
  private void markNeighborsDirty(int level) {
    // Cells on the first or last row reach indexes outside 0..1599; those near the edges of a row
    // spill into the row beside them.
    markDirty(level - 1);
    markDirty(level);
    markDirty(level + 1);
    markDirty(level - 41);
    markDirty(level - 40);
    markDirty(level - 39);
    markDirty(level + 39);
    markDirty(level + 40);
    markDirty(level + 41);
  }

  private boolean hasHint() {
    return this.currentHint != null;
  }

  /**
   * Returns the leftmost column of the run of tiles 17 or 34 at the right end of the row. If
   * columns 37 to 39 of a 40-wide cave hold 17, the result is 37; if the last column holds
   * neither, it is caveWidth - 1.
   */
  private int findRowEnd(int row) {
    int end = this.caveWidth - 1;
    // The row stride is fixed at 40 whatever caveWidth is, and column 0 is never checked.
    for (int col = this.caveWidth - 1; col > 0; --col) {
      int tile = this.caveObjects[row * 40 + col];
      if (17 != tile && 34 != tile)
        break;
      end = col;
    }

    return end;
  }
}

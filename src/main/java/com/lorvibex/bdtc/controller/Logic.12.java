/*
 * Holds the state of one cave and its player. It rebuilds that cave from the cave pack's bytes,
 * and it takes keys, mode, difficulty and sub-state from outside through setters. restartCave
 * saves the game, clears the per-tile grids, and parses the header, the tiles, the per-difficulty
 * times and diamond counts, the seeds and the fill settings. It then generates the rows, places
 * the delayed relative tiles, and resets counters, inventory, camera, triggers and display state.
 * All grids use a fixed row stride of 40. The transient collaborators (context, renderer, sound
 * player, cave pack, animator) are not serialized and must be set again before restartCave or
 * setPaused runs.
 */
package com.lorvibex.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.android.vending.licensing.util.Base64DecoderException;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.display.Display;
import com.lorvibex.bdtc.model.DelayedRelativeTile;
import com.lorvibex.bdtc.model.GameMode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Logic implements Serializable {
   private static final int[] altPhaseIndex = {0, 1, 2, 3};
   private static final int[] climbFrames = {0, 1, 2, 3};
   private static final int[] fallFrames = {0, 1, 2, 3};
   private static final int[] angleOrder = {0, 1, 2, 3};
   private static final int[] bombFrames = {0, 1, 2, 3};
   private static final int[] digDownFrames = {0, 1, 2, 3};
   private static final int[] stepPattern = {1, 1, 2, 2, 1, 1, 0, 0};
   private static final int[] alternatingTable = {0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1};
   private static final byte[] birthAnimationTiles = {17, 17, 41, 41, 17, 17, 41, 41, 17, 17, 41, 41, 17, 17, 9, 10, 11, 42};
   private static final int[] delayPattern = {0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};
   /**
    * Transient fields are dropped on serialization; bonusCaveOffset is recomputed by every
    * restartCave.
    */
   private transient View view;
   private transient Vibrator vibrator;
   private transient int hintIndex;
   private transient int bonusCaveOffset;
   private int amoebaSlowGrowthTime;
   private boolean bonusCave;
   private int cameraX;
   private int cameraY;
   private String caveAnnouncementText;
   private boolean caveCompleted;
   private int caveHeight;
   private int caveNum;
   private int caveStartScore;
   private int caveTime;
   private int caveWidth;
   private int countdown;
   private int diamondExtraValue;
   private int diamondValue;
   private int diamondsRequired;
   private int difficulty;
   private long exploreModeLastScrollTimestamp;
   private int frameCount;
   private GameMode gameMode;
   private boolean gameOver;
   private int gameTime;
   private int haveDiamonds;
   private int heartBlinkingCount;
   private int initialFill;
   private boolean inventoryClosing;
   private int inventoryIndex;
   private boolean inventoryOpening;
   private double inventoryRotationTime;
   private boolean isSecretCave;
   private boolean keyBomb;
   private boolean keyCenter;
   private boolean keyDown;
   private boolean keyHammer;
   private boolean keyKick;
   private boolean keyLeft;
   private boolean keyPausePlay;
   private boolean keyRight;
   private boolean keyUp;
   private boolean keyZoomMinus;
   private boolean keyZoomPlus;
   private int lastCaveTime;
   private int logicCount;
   private int logicFrameCount;
   private boolean magicWallActive;
   private int magicWallTime;
   private int maxAmoebas;
   private int maxOffset;
   private int nextBonusLifeAt;
   private long nextSpaceAbstractShitAllowedTime;
   private int numLives;
   private SubState oldSubState;
   private boolean outboxActivated;
   private int outboxX;
   private int outboxY;
   private boolean playerPressedPushGrab;
   private int randomSeed;
   private int randomSeed1;
   private int randomSeed2;
   private int randomSeed3;
   private int randomSeed4;
   private int randomSeed5;
   private int random_seed_1;
   private int random_seed_2;
   private boolean rockfordAlive;
   private long rotationEndTime;
   private float rotationStartAngle;
   private long rotationStartTime;
   private float rotationTargetAngle;
   private int scaledScreenHeight;
   private int scaledScreenWidth;
   private int scaledTileHeight;
   private int scaledTileWidth;
   private int score;
   private boolean shouldClearKeyCenter;
   private boolean shouldClearKeyDown;
   private boolean shouldClearKeyLeft;
   private boolean shouldClearKeyRight;
   private boolean shouldClearKeyUp;
   private int slimePermeability;
   private SubState subState;
   private int variationSeed;
   private byte variation_random_seed_1;
   private byte variation_random_seed_2;
   /**
    * Four entries each, read from the cave data; from file version 5 each fill value keeps the low
    * 24 bits of an int, and before that it is one unsigned byte.
    */
   private final int[] objFill = new int[4];
   private final int[] objProbability = new int[4];
   /**
    * Each per-tile grid has 1600 cells, 40 rows with a stride of 40, so the tile at row r and
    * column c sits at r * 40 + c whatever caveWidth is.
    */
   private byte[] caveObjects = new byte[1600];
   private short[] caveFlags = new short[1600];
   private byte[] caveTriggers = new byte[1600];
   /**
    * One flag per possible trigger byte value 0 to 255; restartCave sets them all to false.
    */
   private boolean[] triggerActivated = new boolean[256];
   /**
    * 101 entries, all set to -1 on every restart.
    */
   private short[] dirtyTable = new short[101];
   /**
    * Raw list of DelayedRelativeTile items; the loops cast it back to List<DelayedRelativeTile> to
    * read it.
    */
   private final List delayedRelativeTiles = new ArrayList<>();
   /**
    * Six inventory slots, each paired with a changed flag in inventoryChanged at the same index.
    */
   private final int[] inventory = new int[6];
   private final boolean[] inventoryChanged = new boolean[6];
   /**
    * Both coordinates start at -1, and restartCave sets them back to -1 along with the frame
    * index.
    */
   private int spaceAbstractShitX = -1;
   private int spaceAbstractShitY = -1;
   private int spaceAbstractShitFrameIndex = 0;
   private transient Context context;
   private transient ScreenController animator;
   private transient Resources resources;
   private transient BitmapCache renderer;
   private transient Display soundPlayer;
   private transient ItemSource cavePack;
   private boolean retroGfx;
   /**
    * Per-cave values taken from cavePack.getDefaultRatings() and indexed by caveNum - 1; a value
    * of 2 marks a bonus cave.
    */
   private transient int[] caveColorPalette;

   /**
    * Reloads the current cave for the chosen difficulty and game mode. caveNum, difficulty,
    * gameMode and all transient collaborators must already be set. Reading past the end of the
    * cave data throws IOException.
    */
   public final void restartCave() throws Base64DecoderException, IOException {
      // The save runs before anything is reset, so it stores the state as it was when the restart
      // was requested; a failed save is only logged and the restart goes on.
      if(saveGame(this, this.context)) {
         Log.d("BDTC", "saved game");
      } else {
         Log.e("BDTC", "error saving game");
      }

      // Version 7 data appends to this list, so it must be emptied first or the previous cave's
      // entries would be applied again.
      this.delayedRelativeTiles.clear();

      // All 1600 cells are zeroed, not only caveWidth * caveHeight, so cells outside a smaller
      // cave read as 0.
      for(int index = 0; index < 1600; ++index) {
         this.caveObjects[index] = 0;
         this.caveFlags[index] = 0;
         this.caveTriggers[index] = 0;
      }

      // caveNum is 1-based, so cave 1 is read as item 0.
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.cavePack.getCaveBytes(this.resources, this.caveNum - 1)));
      byte fileVersion = stream.readByte();
      // readByte is signed, so a stored size above 127 would come out negative.
      this.caveWidth = stream.readByte();
      this.caveHeight = stream.readByte();

      for(int row = 0; row < this.caveHeight; ++row) {
         for(int col = 0; col < this.caveWidth; ++col) {
            int tileFlags = 0;
            int tileTrigger = 0;
            int tileObject;
            // From version 5 on each tile packs trigger, flags and object into one int
            if(fileVersion >= 5) {
               // For example, 0x0A003405 gives trigger 0x0A, flags 0x0034 (bits 8 to 23) and
               // object 0x05.
               int tileProperty = stream.readInt();
               tileTrigger = tileProperty >> 24 & 255;
               tileFlags = tileProperty >> 8 & 65535;
               tileObject = tileProperty & 255;
            } else {
               // Older files store only the object byte, and flags and trigger stay 0.
               tileObject = stream.readUnsignedByte();
            }

            // The stride is 40 and not caveWidth, matching the grid layout used everywhere else.
            int tileIndex = row * 40 + col;
            this.caveObjects[tileIndex] = (byte)tileObject;
            this.caveFlags[tileIndex] = (short)tileFlags;
            this.caveTriggers[tileIndex] = (byte)tileTrigger;
         }
      }

      // Times for difficulties 0 to 2 are always present; versions 5 and later add 3 and 4, which
      // are otherwise 0.
      short caveTime0 = stream.readShort();
      short caveTime1 = stream.readShort();
      short caveTime2 = stream.readShort();
      short caveTime3;
      short caveTime4;
      if(fileVersion >= 5) {
         caveTime3 = stream.readShort();
         caveTime4 = stream.readShort();
      } else {
         caveTime3 = 0;
         caveTime4 = 0;
      }

      short diamondsRequired0 = stream.readShort();
      short diamondsRequired1 = stream.readShort();
      short diamondsRequired2 = stream.readShort();
      short diamondsRequired3;
      short diamondsRequired4;
      if(fileVersion >= 5) {
         diamondsRequired3 = stream.readShort();
         diamondsRequired4 = stream.readShort();
      } else {
         diamondsRequired3 = 0;
         diamondsRequired4 = 0;
      }

      // The read order must follow the byte layout exactly, since one wrong read shifts every
      // value after it.
      this.diamondValue = stream.readShort();
      this.diamondExtraValue = stream.readShort();
      this.magicWallTime = stream.readShort();
      this.amoebaSlowGrowthTime = stream.readShort();
      int startRow;
      // Generation starts at this row from version 6 on, and at row 0 for older files.
      if(fileVersion >= 6) {
         startRow = stream.readUnsignedByte();
      } else {
         startRow = 0;
      }

      if(fileVersion >= 5) {
         // The mask keeps the low 24 bits; the older single byte is masked to read as unsigned 0
         // to 255.
         this.initialFill = stream.readInt() & 16777215;
      } else {
         this.initialFill = stream.readByte() & 255;
      }

      this.randomSeed1 = stream.readByte() & 255;
      this.randomSeed2 = stream.readByte() & 255;
      this.randomSeed3 = stream.readByte() & 255;
      // Before version 5, randomSeed4 and randomSeed5 keep whatever they held before, and
      // difficulties 3 and 4 would use those values with a time and diamond count of 0.
      if(fileVersion >= 5) {
         this.randomSeed4 = stream.readByte() & 255;
         this.randomSeed5 = stream.readByte() & 255;
      }

      for(int col = 0; col < 4; ++col) {
         if(fileVersion >= 5) {
            this.objFill[col] = stream.readInt() & 16777215;
         } else {
            this.objFill[col] = stream.readByte() & 255;
         }
      }

      for(int col = 0; col < 4; ++col) {
         this.objProbability[col] = stream.readByte() & 255;
      }

      this.variationSeed = stream.readByte() & 255;
      // Version 7 adds slime permeability and a count of relative-tile triples, each three
      // unsigned bytes: existing tile, new tile, offset.
      if(fileVersion >= 7) {
         this.slimePermeability = stream.readByte() & 255;
         int relativeTileCount = stream.readUnsignedByte();

         for(int index = 0; index < relativeTileCount; ++index) {
            int existingTile = stream.readUnsignedByte();
            int newTile = stream.readUnsignedByte();
            int offset = stream.readUnsignedByte();
            Log.d("BDTC", "relativeTile: existing=" + existingTile + "  new=" + newTile + "  offset=" + offset);
            this.delayedRelativeTiles.add(new DelayedRelativeTile(existingTile, newTile, offset));
         }

         // This second pass only logs the list contents.
         for(DelayedRelativeTile relativeTile : (List<DelayedRelativeTile>)this.delayedRelativeTiles) {
            Log.d("BDTC", "delayedRelativeTile: existingTile=" + relativeTile.getExistingTile() + "  offset=" + relativeTile.getOffset() + "  newTile=" + relativeTile.getNewTile());
         }
      }

      stream.close();
      // maxOffset is the cell just before the last row. For caveHeight 22 it is 21 * 40 - 1 = 839,
      // so the row starting at 840 is out of range for relative tiles.
      this.maxOffset = (this.caveHeight - 1) * 40 - 1;
      // A difficulty outside 0 to 4 leaves caveTime, diamondsRequired and randomSeed at their
      // previous values.
      if(this.difficulty == 0) {
         this.caveTime = caveTime0;
         this.diamondsRequired = diamondsRequired0;
         this.randomSeed = this.randomSeed1;
      } else if(1 == this.difficulty) {
         this.caveTime = caveTime1;
         this.diamondsRequired = diamondsRequired1;
         this.randomSeed = this.randomSeed2;
      } else if(2 == this.difficulty) {
         this.caveTime = caveTime2;
         this.diamondsRequired = diamondsRequired2;
         this.randomSeed = this.randomSeed3;
      } else if(3 == this.difficulty) {
         this.caveTime = caveTime3;
         this.diamondsRequired = diamondsRequired3;
         this.randomSeed = this.randomSeed4;
      } else if(4 == this.difficulty) {
         this.caveTime = caveTime4;
         this.diamondsRequired = diamondsRequired4;
         this.randomSeed = this.randomSeed5;
      }

      // The generator seeds are reset from the chosen seed, so the same cave and difficulty always
      // generate the same layout.
      this.random_seed_1 = 0;
      this.random_seed_2 = this.randomSeed;
      this.variation_random_seed_1 = 0;
      this.variation_random_seed_2 = (byte)this.variationSeed;
      // Generation runs over (startRow, caveHeight - 1), then (0, startRow) only when startRow >
      // 0, then (caveHeight - 1, caveHeight). The seed state after the first call is saved and
      // restored afterwards, so the later two calls do not change the seeds left for the rest of
      // the game.
      this.generateRows(fileVersion, startRow, this.caveHeight - 1);
      int savedSeed1 = this.random_seed_1;
      int savedSeed2 = this.random_seed_2;
      if(startRow > 0) {
         this.generateRows(fileVersion, 0, startRow);
      }

      this.generateRows(fileVersion, this.caveHeight - 1, this.caveHeight);
      this.random_seed_1 = savedSeed1;
      this.random_seed_2 = savedSeed2;

      // Place each delayed relative tile at its offset from every matching existing tile
      for(DelayedRelativeTile delayedRelativeTile : (List<DelayedRelativeTile>)this.delayedRelativeTiles) {
         for(int row = 0; row < this.caveHeight; ++row) {
            int tileIndex = row * 40;

            for(int col = 0; col < this.caveWidth; ++col) {
               if(this.caveObjects[tileIndex] == delayedRelativeTile.getExistingTile()) {
                  int offset = delayedRelativeTile.getOffset();
                  // For example, with caveWidth 40 and caveHeight 22, a match at row 5, column 38
                  // with offset 43 gives targetX (38 + 43) % 40 = 1 and row (43 / 40 + 5) % 22 =
                  // 6, so targetIndex is 241.
                  int targetX = (col + offset) % this.caveWidth;
                  int targetIndex = (offset / this.caveWidth + row) % this.caveHeight * 40 + targetX;
                  // Only indexes 42 to maxOffset - 1 are written, so row 0, the first two cells of
                  // row 1 and the whole last row are never changed here.
                  if(targetIndex > 41 && targetIndex < this.maxOffset) {
                     this.caveObjects[targetIndex] = (byte)delayedRelativeTile.getNewTile();
                  }
               }

               // tileIndex is advanced by hand because the grid stride of 40 can differ from
               // caveWidth.
               ++tileIndex;
            }
         }
      }

      this.dumpAndTrimCave();

      for(int index = 0; index < this.dirtyTable.length; ++index) {
         this.dirtyTable[index] = -1;
      }

      this.resetCaveMask();
      // The amoeba limit is 22 percent of the cave area; a 40 by 22 cave gives 40 * 22 * 22 / 100
      // = 193.
      this.maxAmoebas = this.caveWidth * this.caveHeight * 22 / 100;
      this.collectAmoebas();
      this.collectSlimes();
      this.nextBonusLifeAt = 0;
      this.logicCount = 0;
      this.gameTime = 0;
      // In ZEN mode the time limit becomes Integer.MAX_VALUE, so the time read from the file has
      // no effect.
      if(GameMode.ZEN.equals(this.gameMode)) {
         this.caveTime = Integer.MAX_VALUE;
      }

      Log.d("BDTC", "gameMode=" + this.gameMode + "  caveTime=" + this.caveTime);
      this.haveDiamonds = 0;
      this.heartBlinkingCount = 0;
      this.caveCompleted = false;
      this.outboxActivated = false;
      this.magicWallActive = false;

      for(int index = 0; index < 6; ++index) {
         int amount;
         // Slots 0, 2 and 5 start at Integer.MAX_VALUE and the others at 0.
         if(index != 0 && 2 != index && 5 != index) {
            amount = 0;
         } else {
            amount = Integer.MAX_VALUE;
         }

         this.inventory[index] = amount;
         // With retroGfx, slots 0, 1, 3 and 4 are forced to 0, so only slots 2 and 5 stay at
         // Integer.MAX_VALUE.
         if(this.retroGfx && (0 == index || 1 == index || 3 == index || 4 == index)) {
            this.inventory[index] = 0;
         }

         this.inventoryChanged[index] = false;
      }

      this.findRockford();
      this.findOutbox();
      // caveColorPalette is reassigned further down, so this check reads the array left by the
      // previous restartCave call. The camera is centred on the outbox unless retroGfx is on and
      // that value is not 2.
      if(!this.retroGfx || 2 == this.caveColorPalette[this.caveNum - 1]) {
         // Centring on a tile: with 32-pixel tiles, an 800-pixel screen and outboxX 10, cameraX =
         // 320 - 400 + 16 = -64.
         this.cameraX = this.scaledTileWidth * this.outboxX - this.scaledScreenWidth / 2 + this.scaledTileWidth / 2;
         this.cameraY = this.scaledTileHeight * this.outboxY - this.scaledScreenHeight / 2 + this.scaledTileHeight / 2;
      }

      this.updateCameraTarget();

      for(int index = 0; index < this.triggerActivated.length; ++index) {
         this.triggerActivated[index] = false;
      }

      // Cave numbers above the pack's count are secret caves; only regular caves get marked
      // through onItemSelected and saved.
      this.isSecretCave = this.caveNum > this.cavePack.getCount();
      if(!this.isSecretCave && !this.cavePack.isItemAvailable(this.caveNum - 1)) {
         this.cavePack.onItemSelected(this.caveNum - 1);
         this.cavePack.saveData(this.context);
      }

      // The score is taken as it stands when the cave starts, before the bonus life update.
      this.caveStartScore = this.score;
      this.updateBonusLife();
      this.clearFlyingScores();
      this.clearCollectedItems();
      this.gameOver = false;
      this.rockfordAlive = true;
      this.lastCaveTime = -1;
      this.inventoryIndex = -1;
      this.playerPressedPushGrab = false;
      this.rotationTargetAngle = 0.0F;
      this.rotationStartAngle = 0.0F;
      this.rotationEndTime = 0L;
      this.rotationStartTime = 0L;
      this.inventoryOpening = false;
      this.inventoryClosing = false;
      this.inventoryRotationTime = 0.0D;
      this.countdown = 0;
      this.dismissHint();
      this.setRockfordAnimation((int[])null);
      // resetCaveMask is called a second time after the hint, animation and flying scores are
      // reset.
      this.resetCaveMask();
      this.resetKeys(true);
      BDTC.statsManager.resetCaveSpecific();
      this.spaceAbstractShitFrameIndex = 0;
      this.spaceAbstractShitY = -1;
      this.spaceAbstractShitX = -1;
      // The first spaceAbstractShit event is held back until 2000 ms of elapsed real time after
      // the restart.
      this.nextSpaceAbstractShitAllowedTime = SystemClock.elapsedRealtime() + 2000L;
      // A new announcement is shown only when none is already set.
      if(this.caveAnnouncementText == null) {
         this.showCaveAnnouncement();
      }

      this.caveColorPalette = this.cavePack.getDefaultRatings();
      this.bonusCave = 2 == this.caveColorPalette[this.caveNum - 1];
      // Every restart of a bonus cave adds one life, and bonusCaveOffset becomes 64 instead of 0.
      if(this.bonusCave) {
         ++this.numLives;
         this.bonusCaveOffset = 64;
      } else {
         this.bonusCaveOffset = 0;
      }

      this.findExitIndex();
      if(this.retroGfx) {
         // A missing retro palette is only logged, and the renderer keeps its current palette.
         int[] palette = this.cavePack.getRatings(this.caveNum - 1);
         if(palette == null) {
            Log.w("BDTC", "missing retro colors for cave: " + this.caveNum);
         } else {
            this.renderer.setPalette(palette);
         }
      }

      this.soundPlayer.setRetroGfx(this.retroGfx);
   }

   /**
    * Moves the camera by the given pixel amounts and clamps it so the cave's edge can reach at
    * most the middle of the screen. With caveWidth 40, 32-pixel tiles and an 800-pixel screen,
    * cameraX stays between -400 and 1280 - 400 - 1 = 879.
    */
   public final void scrollCave(int moveX, int moveY) {
      this.cameraX += moveX;
      this.cameraY += moveY;
      if(this.cameraX < -this.scaledScreenWidth / 2) {
         this.cameraX = -this.scaledScreenWidth / 2;
      } else if(this.cameraX >= this.caveWidth * this.scaledTileWidth - this.scaledScreenWidth / 2) {
         this.cameraX = this.caveWidth * this.scaledTileWidth - this.scaledScreenWidth / 2 - 1;
      }

      if(this.cameraY < -this.scaledScreenHeight / 2) {
         this.cameraY = -this.scaledScreenHeight / 2;
      } else if(this.cameraY >= this.caveHeight * this.scaledTileHeight - this.scaledScreenHeight / 2) {
         this.cameraY = this.caveHeight * this.scaledTileHeight - this.scaledScreenHeight / 2 - 1;
      }

   }

   public final void setCaveNum(int num) {
      this.caveNum = num;
   }

   public final void setDifficulty(int diff) {
      this.difficulty = diff;
   }

   public final void setGameMode(GameMode gameMode) {
      this.gameMode = gameMode;
   }

   public final void setKeyBomb() {
      this.keyBomb = true;
   }

   /**
    * Clearing shouldClearKeyCenter keeps a pending clear from dropping the new press.
    */
   public final void setKeyCenter() {
      this.keyCenter = true;
      this.shouldClearKeyCenter = false;
   }

   /**
    * The direction keys exclude each other: setting one clears the other three and cancels its own
    * pending clear.
    */
   public final void setKeyDown() {
      this.keyDown = true;
      this.keyRight = false;
      this.keyLeft = false;
      this.keyUp = false;
      this.shouldClearKeyDown = false;
   }

   public final void setKeyHammer() {
      this.keyHammer = true;
   }

   public final void setKeyKick() {
      this.keyKick = true;
   }

   public final void setKeyLeft() {
      this.keyLeft = true;
      this.keyRight = false;
      this.keyDown = false;
      this.keyUp = false;
      this.shouldClearKeyLeft = false;
   }

   public final void setKeyPausePlay() {
      this.keyPausePlay = true;
      // Pause or play also closes the inventory selection by setting its index to -1.
      this.inventoryIndex = -1;
   }

   public final void setKeyRight() {
      this.keyRight = true;
      this.keyLeft = false;
      this.keyDown = false;
      this.keyUp = false;
      this.shouldClearKeyRight = false;
   }

   public final void setKeyUp() {
      this.keyUp = true;
      this.keyRight = false;
      this.keyLeft = false;
      this.keyDown = false;
      this.shouldClearKeyUp = false;
   }

   public final void setKeyZoomMinus() {
      this.keyZoomMinus = true;
   }

   public final void setKeyZoomPlus() {
      this.keyZoomPlus = true;
   }

   /**
    * Keys are always reset first, so a held direction does not carry across a pause or a resume.
    */
   public final void setPaused(boolean paused) {
      this.resetKeys(true);
      if(paused) {
         if(this.soundPlayer != null) {
            this.soundPlayer.stop();
            this.soundPlayer.pause();
         }

         // The current state is remembered only when it is not already the pause menu or the
         // outro, so a second pause call cannot overwrite oldSubState with PAUSED_MENU.
         if(!SubState.PAUSED_MENU.equals(this.subState) && !SubState.OUTRO_STORY.equals(this.subState)) {
            this.oldSubState = this.subState;
            this.animator.setItemSource(this.cavePack);
            this.animator.onBack();
            this.setSubState(SubState.PAUSED_MENU);
         }
      } else if(SubState.PAUSED_MENU.equals(this.subState)) {
         this.setSubState(this.oldSubState);
         this.soundPlayer.resume();
         // doZoom(0.0D) and the null animation reset the zoom and Rockford's animation after the
         // pause.
         this.doZoom(0.0D);
         this.setRockfordAnimation((int[])null);
      }

   }

   public final void setRootView(View view) {
      this.view = view;
   }

   public final void setScreenSize(int screenWidth, int screenHeight) {
      // Sizes and camera are recomputed only once the renderer reports it is loaded; otherwise the
      // call does nothing.
      if(this.renderer.isLoaded()) {
         this.updateScaledSizes();
         this.fixCamera();
         this.controlTypeChanged();
      }

   }

   /**
    * Every state change resets both frame counters to 0 and passes the new state on to the
    * animator.
    */
   public final void setSubState(SubState subState) {
      this.subState = subState;
      this.animator.setSubState(subState);
      this.logicFrameCount = 0;
      this.frameCount = 0;
      // Entering COVER asks the activity to check whether to show its rating prompt.
      if(SubState.COVER.equals(subState)) {
         ((BDTC)this.animator.getActivity()).checkRatingPrompt();
      }

      BDTC.isTrialMode();
   }

   public final void setVibrator(Vibrator vibrator) {
      this.vibrator = vibrator;
   }

   /**
    * A skipped frame still advances both the render and logic frame counters, so timing based on
    * them stays in step.
    */
   public final void skipFrame() {
      ++this.frameCount;
      ++this.logicFrameCount;
   }

   public final void updateExploreModeLastScrollTimestamp() {
      // Uses elapsed real time, which keeps counting while the device sleeps and does not jump
      // when the wall clock is changed.
      this.exploreModeLastScrollTimestamp = SystemClock.elapsedRealtime();
   }
}

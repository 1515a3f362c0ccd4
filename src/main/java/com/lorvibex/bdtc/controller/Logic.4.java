/*
 * Advances a 40-column cave grid by one logic tick, moving falling objects, the two kinds of
 * turning enemies, the expanding walls, the magic wall, the amoeba and the slime, and it handles
 * explosions. Each cell has an object code in caveObjects and a bit field in caveFlags, and a
 * per-cell dirty bit in dirtyTable picks which cells updateCave visits. Moves, explosions and
 * growth mark the touched cells dirty, so inactive parts of the cave cost nothing until something
 * next to them changes. The platform-bound collaborators are transient, so after deserialization
 * they are null until they are set again.
 */
package com.lorvibex.bdtc.controller;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.audio.Display;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.stats.StatsManager;
import java.io.Serializable;
import java.util.Random;

/**
 * Java serialization writes the grid, the flags and the counters; the view, context, renderer,
 * animator and sound player are transient and are not part of that state.
 */
public final class Logic implements Serializable {

    private static final int[] blinkFrames = {0, 1, 2, 3};
    private static final int[] fallFrames = {0, 1, 2, 3};
    private static final int[] digFrames = {0, 1, 2, 3};
    private static final int[] angleOrder = {0, 1, 2, 3};
    private static final int[] cycleIndexes = {0, 1, 2, 3};
    private static final int[] bounceFrames = {0, 1, 2, 3};
    /**
     * Indexed by the direction kept in the low four flag bits: 1 is -40 (one row up), 2 is +1
     * (right), 3 is +40 (down) and 4 is -1 (left), given 40 cells per row. Index 0 gives offset 0.
     */
    private static final int[] directionOffsets = {0, -40, 1, 40, -1};
    /**
     * Bit i of a dirtyTable word belongs to the cell whose index has i in its low four bits
     * (objectIndex & 0xF).
     */
    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};

    /**
     * Supplies the growth chance for the amoeba in updateCave; the slime uses random_seed_1
     * instead.
     */
    private final Random random = new Random();

    private transient View view;

    /**
     * One object code per cell, row-major with 40 cells per row, so the cell at (x, y) is y * 40 +
     * x. For example, (3, 2) is 83.
     */
    private byte[] caveObjects = new byte[40 * 40];
    /**
     * Bits used here: the low four hold the direction, 0x10 means already processed this tick,
     * 0x20 means falling, 0x40 makes the last explosion stage leave object 18, 0x80 chains a
     * further explosion, 0x200 means moving sideways, and the 0x3C00 group survives most rewrites.
     */
    private short[] caveFlags = new short[40 * 40];
    /**
     * Each short holds the dirty bits for 16 consecutive cells, word objectIndex >> 4. The 1600
     * cells need 100 words, and the table has 101.
     */
    private short[] dirtyTable = new short[101];

    private transient Context context;
    private transient ScreenController animator;
    private transient BitmapCache renderer;
    private transient Display soundPlayer;

    /**
     * Counts ticks with updateStuff set. Bit 0 paces the expanding walls, and every eighth value
     * advances gameTime.
     */
    private int logicCount;
    private int caveTime;
    /**
     * Goes up once per eight logic ticks and stops at caveTime.
     */
    private int gameTime;
    private boolean retroGfx;

    /**
     * Filled by collectAmoebas and read as cell indexes; only the first amoebaCount entries are
     * valid.
     */
    private final short[] amoebaList = new short[368];
    private final short[] slimeList = new short[128];
    private int amoebaCount;
    private int amoebaGrowCheckCount;
    private int amoebaSlowGrowthTime;
    private int slimePermeability;
    /**
     * Round-robin cursor into amoebaList, so the growth search and growAmoeba start at a different
     * amoeba each tick.
     */
    private int lastAmoebaIndexThatCanGrow;
    /**
     * Counted down once per eight ticks while the wall is active. When it reaches zero the wall
     * switches off for good, because activation requires a positive value.
     */
    private int magicWallTime;
    private boolean magicWallActive;
    private boolean recountAmoeba;
    private boolean recountSlime;
    /**
     * Advanced by advanceRandomSeed once per slime cell per tick, and masked with
     * slimePermeability.
     */
    private int random_seed_1;
    private boolean caveCompleted;
    private boolean rockfordAlive;
    private int rockfordX;
    private int rockfordY;
    private int[] rockfordAnimation;
    private int[] lastRockfordAnimation;
    private int animationIndex;
    private long nextIdleAnimationTimestamp;
    /**
     * Exclusive upper bound of the cell indexes that updateCave scans and that explode writes
     * through its guards.
     */
    private int maxOffset;
    private boolean moveLeftRight;
    private boolean wasMoveDown;
    private int maxAmoebas;
    /**
     * Reset at the start of every tick and raised for each enemy killed, so the
     * max.enemies.killed.at.once statistic records the best single tick.
     */
    private int logicIterationKillCount;
    private boolean vibra;

    /**
     * Runs one tick. updateStuff false skips the clock and magic-wall timing but still moves every
     * dirty cell. Order matters: flags are cleared first, then the dirty cells are scanned in
     * increasing index order, then the amoeba grows and the slime passes objects. Because of that
     * order, an object moved to a higher index has to carry the 0x10 bit or it would be handled
     * twice in one tick.
     */
    private void updateCave(boolean updateStuff) {
        logicIterationKillCount = 0;

        if (caveCompleted) {
            // Object 45 is in the group that only clears its dirty bit, so the finished player
            // cell stays inert.
            caveObjects[rockfordY * 40 + rockfordX] = 45;
        }

        if (updateStuff) {
            // Update time and magic wall.
            logicCount++;
            // (logicCount & 7) == 0 holds on counts 8, 16, 24 and so on, giving one game-time step
            // per eight ticks.
            if ((logicCount & 7) == 0) {
                gameTime++;
                // Clamped so that gameTime never exceeds caveTime, even when ticks continue after
                // time has run out.
                if (gameTime > caveTime) {
                    gameTime = caveTime;
                }
                if (magicWallActive) {
                    magicWallTime--;
                    if (magicWallTime <= 0) {
                        magicWallActive = false;
                        playSoundEffect(16);
                    }
                }
            }
        }

        // Reset the per-iteration processing flags.
        for (int i = 41, n = maxOffset; i < n; i++) {
            // Clearing 0x10 lets every cell be processed again this tick; 0x100 is cleared along
            // with it. The loop starts at 41, so cells 0 to 40 keep those bits.
            caveFlags[i] &= ~0x110;
        }
        // Cleared here and set again by explode, so afterwards it tells whether any explosion
        // happened during this tick.
        vibra = false;

        // Loop through the dirty bit table
        short dirtyValue = 0;
        // Starts at 32, which is a multiple of 16, so the first pass loads dirty word 2 before any
        // bit test; an unaligned start would test bits against a zero dirtyValue.
        for (int objectIndex = 32; objectIndex < maxOffset; objectIndex++) {
            // When moving to a new word, check if it is dirty before moving one-by-one
            if ((objectIndex & 0xF) == 0) {
                dirtyValue = dirtyTable[objectIndex >> 4];
                if (dirtyValue == 0) {
                    // A clean word skips its 16 cells: objectIndex moves to the word's last cell,
                    // and the loop's ++ lands on the first cell of the next word. For example, 48
                    // becomes 63 and then 64.
                    objectIndex += 15;
                    continue;
                }
            }

            // If this position is not flagged as dirty to process, continue with next position
            if ((bitMasks[objectIndex & 0xF] & dirtyValue) == 0) {
                continue;
            }

            final short objFlags = caveFlags[objectIndex];
            // Already processed in this iteration.
            if ((objFlags & 0x10) != 0) {
                continue;
            }

            // Working copy with the processed bit set. Writes of caveFlags below either start from
            // it or OR in 0x10 again.
            int flags = objFlags | 0x10;
            final int dir = flags & 0xF;
            byte obj = caveObjects[objectIndex];

            switch (obj) {
                case 0:
                case 2:
                case 8:
                case 17:
                case 22:
                case 26:
                case 34:
                case 42:
                case 44:
                case 45:
                    // These codes never act on their own, so their dirty bit is dropped until a
                    // neighbour marks them again.
                    clearDirty(objectIndex);
                    break;

                case 1:
                case 18:
                    {
                        // A set 0x200 bit overrides falling: direction 4 pushes the object one
                        // cell left, and any other direction pushes it right.
                        if ((flags & 0x200) != 0) {
                            // Moving sidewards.
                            int moveTo;
                            if (4 == dir) {
                                moveTo = objectIndex - 1;
                            } else {
                                moveTo = objectIndex + 1;
                            }

                            final byte objToThere = caveObjects[moveTo];

                            if (objToThere != 0) {
                                // Blocked: the sideways bit and the direction are dropped so that
                                // next tick the object falls normally. Hitting 4, 13 or 30 blows
                                // that cell up and counts a kick kill for 4 and 13.
                                caveFlags[objectIndex] = (short) (flags & ~0x200 & ~0xF | 0x10);

                                switch (objToThere) {
                                    case 4:
                                        explode(moveTo, 80);
                                        BDTC.statsManager.inc("total.enemies.killed.with.kick");
                                        logicIterationKillCount++;
                                        continue;

                                    case 13:
                                    case 30:
                                        explode(moveTo, 16);
                                        if (13 == objToThere) {
                                            BDTC.statsManager.inc("total.enemies.killed.with.kick");
                                            logicIterationKillCount++;
                                        }
                                        continue;

                                    default:
                                        continue;
                                }
                            }

                            moveObject(objectIndex, moveTo);
                            break;
                        }

                        // Free fall.
                        final int posBelow = objectIndex + 40;
                        final byte objBelow = caveObjects[posBelow];
                        final short flagBelow = caveFlags[posBelow];

                        // A resting object only starts to move if the cell below is empty or is a
                        // resting round object (1, 18, 2 or 30) that it can roll off.
                        if ((flags & 0x20) == 0) {
                            if (objBelow != 0) {
                                // Is there something round beneath that is not falling?
                                if ((flagBelow & 0x20) == 0 &&
                                        (objBelow == 1 || objBelow == 18 || objBelow == 2 || objBelow == 30)) {
                                    // Can we roll sidewards?
                                    if (caveObjects[objectIndex - 1] == 0 && caveObjects[posBelow - 1] == 0) {
                                        // Rolling needs both the side cell and the cell diagonally
                                        // below it to be empty; the object tries left first and
                                        // only then right. It becomes falling so it keeps going
                                        // next tick.
                                        caveFlags[objectIndex] |= 0x20;
                                        moveObject(objectIndex, objectIndex - 1);
                                        break;
                                    }
                                    if (caveObjects[objectIndex + 1] == 0 && caveObjects[posBelow + 1] == 0) {
                                        caveFlags[objectIndex] |= 0x20;
                                        moveObject(objectIndex, objectIndex + 1);
                                        break;
                                    }

                                    // Cannot roll: it keeps its flags except the direction, and it
                                    // sleeps until a neighbour marks it dirty again.
                                    caveFlags[objectIndex] = (short) (flags & ~0xF);
                                    clearDirty(objectIndex);
                                    break;
                                }

                                // Any other object below stops it, keeping only the 0x3C00 group
                                // and the processed bit.
                                caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x10);
                                clearDirty(objectIndex);
                                break;
                            }

                            // The cell below is empty: the object starts falling and the falling
                            // branch below moves it down in this same tick.
                            flags |= 0x20;
                            caveFlags[objectIndex] = (short) flags;
                        }

                        if ((flags & 0x20) != 0) {
                            if (objBelow == 0) {
                                // Move down if we can.
                                moveObject(objectIndex, posBelow);
                                break;
                            }

                            // A falling object that lands on a resting 1, 18 or 2 tries to roll
                            // off it, left first, and stops falling either way. Unlike the resting
                            // case, 30 is not in this list, so landing on a bomb is handled by the
                            // explosion switch further down.
                            if ((flagBelow & 0x20) == 0 && (objBelow == 1 || objBelow == 18 || objBelow == 2)) {
                                // Rolling off round objects.
                                if (caveObjects[objectIndex - 1] == 0 && caveObjects[posBelow - 1] == 0) {
                                    caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x10);
                                    moveObject(objectIndex, objectIndex - 1);
                                }
                                else if (caveObjects[objectIndex + 1] == 0 && caveObjects[posBelow + 1] == 0) {
                                    caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x10);
                                    moveObject(objectIndex, objectIndex + 1);
                                }
                                else {
                                    caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x10);
                                    clearDirty(objectIndex);
                                }

                                // Object 1 uses sound 20 and object 18 uses sound 19, whether it
                                // rolled or stopped.
                                playSoundIfAlive(1 == obj ? 20 : 19, false);
                                break;
                            }

                            // The object passes through the wall and lands two rows down, which
                            // skips the wall cell itself.
                            if (objBelow == 26) {
                                // Magic wall.
                                final int pos0 = posBelow + 40; // Two positions down.
                                final byte obj0 = caveObjects[pos0];

                                if (!magicWallActive) {
                                    // A wall that is inactive with no time left swallows the
                                    // object, which is replaced by an empty cell with only the
                                    // processed bit set.
                                    if (magicWallTime <= 0) {
                                        caveObjects[objectIndex] = 0;
                                        caveFlags[objectIndex] = 16;
                                        markNeighborsDirty(objectIndex);
                                        playSoundIfAlive(19, false);
                                        break;
                                    }
                                    // The first object to land on a wall that still has time left
                                    // starts the countdown. The retro graphics mode plays the
                                    // sound through playEffect, the other mode through
                                    // playSoundIfAlive.
                                    magicWallActive = true;
                                    if (retroGfx) {
                                        playEffect(16, false);
                                    }
                                    else {
                                        playSoundIfAlive(16, false);
                                    }
                                }

                                // Objects 1 and 18 swap codes on the way through, and turning a 1
                                // into an 18 is counted as a diamond conversion. If the cell two
                                // rows down is occupied, the object is swallowed by the next lines
                                // instead.
                                if (magicWallActive && obj0 == 0) {
                                    if (1 == obj) {
                                        BDTC.statsManager.inc("total.diamonds.converted");
                                        obj = 18;
                                    }
                                    else if (18 == obj) {
                                        obj = 1;
                                    }
                                    setObject(objectIndex, obj);
                                    moveObject(objectIndex, pos0);
                                    break;
                                }

                                // Swallowed by the wall.
                                caveObjects[objectIndex] = 0;
                                caveFlags[objectIndex] = 16;
                                markNeighborsDirty(objectIndex);
                                playSoundIfAlive(19, false);
                                break;
                            }

                            // Make it stop falling when reached ground!
                            caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x10);
                            clearDirty(objectIndex);

                            // After landing: a 4 below explodes with flag 80. A 13 or 30 below
                            // breaks out to the 16-flag explosion. Any other object only plays the
                            // landing sound.
                            switch (objBelow) {
                                case 4:
                                    explode(posBelow, 80);
                                    continue;

                                case 13:
                                case 30:
                                    break;

                                case 42:
                                    // A 42 below is spared only when wasMoveDown and moveLeftRight
                                    // are both set. Then the object stays falling and dirty and
                                    // tries again next tick; otherwise it breaks out and explodes
                                    // the cell below.
                                    if (wasMoveDown && moveLeftRight) {
                                        caveFlags[objectIndex] = (short) (flags & 0x3C00 | 0x30);
                                        markDirty(objectIndex);
                                        continue;
                                    }
                                    break;

                                default:
                                    playSoundIfAlive(1 == obj ? 20 : 19, false);
                                    continue;
                            }

                            // Flag 16 is 0x10 without 0x40, so the explosion stages of this blast
                            // end as empty cells.
                            explode(posBelow, 16);
                        }
                    }
                    break;

                case 4:
                case 13:
                    {
                        // The neighbours in direction order 1 to 4: up, left, right, down.
                        final int[] objectPositions = {
                                caveObjects[objectIndex - 40], caveObjects[objectIndex - 1],
                                caveObjects[objectIndex + 1], caveObjects[objectIndex + 40]
                        };

                        // Any adjacent 22 or 42 blows the enemy up. A 13 uses flag 16, which ends
                        // in empty cells, and a 4 uses flag 80, which includes 0x40 and ends in
                        // object 18.
                        if (objectPositions[0] == 22 ||
                                objectPositions[1] == 22 ||
                                objectPositions[2] == 22 ||
                                objectPositions[3] == 22 ||
                                objectPositions[0] == 42 ||
                                objectPositions[1] == 42 ||
                                objectPositions[2] == 42 ||
                                objectPositions[3] == 42) {
                            // Touching amoeba or player.
                            if (13 == obj) {
                                explode(objectIndex, 16);
                            }
                            else {
                                explode(objectIndex, 80);
                            }
                            break;
                        }

                        // Try turning first.
                        int angleDir;
                        // A 13 first tries the next lower direction and a 4 the next higher one,
                        // wrapping around within 1 to 4. For example, with dir 1 (up) a 4 tries 2
                        // (+1, right) and a 13 tries 4 (-1, left).
                        if (13 == obj) {
                            angleDir = dir - 1;
                            if (angleDir <= 0) {
                                angleDir = 4;
                            }
                        }
                        else {
                            angleDir = dir + 1;
                            if (angleDir > 4) {
                                angleDir = 1;
                            }
                        }
                        // The turned direction is stored before the move, so it travels with the
                        // object.
                        int angleTestPos = directionOffsets[angleDir] + objectIndex;

                        if (isEmptyCell(angleTestPos)) {
                            caveFlags[objectIndex] = (short) (angleDir | 0x10 | caveFlags[objectIndex] & 0x3C00);
                            moveObject(objectIndex, angleTestPos);
                            break;
                        }

                        // Then straight ahead.
                        angleTestPos = directionOffsets[dir] + objectIndex;
                        // If it cannot turn, it tries to continue in its current direction without
                        // changing the stored direction bits.
                        if (isEmptyCell(angleTestPos)) {
                            moveObject(objectIndex, angleTestPos);
                            break;
                        }

                        // Otherwise turn the other way and stay.
                        if (13 == obj) {
                            // When fully blocked, each kind turns the opposite way from its first
                            // choice and stays put. For a 13, (dir & 3) + 1 maps 1, 2, 3, 4 to 2,
                            // 3, 4, 1; a 4 goes down by one and wraps from 1 to 4.
                            angleDir = (dir & 3) + 1;
                        }
                        else {
                            angleDir = dir - 1;
                            if (angleDir <= 0) {
                                angleDir = 4;
                            }
                        }
                        // Keeps the 0x3C00 group and sets the processed bit; the cell stays dirty,
                        // so it tries again next tick.
                        caveFlags[objectIndex] = (short) (angleDir | 0x10 | caveFlags[objectIndex] & 0x3C00);
                    }
                    break;

                case 9:
                case 10:
                case 11:
                    // Explosion stages.
                    if ((flags & 0x80) == 0) {
                        // Without 0x80, each tick advances the stage code by one, 9 to 10 to 11 to
                        // 12, with a case-12 cell resolving on the tick after.
                        caveObjects[objectIndex]++;
                        break;
                    }
                    // With 0x80 the stage cell sets off a new 3x3 blast, passing its flags on
                    // without 0x80 and with the processed bit set, so the chain goes only one
                    // step.
                    explode(objectIndex, flags & ~0x80 | 0x10);
                    break;

                case 12:
                    // The condition is true when 0x40 is set. For example, flag 80 (0x50) leaves
                    // object 18, while flag 16 (0x10) leaves an empty cell; either way the
                    // neighbours are woken.
                    if (flags != (flags & ~0x40)) {
                        setObject(objectIndex, 18);
                    }
                    else {
                        caveObjects[objectIndex] = 0;
                    }
                    caveFlags[objectIndex] = 16;
                    markNeighborsDirty(objectIndex);
                    break;

                case 30:
                    {
                        // A bomb pushed sideways moves one cell per tick; if the target is
                        // occupied, it explodes in place.
                        if ((flags & 0x200) != 0) {
                            // Moving sidewards.
                            int moveTo;
                            if (4 == dir) {
                                moveTo = objectIndex - 1;
                            } else {
                                moveTo = objectIndex + 1;
                            }
                            // Unlike objects 1 and 18, the bomb blows up itself rather than the
                            // cell it was pushed into.
                            if (caveObjects[moveTo] != 0) {
                                explode(objectIndex, 16);
                                break;
                            }
                            moveObject(objectIndex, moveTo);
                            break;
                        }

                        final int posBelow = objectIndex + 40;
                        final byte objBelow = caveObjects[posBelow];
                        final short flagBelow = caveFlags[posBelow];
                        boolean falling = (flags & 0x20) != 0;

                        // A resting bomb starts falling over an empty cell and rolls off resting
                        // round objects just as objects 1 and 18 do; otherwise it drops its dirty
                        // bit.
                        if (!falling) {
                            if (objBelow == 0) {
                                caveFlags[objectIndex] = (short) (flags | 0x20);
                                falling = true;
                            }
                            else if ((flagBelow & 0x20) == 0 &&
                                    (objBelow == 1 || objBelow == 18 || objBelow == 2 || objBelow == 30)) {
                                if (caveObjects[objectIndex - 1] == 0 && caveObjects[posBelow - 1] == 0) {
                                    caveFlags[objectIndex] |= 0x20;
                                    moveObject(objectIndex, objectIndex - 1);
                                    break;
                                }
                                if (caveObjects[objectIndex + 1] == 0 && caveObjects[posBelow + 1] == 0) {
                                    caveFlags[objectIndex] |= 0x20;
                                    moveObject(objectIndex, objectIndex + 1);
                                    break;
                                }
                                clearDirty(objectIndex);
                                break;
                            }
                        }

                        if (falling) {
                            // A falling bomb keeps falling into empty cells and explodes on any
                            // landing, whatever is below.
                            if (objBelow == 0) {
                                moveObject(objectIndex, posBelow);
                                break;
                            }
                            // Landed while falling.
                            explode(objectIndex, 16);
                        }
                    }
                    break;

                case 31:
                case 32:
                case 33:
                    {
                        // Codes 31 to 33 only fall straight down: they never roll, and landing
                        // just ends the fall.
                        boolean cmMoved = (flags & 0x20) != 0;
                        final int pxoffset = objectIndex + 40;
                        final byte newobject = caveObjects[pxoffset];

                        if (!cmMoved) {
                            if (newobject == 0) {
                                caveFlags[objectIndex] = (short) (flags | 0x20);
                                cmMoved = true;
                            }
                            else {
                                clearDirty(objectIndex);
                            }
                        }

                        if (cmMoved) {
                            if (newobject == 0) {
                                moveObject(objectIndex, pxoffset);
                                break;
                            }
                            // Landing clears the falling bit and the direction, keeping the 0x3C00
                            // group and the processed bit.
                            caveFlags[objectIndex] = (short) (caveFlags[objectIndex] & 0x3C00 | 0x10);
                            clearDirty(objectIndex);
                        }
                    }
                    break;

                case 37:
                    // Horizontally expanding wall.
                    if ((logicCount & 1) != 0) {
                        // Grows only on odd ticks, so it spreads at most one cell per side every
                        // second tick.
                        final int leftPos = objectIndex - 1;
                        final byte leftObj = caveObjects[leftPos];
                        final int rightPos = objectIndex + 1;
                        final byte rightObj = caveObjects[rightPos];
                        // With wall code on both sides it has nothing left to fill and goes to
                        // sleep.
                        if (37 == leftObj && leftObj == rightObj) {
                            clearDirty(objectIndex);
                            break;
                        }
                        if (leftObj == 0) {
                            setObject(leftPos, 37);
                        }
                        if (rightObj == 0) {
                            setObject(rightPos, 37);
                            // The right cell has a higher index and is still ahead in this scan,
                            // so it is marked processed to keep it from growing again in the same
                            // tick. The left cell has already been passed.
                            caveFlags[rightPos] |= 0x10;
                        }
                    }
                    break;

                case 39:
                    // Vertically expanding wall.
                    if ((logicCount & 1) != 0) {
                        final int upPos = objectIndex - 40;
                        final byte upObj = caveObjects[upPos];
                        final int downPos = objectIndex + 40;
                        final byte downObj = caveObjects[downPos];
                        if (39 == upObj && upObj == downObj) {
                            clearDirty(objectIndex);
                            break;
                        }
                        if (upObj == 0) {
                            setObject(upPos, 39);
                        }
                        if (downObj == 0) {
                            setObject(downPos, 39);
                            // Same reason as the right-hand growth: the cell below is 40 indexes
                            // ahead in the scan.
                            caveFlags[downPos] |= 0x10;
                        }
                    }
                    break;

                case 43:
                    // Code 43 never moves. Marking its neighbours every tick keeps them, and so
                    // this cell, being revisited.
                    markNeighborsDirty(objectIndex);
                    break;

                default:
                    break;
            }
        }

        // Amoeba growth.
        if (amoebaCount != 0) {
            // After an explosion touched an amoeba cell, the list is rebuilt. A rebuild that finds
            // none plays sound 15.
            if (recountAmoeba) {
                // Collect all amoebas for growing
                collectAmoebas();

                if (amoebaCount == 0) {
                    playSoundEffect(15);
                }
            }

            // The amoeba will grow if it has room to grow
            boolean canAmoebsGrow = false;
            // Only an amoeba below maxAmoebas can grow at all. At or above the limit,
            // canAmoebsGrow stays false and the no-growth path turns it into object 1.
            if (amoebaCount < maxAmoebas) {
                OUTER:
                for (int i=0; i<amoebaCount; i++) {
                    // The search continues from the round-robin cursor and stops at the first
                    // amoeba with an empty (0) or code-8 neighbour.
                    if (++lastAmoebaIndexThatCanGrow >= amoebaCount) {
                        lastAmoebaIndexThatCanGrow = 0;
                    }
                    short amoeba = amoebaList[lastAmoebaIndexThatCanGrow];
                    for (int j=1; j<=4; j++) {
                        byte calcObj = caveObjects[directionOffsets[j] + amoeba];
                        if (0 == calcObj || 8 == calcObj) {
                            canAmoebsGrow = true;
                            break OUTER;
                        }
                    }
                }
            }

            if (canAmoebsGrow) {
                int rndamoeba = Math.abs(random.nextInt());

                // Before amoebaSlowGrowthTime growth happens when the low seven bits are under 4,
                // that is 4 of 128 values or 1 in 32. From that time on it happens when the low
                // three bits are under 6, that is 6 of 8.
                if ((gameTime < amoebaSlowGrowthTime && (rndamoeba & 0x7F) < 4) ||
                        (gameTime >= amoebaSlowGrowthTime && (rndamoeba & 7) < 6)) {
                    // Try to grow till success.
                    do {
                        // Each pass moves the cursor and makes up to four growAmoeba attempts,
                        // using short-circuit evaluation. The loop ends only once one of them
                        // returns true, and the earlier scan has already found a cell with room.
                        if (++lastAmoebaIndexThatCanGrow >= amoebaCount) {
                            lastAmoebaIndexThatCanGrow = 0;
                        }
                    } while (!growAmoeba() && !growAmoeba() && !growAmoeba() && !growAmoeba());
                }

                if (!caveCompleted) {
                    // playEffect plays this only while the player is alive.
                    playEffect(15, false);
                }
            } else {
                // Increase amoeba 'no grow' count
                amoebaGrowCheckCount++;
                // amoebaGrowCheckCount is not reset anywhere here, so the conversion happens on
                // the third tick in which the amoeba has no room to grow.
                if (amoebaGrowCheckCount > 2) {
                    // Enclosed amoeba turns into diamonds, a too large one into rocks.
                    boolean amoebaBecomeDiamonds = (amoebaCount < maxAmoebas);
                    // Under maxAmoebas every amoeba cell becomes 18; an amoeba at or above the
                    // limit becomes 1. Setting amoebaCount to 0 makes later ticks skip this block.
                    int iobj = amoebaBecomeDiamonds ? 18 : 1;
                    for (int i=0; i<amoebaCount; i++) {
                        setObject(amoebaList[i], iobj);
                    }
                    amoebaCount = 0;
                    playSoundEffect(15);
                    if (!retroGfx) {
                        // The event sound is skipped in retro graphics mode, and only the
                        // conversion to 18 is counted as a suffocation.
                        soundPlayer.playEventSound(amoebaBecomeDiamonds ? 25 : 26);
                    }

                    if (iobj == 18) {
                        BDTC.statsManager.inc("total.amoebas.suffocated");
                    }
                }
            }
        }

        // Set by explode when a slime cell is in the centre of a blast.
        if (recountSlime) {
            collectSlimes();
        }

        // Let objects pass through slime.
        if (slimeCount != 0) {
            for (int slimeIndex = 0; slimeIndex < slimeCount; slimeIndex++) {
                int slime = slimeList[slimeIndex];

                advanceRandomSeed();

                // Each slime cell passes an object only when the seed bits selected by
                // slimePermeability are all zero. A permeability of 0 lets it pass every time, and
                // every extra set bit adds one more bit that must be zero.
                if ((random_seed_1 & slimePermeability) == 0) {
                    // The cell below must be free and nothing may be falling into it.
                    int p1 = slime + 40;
                    int p2 = p1 + 40;
                    // The cell under the slime must be empty, and the cell under that must not
                    // hold a falling object. The p2 < maxOffset check keeps that second test
                    // within the scanned range.
                    if (caveObjects[p1] != 0 ||
                            ((p2 < maxOffset) && (32 == (caveFlags[p2] & 0x20)))) {
                        continue;
                    }

                    int xpx = slime - 40;
                    // A falling object above is left to the normal falling code, which will land
                    // it on the slime.
                    if (32 == (caveFlags[xpx] & 0x20)) {
                        continue;
                    }

                    byte xpxobj = caveObjects[xpx];
                    // Only 1 and 18 pass through. The object is moved directly below the slime
                    // with flags 32, which is falling without the processed bit, and both ends are
                    // woken.
                    if (1 == xpxobj || 18 == xpxobj) {
                        caveObjects[xpx] = 0;
                        caveFlags[xpx] = 16;
                        markNeighborsDirty(xpx);
                        caveObjects[p1] = xpxobj;
                        caveFlags[p1] = 32;
                        markNeighborsDirty(p1);
                    }
                }
            }
        }

        // Finalize logic update.
        StatsManager stats = BDTC.statsManager;
        // Only raises the stored maximum, never lowers it.
        if (logicIterationKillCount > stats.get("max.enemies.killed.at.once")) {
            stats.set("max.enemies.killed.at.once", logicIterationKillCount);
        }
    }


    /**
     * Switching from no animation schedules the idle animation for five seconds later on the
     * elapsed-realtime clock, except in retro graphics mode. Switching from another animation
     * saves that one in lastRockfordAnimation.
     */
    private void setRockfordAnimation(int[] animation) {
        if (rockfordAnimation == null) {
            if (!retroGfx) {
                nextIdleAnimationTimestamp = SystemClock.elapsedRealtime() + 5000;
            }
        } else {
            // Remember it so that we can return to it.
            lastRockfordAnimation = rockfordAnimation;
        }
        rockfordAnimation = animation;
        // -1 marks that there is no animation, and any new animation starts at frame 0.
        animationIndex = (animation == null) ? -1 : 0;
    }

    /**
     * Reads the value from the renderer's metrics, so renderer must have been set after
     * construction or deserialization.
     */
    private int getCaveValue() {
        return renderer.getMetrics().getValue();
    }

    /**
     * Turns a 3x3 block into explosion stages carrying flag. For example, with explode_pos 500 the
     * rows are 459 to 461, 499 to 501 and 539 to 541. The centre is written here, and the other
     * eight cells go through explodeObjectAt.
     */
    private void explode(int explodeObj, int flag) {
        int explode_pos = explodeObj;

        // Explodes the 3x3 area around the given position.
        vibra = true;
        playSoundIfAlive(17, false);

        // The top row is written without a bound check.
        explodeObj = explode_pos - 40 - 1;
        explodeObjectAt(explodeObj, flag);
        explodeObjectAt(explodeObj + 1, flag);
        explodeObjectAt(explodeObj + 2, flag);

        // The middle and bottom rows are written only while their starting index is below
        // maxOffset.
        if (explode_pos < maxOffset) {
            explodeObjectAt(explode_pos - 1, flag);
            byte obj = caveObjects[explode_pos];
            // A centre holding 17 or 34 is left unchanged. Any other centre first updates
            // bookkeeping: amoeba and slime lists are rebuilt, bombs and enemies are counted, and
            // a 42 resets total.caves.since.life.lost.
            if (17 != obj && 34 != obj) {
                final StatsManager stats = BDTC.statsManager;
                if (22 == obj) {
                    recountAmoeba = true;
                }
                else if (43 == obj) {
                    recountSlime = true;
                }
                else if (30 == obj) {
                    stats.inc("total.bombs.exploded");
                    stats.inc("cave.bombs.exploded");
                }
                else if (4 == obj) {
                    stats.inc("total.enemies.killed");
                    stats.inc("cave.enemies.killed");
                    logicIterationKillCount++;
                }
                else if (13 == obj) {
                    stats.inc("total.enemies.killed");
                    stats.inc("cave.enemies.killed");
                    logicIterationKillCount++;
                }
                else if (42 == obj) {
                    stats.reset("total.caves.since.life.lost"); // Reset counter for number of caves since life lost.
                }
                // The centre starts at stage 9 with the given flags and is marked dirty, so the
                // stage cases above advance it on later ticks.
                caveObjects[explode_pos] = 9;
                caveFlags[explode_pos] = (short) flag;
                markDirty(explode_pos);
            }
            explodeObjectAt(explode_pos + 1, flag);
            // Adding 39 moves from the centre to the lower-left cell, giving 539 for a centre of
            // 500.
            explode_pos += 40 - 1;
            if (explode_pos < maxOffset) {
                explodeObjectAt(explode_pos, flag);
                explodeObjectAt(explode_pos + 1, flag);
                explodeObjectAt(explode_pos + 2, flag);
            }
        }
    }

    /**
     * Sounds are suppressed once the player is dead unless tryPrio is set; every call in this code
     * passes false.
     */
    private void playEffect(int soundId, boolean tryPrio) {
        if (rockfordAlive || tryPrio) {
            soundPlayer.playSound(soundId);
        }
    }
}

/*
 * Holds one cave game's state and runs its per-frame logic. The state is a 40-column grid of
 * object codes and flags, Rockford's position and motion, the camera, pending key-clear requests
 * and the random reveal mask. loadGame and saveGame store the whole object with Java
 * serialization, and transient fields such as the renderer, animator, vibrator and touch
 * rectangles are left out of the save. doDraw is the per-frame entry. It picks what to render from
 * subState, recentres the camera on Rockford during play and advances the frame counters that
 * drive the camera's quarter-tile easing. controlTypeChanged must run with the renderer set,
 * because the touch-key and D-pad rectangles take their size from its bitmaps.
 */
package com.lorvibex.bdtc.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.model.ControlType;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.stats.StatsManager;
import com.lorvibex.bdtc.storage.SaveFiles;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;

public final class Logic implements Serializable {

    private static final int[] FOUR_FRAME_ANIMATION_1 = {0, 1, 2, 3};
    private static final int[] FOUR_FRAME_ANIMATION_2 = {0, 1, 2, 3};
    private static final int[] FOUR_FRAME_ANIMATION_3 = {0, 1, 2, 3};
    private static final int[] FOUR_FRAME_ANIMATION_4 = {0, 1, 2, 3};
    private static final int[] FOUR_FRAME_ANIMATION_5 = {0, 1, 2, 3};
    private static final int[] EIGHT_FRAME_ANIMATION = {0, 1, 2, 3, 4, 5, 6, 7};
    private static final int[] BOUNCE_OFFSETS = {0, -5, -10, -12, -15, -12, -10, -5};
    private static final int[] FOUR_FRAME_ANIMATION_6 = {0, 1, 2, 3};
    private static final int[] FOUR_FRAME_ANIMATION_7 = {0, 1, 2, 3};
    private static final int[] FOUR_FRAME_ANIMATION_8 = {0, 1, 2, 3};
    private static final int[] FOUR_FRAME_ANIMATION_9 = {0, 1, 2, 3};
    // Rockford idle animations
    private static final int[] COMMON_IDLE_ANIMATION = {1, 1, 2, 2, 1, 1, 0, 0};
    /**
     * Has 32 entries: 0 and 1, then fourteen 2,3 pairs, then 2,1. updateIdleAnimation picks it
     * only when retroGfx is false.
     */
    private static final int[] LOOPING_IDLE_ANIMATION = {0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
            2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1};
    private static final int[] RARE_IDLE_ANIMATION = {0, 0, 1, 1, 2, 2, 1, 1};
    private static final boolean[] OBJECT_FLAGS = {true, true, false, false, true, true, true, true, false, true, true,
            true, true, true, true, true, true, false, true, true, true, true, true, true, true, true, false, false,
            false, false, true, true, true, true, true, true, true, false, false, false, false, true, true, true, false,
            true};
    /**
     * The 18-entry sequence ends on 42, which is the object code findRockford searches the grid
     * for.
     */
    private static final byte[] BIRTH_TILE_SEQUENCE = {17, 17, 41, 41, 17, 17, 41, 41, 17, 17, 41, 41, 17, 17, 9, 10,
            11, 42};
    /**
     * Rises 0..7 and falls back to 1 without repeating either end, so looping the 14 entries gives
     * a smooth back-and-forth.
     */
    private static final byte[] PING_PONG_FRAMES = {0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1};

    private transient Vibrator vibrator;
    private int animationIndex;
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraX;
    private int cameraY;
    private boolean caveCompleted;
    private int caveHeight;
    private boolean caveMasked;
    private boolean[] caveMaskedArray;
    private int caveMaskedIndex;
    private short[] caveMaskedOrder;
    private int caveTime;
    private int caveWidth;
    private boolean exploreCaveMode;
    private int frameCount;
    private boolean gameOver;
    private int gameTime;
    private boolean inventoryClosing;
    private boolean inventoryOpening;
    private boolean keyPausePlay;
    private boolean keyZoomMinus;
    private boolean keyZoomPlus;
    /**
     * updateIdleAnimation compares against this so the same idle animation is never chosen twice
     * in a row.
     */
    private int[] lastRockfordAnimation;
    private int logicFrameCount;
    /**
     * Compared with SystemClock.elapsedRealtime(), so it is in milliseconds since boot.
     */
    private long nextIdleAnimationTimestamp;
    private int outboxX;
    private int outboxY;
    private boolean rockfordAlive;
    private int[] rockfordAnimation;
    /**
     * 0 means not moving, which stopRockford sets. In updateCamera, 1 and 3 shift the camera along
     * y (positive and negative), and 2 and 4 shift it along x (negative and positive).
     */
    private int rockfordDir;
    private boolean rockfordMoving;
    private int rockfordX;
    private int rockfordY;
    private int scaledDirtHeight;
    private int scaledDirtWidth;
    private int scaledRockfordHeight;
    private int scaledRockfordWidth;
    private int scaledScreenHeight;
    private int scaledScreenWidth;
    private int scaledTileHeight;
    private int scaledTileWidth;
    /**
     * The clearKey* methods set these flags instead of clearing key state directly. The zoom and
     * pause keys have no such flag and are cleared at once.
     */
    private boolean shouldClearKeyBomb;
    private boolean shouldClearKeyCenter;
    private boolean shouldClearKeyDown;
    private boolean shouldClearKeyHammer;
    private boolean shouldClearKeyKick;
    private boolean shouldClearKeyLeft;
    private boolean shouldClearKeyRight;
    private boolean shouldClearKeyUp;
    private SubState subState;
    private int tileToDraw;
    private boolean wasMoveDown;
    /**
     * Placed by controlTypeChanged. All four are set to -1 when virtual keys are not in use.
     */
    private transient Rect boundsRectOne = new Rect();
    private transient Rect boundsRectTwo = new Rect();
    private transient Rect boundsRectThree = new Rect();
    private transient Rect boundsRectFour = new Rect();
    private transient Rect dpadRect = new Rect();
    private final Random random = new Random();
    /**
     * 40 by 40 cells indexed as y * 40 + x, whatever caveWidth and caveHeight are. caveFlags below
     * uses the same index.
     */
    private byte[] caveObjects = new byte[1600];
    private short[] caveFlags = new short[1600];
    private transient ScreenController animator;
    private transient BitmapCache renderer;
    private boolean retroGfx;

    /**
     * Returns null both when no save file exists and on any other failure, such as a class or
     * stream error. saveGameExists depends on that.
     */
    public static Logic loadGame(Context context) {
        Log.d("BDTC", "loading game");
        ObjectInputStream ois = null;
        try {
            // Uses the same file name that saveGame writes.
            ois = SaveFiles.openInput(context, "bdme2save");
            Logic logic = (Logic) ois.readObject();
            return logic;
        } catch (FileNotFoundException ignore) {
            return null;
        } catch (Exception e) {
            Log.e("BDTC", "error loading game", e);
            return null;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    Log.e("BDTC", "error closing loaded game");
                }
            }
        }
    }

    /**
     * Treats getCurrentCaveIndex() as the screen width and getCaveValue() as its height, as
     * updateScaledSizes does. All four keys take the size of the up-key bitmap and sit 4 apart.
     */
    public final void controlTypeChanged() {
        int screenWidth = getCurrentCaveIndex();
        int screenHeight = getCaveValue();
        final ControlType controlType = Options.getInstance().getControlType();

        // Example: a 800x480 screen with 64x64 keys gives Two at (4,416)-(68,480) and One above it
        // from 348 to 412. Four spans 732-796 and Three spans 664-728, both on the bottom row.
        if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)) {
            boundsRectTwo.left = 4;
            boundsRectTwo.bottom = screenHeight;
            final Bitmap virtualKey = renderer.getVirtualKeyUp(false);
            boundsRectTwo.right = boundsRectTwo.left + virtualKey.getWidth();
            boundsRectTwo.top = boundsRectTwo.bottom - virtualKey.getHeight();

            boundsRectOne.left = boundsRectTwo.left;
            boundsRectOne.right = boundsRectTwo.right;
            boundsRectOne.bottom = boundsRectTwo.top - 4;
            boundsRectOne.top = boundsRectOne.bottom - virtualKey.getHeight();

            boundsRectFour.right = screenWidth - 4;
            boundsRectFour.left = boundsRectFour.right - virtualKey.getWidth();
            boundsRectFour.bottom = boundsRectTwo.bottom;
            boundsRectFour.top = boundsRectFour.bottom - virtualKey.getHeight();

            boundsRectThree.right = boundsRectFour.left - 4;
            boundsRectThree.left = boundsRectThree.right - virtualKey.getWidth();
            boundsRectThree.bottom = boundsRectFour.bottom;
            boundsRectThree.top = boundsRectFour.top;
        }

        else if (ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
            boundsRectTwo.right = screenWidth - 4;
            boundsRectTwo.bottom = screenHeight;
            final Bitmap virtualKey = renderer.getVirtualKeyUp(false);
            boundsRectTwo.left = boundsRectTwo.right - virtualKey.getWidth();
            boundsRectTwo.top = boundsRectTwo.bottom - virtualKey.getHeight();

            boundsRectOne.left = boundsRectTwo.left;
            boundsRectOne.right = boundsRectTwo.right;
            boundsRectOne.bottom = boundsRectTwo.top - 4;
            boundsRectOne.top = boundsRectOne.bottom - virtualKey.getHeight();

            boundsRectThree.left = 4;
            boundsRectThree.right = boundsRectThree.left + virtualKey.getWidth();
            boundsRectThree.top = boundsRectTwo.top;
            boundsRectThree.bottom = boundsRectTwo.bottom;

            boundsRectFour.left = boundsRectThree.right + 4;
            boundsRectFour.right = boundsRectFour.left + virtualKey.getWidth();
            boundsRectFour.top = boundsRectThree.top;
            boundsRectFour.bottom = boundsRectTwo.bottom;
        }

        else {
            // dpadRect is moved only for the two D-pad types. For any other type it keeps its
            // previous bounds.
            if (ControlType.DPAD_RIGHT_HANDED.equals(controlType)) {
                final Bitmap dpad = renderer.getVirtualDpad();
                dpadRect.right = screenWidth;
                dpadRect.left = dpadRect.right - dpad.getWidth();
                dpadRect.bottom = screenHeight;
                dpadRect.top = dpadRect.bottom - dpad.getHeight();
            }

            else if (ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
                final Bitmap dpad = renderer.getVirtualDpad();
                dpadRect.left = 0;
                dpadRect.right = dpadRect.left + dpad.getWidth();
                dpadRect.bottom = screenHeight;
                dpadRect.top = dpadRect.bottom - dpad.getHeight();
            }

            // virtual keys are not shown
            boundsRectTwo.bottom = -1;
            boundsRectTwo.top = -1;
            boundsRectTwo.right = -1;
            boundsRectTwo.left = -1;
            boundsRectOne.bottom = -1;
            boundsRectOne.top = -1;
            boundsRectOne.right = -1;
            boundsRectOne.left = -1;
            boundsRectThree.bottom = -1;
            boundsRectThree.top = -1;
            boundsRectThree.right = -1;
            boundsRectThree.left = -1;
            boundsRectFour.bottom = -1;
            boundsRectFour.top = -1;
            boundsRectFour.right = -1;
            boundsRectFour.left = -1;
        }
    }

    public final void cleanup() {

    }

    /**
     * Compares array references, so only the shared static tables count, not arrays with the same
     * contents.
     */
    private boolean isIdleAnimationRunning() {
        if (COMMON_IDLE_ANIMATION == rockfordAnimation || LOOPING_IDLE_ANIMATION == rockfordAnimation
                || RARE_IDLE_ANIMATION == rockfordAnimation || fillLevelTable == rockfordAnimation) {
            return true;
        }
        return false;
    }

    private void stopRockford() {
        // Rockford's grid cell, using the fixed 40-column stride.
        final int caveBufferIndex = rockfordY * 40 + rockfordX;
        caveFlags[caveBufferIndex] = 0; // clear animation flags

        rockfordMoving = false;
        wasMoveDown = false;

        rockfordDir = 0;
    }

    private void updateIdleAnimation() {
        final boolean isSpecialAnimation = isIdleAnimationRunning();

        // && binds tighter than ||. A new idle animation may start when none is playing
        // (animationIndex < 0) and its time has come. A running idle animation may end when it is
        // back at frame 0.
        if (animationIndex < 0 && SystemClock.elapsedRealtime() >= nextIdleAnimationTimestamp || animationIndex == 0 && isSpecialAnimation) {

            if (isSpecialAnimation) {
                // The end chance differs by kind: common ends 1 time in 4, rare ends 1 in 16, and
                // the looping and fillLevelTable animations always end.
                if (COMMON_IDLE_ANIMATION == rockfordAnimation) {
                    if (random.nextInt(4) == 0)
                        setRockfordAnimation((int[]) null);
                } else if (LOOPING_IDLE_ANIMATION == rockfordAnimation) {
                    setRockfordAnimation((int[]) null);
                } else if (RARE_IDLE_ANIMATION == rockfordAnimation) {
                    if (random.nextInt(16) == 0)
                        setRockfordAnimation((int[]) null);
                } else if (fillLevelTable == rockfordAnimation) {
                    setRockfordAnimation((int[]) null);
                }

            } else {
                // Since rand < 4 picks the common animation unless it was the last one, values
                // 1..3 reach the other branches only after a common run. Example: last was COMMON
                // and rand is 1, so RARE starts. Any rand of 4 or more starts nothing.
                final int rand = random.nextInt(16);
                if (lastRockfordAnimation != COMMON_IDLE_ANIMATION && rand < 4) {
                    setRockfordAnimation(COMMON_IDLE_ANIMATION);
                } else if (lastRockfordAnimation != RARE_IDLE_ANIMATION && 1 == rand) {
                    setRockfordAnimation(RARE_IDLE_ANIMATION);
                } else if (!retroGfx && lastRockfordAnimation != LOOPING_IDLE_ANIMATION && 2 == rand) {
                    setRockfordAnimation(LOOPING_IDLE_ANIMATION);
                } else if (lastRockfordAnimation != fillLevelTable && 3 == rand) {
                    setRockfordAnimation(fillLevelTable);
                }
            }
        }
    }

    private void updateScaledSizes() {
        final double currentZoomFactor = getZoomFactor();

        // Tile, dirt and Rockford sizes are scaled up by the zoom factor and truncated to int.
        scaledTileWidth = (int) (renderer.getTileWidth() * currentZoomFactor);
        scaledTileHeight = (int) (renderer.getTileHeight() * currentZoomFactor);

        scaledDirtWidth = (int) (renderer.getDirtWidth() * currentZoomFactor);
        scaledDirtHeight = (int) (renderer.getDirtHeight() * currentZoomFactor);

        scaledRockfordWidth = (int) (renderer.getRockfordWidth() * currentZoomFactor);
        scaledRockfordHeight = (int) (renderer.getRockfordHeight() * currentZoomFactor);

        // The screen is divided by the zoom factor instead. Example: at zoom 2, an 800-wide screen
        // gives scaledScreenWidth 400.
        scaledScreenWidth = (int) ((1D / currentZoomFactor) * getCurrentCaveIndex());
        scaledScreenHeight = (int) ((1D / currentZoomFactor) * getCaveValue());
    }

    private boolean isCaveRunning() {
        // Unlike canControlRockford, this still counts explore mode, an open inventory and a hint
        // as running.
        return SubState.GAMEPLAY.equals(subState) && rockfordAlive && !caveCompleted && !gameOver
                && getTimeLeft() > 0 && !isRotating() && !inventoryOpening
                && !inventoryClosing;
    }

    private void findRockford() {
        // Scans only the interior and skips the border rows and columns. It stops at the first 42
        // found, row by row, and leaves rockfordX and rockfordY unchanged if there is none.
        for (int y = 1; y < caveHeight - 1; y++) {
            for (int x = 1; x < caveWidth - 1; x++) {
                final int caveBufferIndex = y * 40 + x;
                if (42 == caveObjects[caveBufferIndex]) {
                    rockfordX = x;
                    rockfordY = y;
                    return;
                }
            }
        }
    }

    private void findOutbox() {
        // Unlike findRockford this scans the whole grid, borders included. Both coordinates stay
        // -1 when no 34 exists.
        outboxX = outboxY = -1;
        for (int y = 0; y < caveHeight; y++) {
            for (int x = 0; x < caveWidth; x++) {
                final int caveBufferIndex = y * 40 + x;
                if (34 == caveObjects[caveBufferIndex]) {
                    outboxX = x;
                    outboxY = y;
                    return;
                }
            }
        }
    }

    public static boolean saveGame(Logic logic, Context context) {
        boolean ok = false;

        // For the cave-of-the-day pack, only stats are written and the call returns false.
        if (logic.getCavePack().equals(BDTC.caveOfTheDayPack)) {
            StatsManager.save(BDTC.statsManager, context);
            return false;
        }

        Log.d("BDTC", "saving game");
        ObjectOutputStream oos = null;
        try {
            oos = SaveFiles.openOutput(context, "bdme2save");
            oos.writeObject(logic);
            oos.flush();
            ok = true;
        } catch (Exception e) {
            Log.e("BDTC", "error saving game", e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    Log.e("BDTC", "error closing saved game", e);
                }
            }
            // Stats are saved whether or not the game write succeeded.
            StatsManager.save(BDTC.statsManager, context);
        }
        return ok;
    }

    public static boolean saveGameExists(Context context) {
        Log.d("BDTC", "checking if saved game exists");
        // Performs a full deserialization, so a damaged save counts as no save.
        return loadGame(context) != null;

    }

    private void updateCameraTarget() {
        // Places the centre of Rockford's tile at the centre of the view. Example: tile 32, view
        // 400 and rockfordX 10 give 320 - 200 + 16 = 136.
        cameraTargetX = (rockfordX * scaledTileWidth) - (scaledScreenWidth / 2) + (scaledTileWidth / 2);
        cameraTargetY = (rockfordY * scaledTileHeight) - (scaledScreenHeight / 2) + (scaledTileHeight / 2);
    }

    private void fixCameraAfterOrientationChange() {
        Log.d("BDTC", "fixCameraAfterOrientationChange");

        updateCameraTarget();
        // Snaps the camera to the target instead of easing, so there is no slide after a rotation.
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
    }

    // returns true once the camera has reached its target
    private boolean moveCameraTowardsTarget() {
        // scaledTileWidth must be at least 4, or the quarter-tile divisions below throw
        // ArithmeticException.
        boolean okY = true;

        if (!exploreCaveMode && !isRotating()) {

            // Compares positions in quarter-tile units, so a gap smaller than one step counts as
            // arrived. Example: step 8 with cameraX 100 and target 136 gives 12 versus 17, so the
            // camera moves to 108.
            if (cameraX / (scaledTileWidth / 4) != cameraTargetX / (scaledTileWidth / 4)
                    || cameraY / (scaledTileWidth / 4) != cameraTargetY / (scaledTileWidth / 4)) {

                // While a hint is shown, the camera stays put and reports that it has not arrived.
                if (hasHint()) {
                    return false;
                }

                // Moves at most a quarter tile per call on each axis and clamps so it never
                // overshoots the target.
                if (cameraX < cameraTargetX) {
                    cameraX += scaledTileWidth / 4;
                    if (cameraX > cameraTargetX)
                        cameraX = cameraTargetX;
                } else if (cameraX > cameraTargetX) {
                    cameraX -= scaledTileWidth / 4;
                    if (cameraX < cameraTargetX)
                        cameraX = cameraTargetX;
                }

                if (cameraY < cameraTargetY) {
                    cameraY += scaledTileHeight / 4;
                    if (cameraY > cameraTargetY)
                        cameraY = cameraTargetY;
                } else if (cameraY > cameraTargetY) {
                    cameraY -= scaledTileHeight / 4;
                    if (cameraY < cameraTargetY)
                        cameraY = cameraTargetY;
                }

                okY = false;
            }
        }
        // Also true in explore mode or while rotating, where no easing is done.
        return okY;
    }

    private void updateCamera() {
        if (exploreCaveMode) {
            scrollCave(0, 0);
        } else {
            // update according to Rockford position
            cameraX = (rockfordX * scaledTileWidth) - (scaledScreenWidth / 2) + (scaledTileWidth / 2);
            cameraY = (rockfordY * scaledTileHeight) - (scaledScreenHeight / 2) + (scaledTileHeight / 2);

            if (rockfordMoving) {
                int xOffset = 0;
                int yOffset = 0;
                // Counts down 3, 2, 1, 0 as logicFrameCount advances, so the view lags Rockford's
                // new cell and closes the gap a quarter tile per logic frame. Example:
                // logicFrameCount 5 gives delta 2, and with direction 4 and tile 32 the xOffset is
                // 16.
                int delta = 3 - (logicFrameCount & 3);
                if (hasHint())
                    delta = 0;
                switch (rockfordDir) {
                    case 1:
                        yOffset = (delta * scaledTileHeight) / 4;
                        break;
                    case 2:
                        xOffset = (delta * -scaledTileWidth) / 4;
                        break;
                    case 3:
                        yOffset = (delta * -scaledTileHeight) / 4;
                        break;
                    case 4:
                        xOffset = (delta * scaledTileWidth) / 4;
                        break;
                }
                cameraX += xOffset;
                cameraY += yOffset;
            }
        }
    }

    private void initCaveMask() {
        caveMasked = true; // true until reach last index
        caveMaskedIndex = 0;

        // true in caveMaskedArray means the cell is still covered.
        for (int i = 0; i < caveMaskedArray.length; i++)
            caveMaskedArray[i] = true;

        for (int i = 0; i < caveMaskedOrder.length; i++)
            caveMaskedOrder[i] = 0;

        // Example: 1600 cells give 200 cells for each of the 16 bits 1..0x8000. The loop stops
        // before 0x10000.
        final int times = caveMaskedOrder.length / 8;

        for (int i = 1; i < 0xFFFF; i *= 2) {
            for (int j = 0; j < times; j++) {
                int index = Math.abs(random.nextInt()) % caveMaskedOrder.length;
                // Probes forward to the next cell that does not already hold this round's bit.
                // This always ends, because a round marks only an eighth of the cells.
                while ((caveMaskedOrder[index] & i) != 0) {
                    index++;
                    index %= caveMaskedOrder.length;
                }
                // Overwrites any bit from an earlier round, so each cell holds at most one reveal
                // bit.
                caveMaskedOrder[index] = (short) i;
            }
        }

        for (int i = 0; i < caveMaskedOrder.length; i++) {
            if (caveMaskedOrder[i] == 0) {
                // As a short, -128 has bits 0x80 through 0x8000 set, so these cells are revealed
                // at the 0x80 step.
                caveMaskedOrder[i] = -128; // special case
            }
        }
    }

    private void updateCaveMask() {
        if (caveMasked) {
            // Each call advances one bit: 1, 2, 4 and so on up to 0x8000. Cells holding that bit
            // are uncovered and zeroed so they do not match again.
            if (caveMaskedIndex == 0) {
                caveMaskedIndex = 1;
            } else
                caveMaskedIndex <<= 1;

            // The call after the 0x8000 step reaches 0x10000, which ends masking and plays sound
            // 24 outside the COVER state.
            if (caveMaskedIndex >= 0xFFFF) {
                caveMasked = false;
                if (!SubState.COVER.equals(subState))
                    playSoundEffect(24);
            } else {
                for (int i = 0; i < caveMaskedOrder.length; i++) {
                    if ((caveMaskedOrder[i] & caveMaskedIndex) != 0) {
                        caveMaskedOrder[i] = 0;
                        caveMaskedArray[i] = false;
                    }
                }
                playEffect(24, true);
            }
        }
    }

    public final void doDraw(final Canvas canvas) {

        // All rendering and counting happens only when animator.isPaused() is true.
        if (animator.isPaused()) {

            if (SubState.UNCOVER.equals(subState)) {
                // The third renderScene argument is a tile code: 17 for UNCOVER, 0 for COVER,
                // tileToDraw during BIRTH, and -1 for normal play, when the camera is also
                // recentred.
                renderScene(canvas, false, 17);
                drawScreen(canvas);
            }

            else if (SubState.COVER.equals(subState)) {
                renderScene(canvas, false, 0);
                drawScreen(canvas);
            }

            else if (SubState.BIRTH.equals(subState)) {
                renderScene(canvas, false, tileToDraw);
                drawScreen(canvas);
            }

            else if (SubState.GAMEPLAY.equals(subState) || SubState.AFTERCAVE.equals(subState)) {
                updateCamera();
                renderScene(canvas, true, -1);
                drawScreen(canvas);
            }

            // update logical frame count
            if (!isExploreCaveMode() && isInventoryIdle() && !hasHint())
                logicFrameCount++;

            frameCount++;
        }

    }

    public final boolean canControlRockford() {
        // Stricter than isCaveRunning: it also refuses input in explore mode, with the inventory
        // open and while a hint shows.
        return SubState.GAMEPLAY.equals(subState) && rockfordAlive && !caveCompleted
                && !gameOver && getTimeLeft() > 0 && !isRotating() && !exploreCaveMode
                && !isInventoryOpen() && !inventoryOpening && !inventoryClosing && !hasHint();
    }

    private int getTimeLeft() {
        return caveTime - gameTime;
    }

    public final void clearKeyDown() {
        // Only records a request in shouldClearKeyDown; the key state itself is not touched here.
        // The other clearKey methods below follow the same pattern, except the zoom ones.
        shouldClearKeyDown = true;
    }

    public final void clearKeyLeft() {
        shouldClearKeyLeft = true;
    }

    public final void clearKeyRight() {
        shouldClearKeyRight = true;
    }

    public final void clearKeyUp() {
        shouldClearKeyUp = true;
    }

    public final void clearKeyCenter() {
        shouldClearKeyCenter = true;
    }

    public final void clearKeyKick() {
        shouldClearKeyKick = true;
    }

    public final void clearKeyHammer() {
        shouldClearKeyHammer = true;
    }

    public final void clearKeyBomb() {
        shouldClearKeyBomb = true;
    }

    public final void clearKeyZoomMinus() {
        // Zoom keys are cleared immediately rather than through a request flag.
        keyZoomMinus = false;
    }

    public final void clearKeyZoomPlus() {
        keyZoomPlus = false;
    }

    /**
     * Requests only the four direction keys to be cleared. Center, kick, hammer and bomb are
     * untouched. hard also resets zoom and pause at once.
     */
    public final void clearKeys(boolean hard) {
        shouldClearKeyUp = true;
        shouldClearKeyRight = true;
        shouldClearKeyLeft = true;
        shouldClearKeyDown = true;
        if (hard) {
            keyZoomMinus = false;
            keyZoomPlus = false;
            keyPausePlay = false;
        }
    }

    public final void commitSuicide() {
        // The guard makes repeat calls do nothing once Rockford is dead or the game is over, so
        // the explosion and the callback happen once.
        if (rockfordAlive && !gameOver) {
            explode(rockfordY * 40 + rockfordX, 0);
            rockfordAlive = false;
            BDTC.onRockfordSuicide();
        }
    }

}

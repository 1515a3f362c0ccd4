/*
 * Keeps the state of one game session: cave and game flags, virtual key presses with their
 * pending-clear flags, the inventory selection and its rotation animation, and the current
 * sub-state. Touch-down events go through onTouch, which tests HUD areas in a fixed priority order
 * and turns the first hit into a key flag or an inventory change. Only the non-transient fields
 * survive serialization, so after a restore postDeserializationInit must run before onTouch or
 * resetKeys, because both use the renderer and animator it reattaches.
 */
package com.lorvibex.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.bitmaps.HudLayout;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.display.Display;
import com.lorvibex.bdtc.model.Options;
import java.io.Serializable;

public final class Logic implements Serializable {

    private boolean caveCompleted;
    private boolean bonusCave;
    private boolean exploreCaveMode;
    private boolean gameCompleted;
    private boolean gameOver;

    /**
     * The four four-entry tables below all list frames 0 to 3 in order.
     */
    private static final int[] climbFrames = new int[]{0, 1, 2, 3};
    private static final int[] cycleIndexes = new int[]{0, 1, 2, 3};
    private static final int[] bounceFrames = new int[]{0, 1, 2, 3};
    private static final int[] digUpFrames = new int[]{0, 1, 2, 3};
    /**
     * Thirty-two entries: 0 and 1, then the pair 2,3 fourteen times, then 2 and 1.
     */
    private static final int[] alternatingTable = new int[]{0, 1, 2, 3, 2, 3, 2, 3, 2, 3,
                                                            2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
                                                            2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
                                                            2, 1};
    /**
     * Fourteen entries counting 0 up to 7 and back down to 1, so starting the table again after
     * its last entry gives 1, 0, 1 with neither end shown twice in a row.
     */
    private static final byte[] pingPongFrames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1};


    private boolean inventoryOpening;
    private boolean inventoryClosing;
    private double inventoryRotationTime;
    private long rotationStartTime;
    private long rotationEndTime;

    private float rotationTargetAngle;
    private float rotationStartAngle;

    /**
     * The four bounds rects are hit-tested by isInsideVirtualKeyUp, Down, Left and Right, in that
     * order. A restore does not run field initializers, so postDeserializationInit recreates them.
     */
    private transient Rect boundsRectOne = new Rect();
    private transient Rect boundsRectTwo = new Rect();
    private transient Rect boundsRectThree = new Rect();
    private transient Rect boundsRectFour = new Rect();
    private transient Rect dpadRect = new Rect();

    private transient Context context;
    private transient ScreenController animator;
    private transient Resources resources;
    private transient BitmapCache renderer;

    private transient Display soundPlayer;
    private transient ItemSource cavePack;

    private String cavePackId;
    private boolean retroGfx;
    private transient int[] caveColorPalette;
    private transient int bonusCaveOffset;

    private transient Vibrator vibrator;

    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyUp;
    private boolean keyCenter;
    private boolean keyKick;
    private boolean keyHammer;
    private boolean keyBomb;

    private boolean keyZoomPlus;
    private boolean keyZoomMinus;
    private boolean keyPausePlay;

    /**
     * Paired with the key flags above; resetKeys always lowers these together with them.
     */
    private boolean shouldClearKeyDown;
    private boolean shouldClearKeyLeft;
    private boolean shouldClearKeyRight;
    private boolean shouldClearKeyUp;
    private boolean shouldClearKeyCenter;
    private boolean shouldClearKeyKick;
    private boolean shouldClearKeyHammer;
    private boolean shouldClearKeyBomb;

    private boolean exploreCaveModeRequested;
    private transient View view;

    private int caveNum;

    /**
     * Index of the selected inventory slot, or -1 when nothing is selected; onTouch sets -1 to
     * cancel and only offers the cancel tap while the value is at least 0.
     */
    private int inventoryIndex;

    private SubState subState;

    /**
     * postDeserializationInit restores this state instead of subState when the game was saved in
     * PAUSED_MENU.
     */
    private SubState oldSubState;

    // when switching inventory item, save where it starts
    private int selectedInventoryItemStartX;
    private int selectedInventoryItemStartY;

    // when switching inventory item, save where it ends
    private int selectedInventoryItemTargetX;
    private int selectedInventoryItemTargetY;

    public final boolean isAnyDirectionalKeyPressed() {
        return keyUp || keyDown || keyLeft || keyRight;
    }

    public final boolean isBonusCave() {
        return bonusCave;
    }

    public final boolean isCaveCompleted() {
        return caveCompleted;
    }

    public final boolean isEscapePossible() {
        // Every condition must hold: gameplay sub-state, an active player, at least one escape
        // left, the cave neither completed nor lost, and the HUD visible.
        return SubState.GAMEPLAY.equals(subState) && isPlayerActive() && getEscapesLeft() > 0
                && !caveCompleted && !gameOver && isHudVisible();
    }

    public final boolean isExploreCaveMode() {
        return exploreCaveMode;
    }

    public final boolean isGameCompleted() {
        return gameCompleted;
    }

    public final boolean isGameOver() {
        return gameOver;
    }

    public final boolean isInsideVirtualKeyUp(int x, int y) {
        return boundsRectOne.contains(x, y);
    }

    public final boolean isInsideVirtualKeyDown(int x, int y) {
        return boundsRectTwo.contains(x, y);
    }

    public final boolean isInsideVirtualKeyLeft(int x, int y) {
        return boundsRectThree.contains(x, y);
    }

    public final boolean isInsideVirtualKeyRight(int x, int y) {
        return boundsRectFour.contains(x, y);
    }

    public final boolean onTouch(int x, int y, int action) {
        // Action 2 is the move action the message names. Only action 0 (MotionEvent.ACTION_DOWN)
        // is handled, and any other action returns false.
        if (2 == action) {
            throw new RuntimeException("onTouch() can never be called with MotionEvent.ACTION_MOVE!");
        }
        if (action == 0) {
            // Waiting for a tap takes priority over every HUD area, and the tap is reported as an
            // up key press.
            if (isAwaitingTap()) {
                keyUp = true;
                return true;
            }
            if (exploreCaveMode) {
                boolean insideZoomPlus;
                if (!Options.getInstance().isZoomEnabled()) {
                    insideZoomPlus = false;
                } else {
                    HudLayout layout = renderer.getLayout();
                    boolean landscape = layout.getScreenWidth() > layout.getScreenHeight();
                    // A copy is clipped so the layout's own rect is left as it is. In landscape,
                    // with zoom-plus right at 500 and zoom-minus left at 480, the right edge
                    // becomes 479, so a touch at x=490 drops through to the zoom-minus test.
                    Rect zoomPlusRect = new Rect(layout.getZoomPlusRect());
                    Rect zoomMinusRect = layout.getZoomMinusRect();
                    // keep the zoom-in area from overlapping the zoom-out button
                    if (landscape && zoomPlusRect.right >= zoomMinusRect.left) {
                        zoomPlusRect.right = zoomMinusRect.left - 1;
                    }
                    if (!landscape && zoomPlusRect.bottom >= zoomMinusRect.top) {
                        zoomPlusRect.bottom = zoomMinusRect.top - 1;
                    }
                    insideZoomPlus = zoomPlusRect.contains(x, y);
                }
                if (insideZoomPlus) {
                    setKeyZoomPlus();
                    return true;
                }
            }
            if (exploreCaveMode && Options.getInstance().isZoomEnabled()
                    && renderer.getLayout().getZoomMinusRect().contains(x, y)) {
                setKeyZoomMinus();
                return true;
            }
            // Slots are tested in the order 1, 3, 0, 2, 4, 5, and the first slot whose rect holds
            // the point wins. The rects take inventoryRotationTime, so hits follow the slot's
            // animated position. The inventory closes only if the selection took; the slot's
            // top-left and the selected-item rect's top-left then become the start and end of the
            // item's move.
            if (isInventoryOpen() && renderer.getLayout().getInventorySlot1Rect(inventoryRotationTime).contains(x, y)) {
                selectInventoryItem(1);
                if (1 == inventoryIndex) {
                    closeInventory();
                    Rect start = renderer.getLayout().getInventorySlot1Rect(inventoryRotationTime);
                    selectedInventoryItemStartX = start.left;
                    selectedInventoryItemStartY = start.top;
                    Rect target = renderer.getLayout().getSelectedItemRect();
                    selectedInventoryItemTargetX = target.left;
                    selectedInventoryItemTargetY = target.top;
                }
                return true;
            }
            if (isInventoryOpen() && renderer.getLayout().getInventorySlot3Rect(inventoryRotationTime).contains(x, y)) {
                selectInventoryItem(3);
                if (3 == inventoryIndex) {
                    closeInventory();
                    Rect start = renderer.getLayout().getInventorySlot3Rect(inventoryRotationTime);
                    selectedInventoryItemStartX = start.left;
                    selectedInventoryItemStartY = start.top;
                    Rect target = renderer.getLayout().getSelectedItemRect();
                    selectedInventoryItemTargetX = target.left;
                    selectedInventoryItemTargetY = target.top;
                }
                return true;
            }
            if (isInventoryOpen() && renderer.getLayout().getInventorySlot0Rect(inventoryRotationTime).contains(x, y)) {
                selectInventoryItem(0);
                if (inventoryIndex == 0) {
                    closeInventory();
                    Rect start = renderer.getLayout().getInventorySlot0Rect(inventoryRotationTime);
                    selectedInventoryItemStartX = start.left;
                    selectedInventoryItemStartY = start.top;
                    Rect target = renderer.getLayout().getSelectedItemRect();
                    selectedInventoryItemTargetX = target.left;
                    selectedInventoryItemTargetY = target.top;
                }
                return true;
            }
            if (isInventoryOpen() && renderer.getLayout().getInventorySlot2Rect(inventoryRotationTime).contains(x, y)) {
                selectInventoryItem(2);
                if (2 == inventoryIndex) {
                    closeInventory();
                    Rect start = renderer.getLayout().getInventorySlot2Rect(inventoryRotationTime);
                    selectedInventoryItemStartX = start.left;
                    selectedInventoryItemStartY = start.top;
                    Rect target = renderer.getLayout().getSelectedItemRect();
                    selectedInventoryItemTargetX = target.left;
                    selectedInventoryItemTargetY = target.top;
                }
                return true;
            }
            if (isInventoryOpen() && renderer.getLayout().getInventorySlot4Rect(inventoryRotationTime).contains(x, y)) {
                selectInventoryItem(4);
                if (4 == inventoryIndex) {
                    closeInventory();
                    Rect start = renderer.getLayout().getInventorySlot4Rect(inventoryRotationTime);
                    selectedInventoryItemStartX = start.left;
                    selectedInventoryItemStartY = start.top;
                    Rect target = renderer.getLayout().getSelectedItemRect();
                    selectedInventoryItemTargetX = target.left;
                    selectedInventoryItemTargetY = target.top;
                }
                return true;
            }
            if (isInventoryOpen() && renderer.getLayout().getInventorySlot5Rect(inventoryRotationTime).contains(x, y)) {
                selectInventoryItem(5);
                if (5 == inventoryIndex) {
                    closeInventory();
                    Rect start = renderer.getLayout().getInventorySlot5Rect(inventoryRotationTime);
                    selectedInventoryItemStartX = start.left;
                    selectedInventoryItemStartY = start.top;
                    Rect target = renderer.getLayout().getSelectedItemRect();
                    selectedInventoryItemTargetX = target.left;
                    selectedInventoryItemTargetY = target.top;
                }
                return true;
            }
            // A tap on the selected-item area while something is selected drops the selection and
            // clears all keys, zoom and pause included.
            if (inventoryIndex >= 0 && isHudVisible() && renderer.getLayout().getSelectedItemRect().contains(x, y)) {
                Log.d("BDTC", "cancelling selected inventory item: " + inventoryIndex);
                inventoryIndex = -1;
                clearKeys(true);
                return true;
            }
            if (isPauseButtonVisible() && renderer.getLayout().getPauseButtonRect().contains(x, y)) {
                // Keys are cleared before the pause request is set; clearing afterwards would
                // lower the new pause flag too.
                clearKeys(true);
                setKeyPausePlay();
                return true;
            }
        }
        // Also reached when no area was hit, so the caller can handle the touch itself.
        return false;
    }

    /**
     * Lowers every movement and action key and its pending-clear flag. With clearAll it also drops
     * zoom and pause requests and calls restart then init on the animator, so the animator must
     * already be attached.
     */
    public final void resetKeys(boolean clearAll) {
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyUp = false;
        keyCenter = false;
        keyKick = false;
        keyHammer = false;
        keyBomb = false;

        shouldClearKeyDown = false;
        shouldClearKeyLeft = false;
        shouldClearKeyRight = false;
        shouldClearKeyUp = false;
        shouldClearKeyCenter = false;
        shouldClearKeyKick = false;
        shouldClearKeyHammer = false;
        shouldClearKeyBomb = false;

        if (clearAll) {
            keyZoomMinus = false;
            keyZoomPlus = false;
            keyPausePlay = false;

            animator.restart();
            animator.init();
        }
    }

    /**
     * Must run once after deserialization and before other use, since every transient reference is
     * null until then. The sub-state is reapplied after init(false), and the camera is fixed after
     * that.
     */
    public final void postDeserializationInit(View view, Context context, ScreenController animator,
            Resources resources, BitmapCache renderer, Display soundPlayer, Vibrator vibrator) {
        
        this.view = view;
        this.context = context;
        this.animator = animator;
        this.resources = resources;
        this.renderer = renderer;

        this.soundPlayer = soundPlayer;
        this.vibrator = vibrator;

        this.boundsRectOne = new Rect();
        this.boundsRectTwo = new Rect();
        this.boundsRectThree = new Rect();
        this.boundsRectFour = new Rect();
        this.dpadRect = new Rect();

        init(false);

        // A game saved in the paused menu resumes in the state it had before pausing.
        if (SubState.PAUSED_MENU.equals(subState)) {
            setSubState(oldSubState);
        } else {
            setSubState(subState);
        }

        fixCamera();

        // A half-finished inventory rotation is never resumed; opening, closing, timing and angles
        // all restart from zero.
        inventoryOpening = false;
        inventoryClosing = false;
        inventoryRotationTime = 0;
        rotationEndTime = 0;
        rotationStartTime = 0;

        rotationTargetAngle = 0;
        rotationStartAngle = 0;

        // Explore mode, and any pending request for it, always ends with a restore.
        exploreCaveModeRequested = false;
        exploreCaveMode = false;

        setRockfordAnimation((int[]) null);

        // The pack is matched by its saved identifier, since the pack object itself is transient.
        // The first pack with that identifier wins.
        for (ItemSource p : BDTC.cavePacks) {
            if (cavePackId.equals(p.getIdentifier())) {
                cavePack = p;
                break;
            }
        }

        // The pack's default ratings serve as the cave palette, and retro mode may later put a
        // cave-specific palette on the renderer.
        caveColorPalette = cavePack.getDefaultRatings();

        findExitIndex();

        if (retroGfx) {
            bonusCaveOffset = 0;

            // caveNum counts from 1, so cave 3 reads entry 2. If there is no entry, only a warning
            // is logged and the renderer keeps its current palette.
            int[] col = cavePack.getRatings(caveNum - 1);
            if (col == null) {
                Log.w("BDTC", "missing retro colors for cave: " + caveNum);
            } else {
                renderer.setPalette(col);
            }
        }

        // Sound follows the saved retro setting whether or not a retro palette was found.
        soundPlayer.setRetroMode(retroGfx);
    }
}

/*
 * Game logic state for a cave, and the code that draws the per-frame overlay on top of the cave
 * view. The drawing reads state that the rest of the class updates: score, lives, time, diamonds,
 * inventory counts, the selected inventory slot, key flags and the camera. It gets bitmaps, paints
 * and the HudLayout rectangles from the BitmapCache renderer. Some drawing also moves animation
 * state forward, such as the huge heart position and size, so how often drawScreen runs sets the
 * animation speed. Fields marked transient (renderer, resources, paints, rectangles) are left out
 * of serialized state.
 */
package com.lorvibex.bdtc.controller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.text.TextPaint;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.bitmaps.HudLayout;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.hints.HintCatalog;
import com.lorvibex.bdtc.model.ControlType;
import com.lorvibex.bdtc.model.GameMode;
import com.lorvibex.bdtc.model.Options;
import java.io.Serializable;

/**
 * Holds one game session's state. It implements Serializable, so only non-transient fields survive
 * serialization.
 */
public final class Logic implements Serializable {

	private static final int[] DIRECTIONS = {0, 1, 2, 3};
	private static final int[] DIRECTION_ORDER = {0, 1, 2, 3};
	private static final int[] DIRECTION_CYCLE = {0, 1, 2, 3};
	private static final int[] DIRECTION_INDICES = {0, 1, 2, 3};
	private static final int[] DIRECTION_SEQUENCE = {0, 1, 2, 3};
	private static final int[] STEP_PATTERN = {1, 1, 2, 2, 1, 1, 0, 0};

	/**
	 * Supplies every HUD bitmap, the label paints and the HudLayout that drawScreen positions
	 * things with.
	 */
	private transient BitmapCache renderer;

	private transient Resources resources;

	private transient HintCatalog currentHint;

	private transient ItemSource cavePack;
	private int rockfordX;
	private int rockfordY;

	private int score;
	private int numLives;
	private int haveDiamonds;
	private int diamondsRequired;

	/**
	 * Below 2, the header diamond is drawn in the hit rectangle instead of the normal button
	 * rectangle, which gives a short flash right after a pickup.
	 */
	private int numFramesSinceDiamondCollected;

	private boolean gameOver;

	private boolean gameCompleted;

	private boolean caveCompleted;

	private int frameCount;

	/**
	 * Compared against SubState.AFTERCAVE to hide the header and show the cave-cleared panel in
	 * classic mode.
	 */
	private SubState subState;

	/**
	 * Shown as the counter under the blinking self-destruct icon while slot 5 is selected.
	 */
	private int selfDestructCountDown;

	/**
	 * Pressed-state flags for the on-screen controls. They choose the highlighted key or d-pad
	 * bitmap unless a hint is showing.
	 */
	private boolean keyUp, keyDown, keyLeft, keyRight;
	private boolean exploreCaveMode;

	private int caveNum;

	/**
	 * Pixel size of one cave tile at the current scale, used to turn Rockford's tile coordinates
	 * into screen positions.
	 */
	private int scaledTileWidth;
	private int scaledTileHeight;

	private boolean retroGfx;

	/**
	 * The huge heart moves by the step values on every drawn frame and is turned off once its size
	 * reaches hugeHeartTargetSize or drops below it.
	 */
	private boolean hugeHeartActive;
	private double hugeHeartX;
	private double hugeHeartY;
	private double hugeHeartStepX;
	private double hugeHeartStepY;
	private double hugeHeartSize;
	private double hugeHeartStepSize;
	private double hugeHeartTargetSize;
	/**
	 * Bit 4 of this counter hides the lives display, so it blinks in runs of four counts.
	 */
	private int heartBlinkingCount;

	/**
	 * Elapsed-realtime window in milliseconds during which caveAnnouncementText fades in, holds,
	 * and fades out.
	 */
	private long caveAnnouncementStartTime;
	private long caveAnnouncementEndTime;
	private String caveAnnouncementText;

	private GameMode gameMode;

	private boolean secretCavePlayed;

	/**
	 * The four virtual-key rectangles, in order up, down, left, right, matching the drawBitmap
	 * calls in drawScreen.
	 */
	private transient Rect boundsRectOne = new Rect();

	private transient Rect boundsRectTwo = new Rect();

	private transient Rect boundsRectThree = new Rect();

	private transient Rect boundsRectFour = new Rect();

	private transient int[] caveColorPalette;
	private transient Paint caveClearedTitlePaint;
	private transient Paint shadowPaint;
	private transient Paint caveClearedGoldPaint;
	private transient Paint caveClearedDividerPaint;
	private transient Paint caveClearedTextPaint;
	private transient Paint caveClearedValuePaint;

	/**
	 * Destination rectangle for the d-pad control schemes.
	 */
	private transient Rect dpadRect = new Rect();
    private int rockfordDir;
    private transient Paint backgroundPaint;
    private int cameraX;
    private int cameraY;
    /**
     * Multiplies the wheel's alpha (by 255), its text size and its text offset, so at 1 the wheel
     * is fully opaque and full size.
     */
    private double inventoryRotationTime;

    /**
     * For 1000 ms after this elapsed-realtime stamp, the inventory wheel is drawn at alpha 64.
     */
    private long exploreModeLastScrollTimestamp;

    private transient Paint inventoryPaint;

	/**
	 * Selected inventory slot. Negative means none, since every use checks for >= 0. Slots, judged
	 * by the bitmaps drawn: 0 kick, 1 bomb, 2 push, 3 hammer, 4 rotation, 5 self-destruct.
	 */
	private int inventoryIndex;

    /**
     * Item counts per slot. A count of zero or less selects the disabled bitmap for kick, bomb,
     * hammer and rotation.
     */
    private final int[] inventory = new int[6];
	/**
	 * A set flag makes that slot blink in the wheel, using bit 8 of frameCount.
	 */
	private final boolean[] inventoryChanged = new boolean[6];

	private transient Paint inventoryTextPaint;
	private int logicFrameCount;
    /**
     * While the wheel is closing, the selected item slides from the start point toward the target
     * as 1 - inventoryRotationTime rises. For example, start x 100, target x 300 and rotation time
     * 0.25 give 100 + 200 * 0.75 = 250.
     */
    private int selectedInventoryItemStartX;
    private int selectedInventoryItemStartY;
    private int selectedInventoryItemTargetY;
    private int selectedInventoryItemTargetX;

	/**
	 * Paints the overlay of one frame: header counters, inventory, virtual controls,
	 * messages, the huge heart and the cave-cleared panel.
	 */
	private void drawScreen(Canvas canvas) {

		// Layout rectangles and points for the current screen size. They are read fresh each
		// frame.
		HudLayout metrics = renderer.getMetrics();

		// Used as the vertical reference for message placement: hint text at 1/6, status messages
		// at 1/3.
		int viewPortHeight = getCaveValue();

		// REPLACE drops any clip left from drawing the cave, so the overlay can cover the whole
		// canvas.
		canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);

		int timeLeft = getTimeLeft();

		// do gameover if no timeLeft or lives
		if (!gameOver && !caveCompleted && timeLeft == 0 && numLives == 0) {
			// Game over is flagged here only when time and lives are both zero and the palette
			// entry for this cave is zero. caveNum is taken as 1-based, so it must be at least 1.
			if (caveColorPalette[caveNum - 1] == 0) {
				gameOver = true;
			}
		}

		// In explore mode the header is never shown. In classic mode it is also hidden during the
		// after-cave panel.
		boolean hudVisible = !exploreCaveMode;
		if (GameMode.CLASSIC.equals(gameMode)) {
			hudVisible &= !SubState.AFTERCAVE.equals(subState);
		}

		if (hudVisible) {

			canvas.drawBitmap(renderer.getHudBackground(), null, metrics.getBoardRect(), null);

			int heartBlinkingCount = this.heartBlinkingCount;

			// draw labels

			// Score
			Point pointD = metrics.getPointD();
			canvas.drawText(String.valueOf(score), pointD.x, pointD.y, renderer.getLabelPaint());

			// and lives

			Point pointA = metrics.getPointA();

			// The lives count is drawn while bit 4 of the blink counter is clear. Counts 0 to 3
			// show it and 4 to 7 hide it. It is always shown once the game is completed.
			if ((heartBlinkingCount & 4) == 0 || gameCompleted) {
				canvas.drawBitmap(renderer.getHudHeart(), null, metrics.getHeaderRect(), null);
				canvas.drawText(String.valueOf(numLives), pointA.x, pointA.y, renderer.getLabelPaint());
			}

			// and timeLeft

			Point pointC = metrics.getPointC();

			// draw clock icon and timeleft
			if (caveCompleted || timeLeft >= 10 || (frameCount & 8) == 0) {
				canvas.drawBitmap(

					GameMode.CLASSIC.equals(gameMode) ? renderer.getHudClock() : renderer.getHudClockDisabled(),
						null, metrics.getLogoRect(), null);

				// The red paint is used when timeLeft is 10 or less, so exactly 10 is drawn
				// steadily but already red. Non-classic modes show the disabled clock and an
				// infinity sign instead of a number.
				TextPaint paint = caveCompleted ? renderer.getLabelPaint()
					: timeLeft > 10 ? renderer.getLabelPaint() : renderer.getRedPaint();
				canvas.drawText(GameMode.CLASSIC.equals(gameMode) ? String.valueOf(timeLeft) : "\u221e",
						pointC.x, pointC.y, paint);
			}

			// and diamond

			Point pointB = metrics.getPointB();

			canvas.drawBitmap(renderer.getHudDiamond(), null,
					numFramesSinceDiamondCollected < 2 ? metrics.getHeaderButtonHitRect()
							: metrics.getHeaderButtonRect()

					, null);

			// Diamonds still needed, clamped at zero. For example, 10 required and 12 held gives
			// -2, which is drawn as 0.
			int diamondAbove = diamondsRequired - haveDiamonds;

			canvas.drawText(String.valueOf(diamondAbove < 0 ? 0 : diamondAbove), pointB.x, pointB.y,
					renderer.getLabelPaint());

		}

		// Explore mode puts the play button in the panel slot. The zoom buttons reuse the sound
		// and pause button rectangles.
		if (exploreCaveMode) {
			canvas.drawBitmap(renderer.getPlayButton(), null, (metrics.getPanelRect()), null);

			if (Options.getInstance().isZoomEnabled()) {
				canvas.drawBitmap(renderer.getZoomPlusButton(), null, metrics.getSoundButtonRect(),
					null);

				canvas.drawBitmap(renderer.getZoomMinusButton(), null, metrics.getPauseButtonRect(),
					null);
			}

            // The explore hint blinks with bit 8 of frameCount and is drawn only when hints are
            // enabled.
            if (Options.getInstance().getHintsType() != 0
                    && (frameCount & 8) == 0) {
                drawTwoLineText(canvas, resources.getString(R.string.ExploreCaveModeLine1),
                        resources.getString(R.string.ExploreCaveModeLine2), viewPortHeight / 6);
            }
        } else if (inventoryIndex >= 0) {
			// While a tool is selected, the panel slot shows a blinking placeholder instead of the
			// pause button.
			if ((frameCount & 8) != 0) {						// blinking placeholder
				canvas.drawBitmap(renderer.getItemPlaceholderButton(), null, metrics.getPanelRect(), null);
			}
		} else if (isPlayable()) {
			canvas.drawBitmap(renderer.getPauseButton(), null, metrics.getPanelRect(), null);

			// Bomb, hammer and rotation shortcuts appear only while their counts are positive.
			if (inventory[1] > 0) {
                canvas.drawBitmap(renderer.getIconBomb(), null, metrics.getWheelRect(), null);
			}

			if (inventory[3] > 0) {
                canvas.drawBitmap(renderer.getIconHammer(), null, metrics.getWheelRect2(), null);
			}

			// rotation

			if (inventory[4] > 0) {
                canvas.drawBitmap(renderer.getIconRotation(), null, metrics.getWheelRect3(), null);
			}
		}

        // draw the inventory items of the wheel
		if (!isInventoryIdle()) {

            // Created once and reused. Its colour is copied from the label paint every frame, and
            // alpha and size are reset every frame.
            if (inventoryPaint == null) {
                inventoryPaint = new Paint();
            }

            inventoryPaint.setColor(renderer.getLabelPaint().getColor());

            if (SystemClock.elapsedRealtime() < exploreModeLastScrollTimestamp + 1000) {
                inventoryPaint.setAlpha(64);
            } else {
                inventoryPaint.setAlpha((int) (255 * inventoryRotationTime));
            }

            inventoryPaint.setTextSize((float) (renderer.getLabelPaint().getTextSize() * inventoryRotationTime));

            inventoryPaint.setTextAlign(Paint.Align.CENTER);

            // Scaling a copy keeps the point returned by metrics unchanged. The scaled point
            // offsets the count text from each button's top-left corner.
            Point textPoint = new Point(metrics.getCenterPoint());
            textPoint.x *= inventoryRotationTime;
            textPoint.y *= inventoryRotationTime;

            Bitmap inventoryButtonBitmap;
            Rect inventoryButtonRect;

            // Progress of the slide toward the target. Both branches give 1 when the rotation time
            // is zero.
            double inventoryRotationTimeInverse = 0 == inventoryRotationTime ? 1 : 1 - inventoryRotationTime;

            // Slots whose count changed blink. The others draw every frame. Each counted slot
            // picks the selected, normal or disabled bitmap, in that order of priority.
            if (!inventoryChanged[1] || (frameCount & 8) == 0) {
                if (1 == inventoryIndex) {
                    inventoryButtonBitmap = renderer.getInventoryBombSelectedButton();
                } else {
                    if (inventory[1] > 0) {
                        inventoryButtonBitmap = renderer.getInventoryBombButton();
                    } else {
                        inventoryButtonBitmap = renderer.getInventoryBombDisabledButton();
                    }
                }

                inventoryButtonRect = metrics.getLowerLeftRect(inventoryRotationTime);

                // While the wheel is not open, the selected item's rectangle is replaced by its
                // interpolated slide position. Its size then comes from the bitmap rather than the
                // layout.
                if (!isInventoryOpen() && 1 == inventoryIndex) {
                    inventoryButtonRect.left = selectedInventoryItemStartX + (int)((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
                    inventoryButtonRect.top = selectedInventoryItemStartY + (int)((selectedInventoryItemTargetY - selectedInventoryItemStartY) * inventoryRotationTimeInverse);
                    inventoryButtonRect.right = inventoryButtonRect.left + inventoryButtonBitmap.getWidth();
                    inventoryButtonRect.bottom = inventoryButtonRect.top + inventoryButtonBitmap.getHeight();
                }

                canvas.drawBitmap(inventoryButtonBitmap, null, inventoryButtonRect, inventoryPaint);

                String text = String.valueOf(inventory[1]);

                canvas.drawText(text, inventoryButtonRect.left + textPoint.x, inventoryButtonRect.top + textPoint.y, inventoryPaint);
            }

            if (!inventoryChanged[3] || (frameCount & 8) == 0) {
                if (3 == inventoryIndex) {
                    inventoryButtonBitmap = renderer.getInventoryHammerSelectedButton();
                } else {
                    if (inventory[3] > 0) {
                        inventoryButtonBitmap = renderer.getInventoryHammerButton();
                    } else {
                        inventoryButtonBitmap = renderer.getInventoryHammerDisabledButton();
                    }
                }

                inventoryButtonRect = metrics.getLeftRect(inventoryRotationTime);

                if (!isInventoryOpen() && 3 == inventoryIndex) {
                    inventoryButtonRect.left = selectedInventoryItemStartX + (int)((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
                    inventoryButtonRect.top = selectedInventoryItemStartY + (int)((selectedInventoryItemTargetY - selectedInventoryItemStartY) * inventoryRotationTimeInverse);
                    inventoryButtonRect.right = inventoryButtonRect.left + inventoryButtonBitmap.getWidth();
                    inventoryButtonRect.bottom = inventoryButtonRect.top + inventoryButtonBitmap.getHeight();
                }

                canvas.drawBitmap(inventoryButtonBitmap, null, inventoryButtonRect, inventoryPaint);

                String text = String.valueOf(inventory[3]);

                canvas.drawText(text, inventoryButtonRect.left + textPoint.x, inventoryButtonRect.top + textPoint.y, inventoryPaint);
            }

            if (!inventoryChanged[4] || (frameCount & 8) == 0) {
                if (4 == inventoryIndex) {
                    inventoryButtonBitmap = renderer.getInventoryRotationSelectedButton();
                } else {
                    if (inventory[4] > 0) {
                        inventoryButtonBitmap = renderer.getInventoryRotationButton();
                    } else {
                        inventoryButtonBitmap = renderer.getInventoryRotationDisabledButton();
                    }
                }

                inventoryButtonRect = metrics.getLowerRect(inventoryRotationTime);

                if (!isInventoryOpen() && 4 == inventoryIndex) {
                    inventoryButtonRect.left = selectedInventoryItemStartX + (int)((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
                    inventoryButtonRect.top = selectedInventoryItemStartY + (int)((selectedInventoryItemTargetY - selectedInventoryItemStartY) * inventoryRotationTimeInverse);
                    inventoryButtonRect.right = inventoryButtonRect.left + inventoryButtonBitmap.getWidth();
                    inventoryButtonRect.bottom = inventoryButtonRect.top + inventoryButtonBitmap.getHeight();
                }

                canvas.drawBitmap(inventoryButtonBitmap, null, inventoryButtonRect, inventoryPaint);

                String text = String.valueOf(inventory[4]);

                canvas.drawText(text, inventoryButtonRect.left + textPoint.x, inventoryButtonRect.top + textPoint.y, inventoryPaint);
            }

            // Push and self-destruct have no count, no disabled bitmap and no change blink, so
            // they are always drawn.
            if (2 == inventoryIndex) {
                inventoryButtonBitmap = renderer.getInventoryPushSelectedButton();
            } else {
                inventoryButtonBitmap = renderer.getInventoryPushButton();
            }

            inventoryButtonRect = metrics.getUpperRect(inventoryRotationTime);

            if (!isInventoryOpen() && 2 == inventoryIndex) {
                inventoryButtonRect.left = selectedInventoryItemStartX + (int)((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
                inventoryButtonRect.top = selectedInventoryItemStartY + (int)((selectedInventoryItemTargetY - selectedInventoryItemStartY) * inventoryRotationTimeInverse);
                inventoryButtonRect.right = inventoryButtonRect.left + inventoryButtonBitmap.getWidth();
                inventoryButtonRect.bottom = inventoryButtonRect.top + inventoryButtonBitmap.getHeight();
            }

            canvas.drawBitmap(inventoryButtonBitmap, null, inventoryButtonRect, inventoryPaint);

            Bitmap bitmap;

            // Kick has a disabled state but no count text.
            if (inventoryIndex == 0) {
                bitmap = renderer.getInventoryKickSelectedButton();
            } else {
                if (inventory[0] > 0) {
                    bitmap = renderer.getInventoryKickButton();
                } else {
                    bitmap = renderer.getInventoryKickDisabledButton();
                }
            }

            Rect rect = metrics.getCenterRect(inventoryRotationTime);

            if (!isInventoryOpen() && inventoryIndex == 0) {
                rect.left = selectedInventoryItemStartX + (int) ((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
                rect.top = selectedInventoryItemStartY + (int) ((selectedInventoryItemTargetY - selectedInventoryItemStartY) * inventoryRotationTimeInverse);

                rect.right = rect.left + bitmap.getWidth();
                rect.bottom = rect.top + bitmap.getHeight();
            }

            canvas.drawBitmap(bitmap, null, rect, inventoryPaint);

            if (5 == inventoryIndex) {
                inventoryButtonBitmap = renderer.getInventorySelfdestructSelectedButton();
            } else {
                inventoryButtonBitmap = renderer.getInventorySelfdestructButton();
            }

            inventoryButtonRect = metrics.getTopLeftRect(inventoryRotationTime);

            if (!isInventoryOpen() && 5 == inventoryIndex) {
                inventoryButtonRect.left = selectedInventoryItemStartX + (int)((selectedInventoryItemTargetX - selectedInventoryItemStartX) * inventoryRotationTimeInverse);
                inventoryButtonRect.top = selectedInventoryItemStartY + (int)(inventoryRotationTimeInverse * (selectedInventoryItemTargetY - selectedInventoryItemStartY));
                inventoryButtonRect.right = inventoryButtonRect.left + inventoryButtonBitmap.getWidth();
                inventoryButtonRect.bottom = inventoryButtonRect.top + inventoryButtonBitmap.getHeight();
            }

            canvas.drawBitmap(inventoryButtonBitmap, null, inventoryButtonRect, inventoryPaint);

		} else if (hudVisible && inventoryIndex >= 0) {
            Bitmap bitmap = null;
            String text = null;
            boolean drawLeftArrow = false, drawRightArrow = false, drawUpArrow = false, drawDownArrow = false;

            switch (inventoryIndex) {
                case 0:
                    bitmap = renderer.getInventoryKickSelectedButton();
                    drawLeftArrow = true;
                    drawRightArrow = true;
                    break;
                case 1:
                    bitmap = renderer.getInventoryBombSelectedButton();
                    text = String.valueOf(inventory[1]);
                    drawLeftArrow = drawUpArrow = drawRightArrow = drawDownArrow = true;
                    break;
                case 2:
                    bitmap = renderer.getInventoryPushSelectedButton();
                    drawLeftArrow = drawUpArrow = drawRightArrow = drawDownArrow = true;
                    break;
                case 3:
                    bitmap = renderer.getInventoryHammerSelectedButton();
                    text = String.valueOf(inventory[3]);
                    drawLeftArrow = drawUpArrow = drawRightArrow = drawDownArrow = true;
                    break;
                case 4:
                    bitmap = renderer.getInventoryRotationSelectedButton();
                    text = String.valueOf(inventory[4]);
                    drawLeftArrow = drawRightArrow = true;
                    break;
                case 5:
                    // The self-destruct icon and its countdown blink together. When hidden, the
                    // bitmap stays null, so nothing in this block is drawn.
                    if ((frameCount & 8) != 0) {
                        bitmap = renderer.getInventorySelfdestructSelectedButton();
                        text = String.valueOf(selfDestructCountDown);
                    }
                    break;
            }

            if (bitmap != null) {
                Rect rect = metrics.getContentRect();

                canvas.drawBitmap(bitmap, null, rect, null);

                if (text != null) {
                    Point point = metrics.getCenterPoint();
                    if (inventoryTextPaint == null) {
                        inventoryTextPaint = new Paint(renderer.getLabelPaint());
                        inventoryTextPaint.setTextAlign(Paint.Align.CENTER);
                    }

                    canvas.drawText(text, rect.left + point.x, rect.top + point.y, inventoryTextPaint);
                }

                // Saves the matrix so the zoom applies only to the arrows around Rockford. The
                // restore after them keeps the later HUD drawing unscaled.
                canvas.save();

                if (Options.getInstance().isZoomEnabled()) {
                    // zoom the arrows around Rockford
                    float zoom = (float) getZoomFactor();
                    canvas.scale(zoom, zoom);
                }

                // Arrow distance from Rockford's centre: an eighth of the smaller screen side,
                // plus a pulse.
                int cursorDistance = Math.min(metrics.getWidth() / 8, metrics.getHeight() / 8);

                // pulsing offset of the arrows
                int wobble = (int) (Math.cos(2 * Math.PI * ((logicFrameCount & 0xf) / 16.0)) * 8.0);

                cursorDistance += wobble;

                // Screen centre of Rockford's tile. For example, x tile 5, tile width 32 and
                // cameraX 100 give 160 - 100 + 16 = 76.
                int centerX = rockfordX * scaledTileWidth - cameraX + scaledTileWidth / 2;
                int centerY = rockfordY * scaledTileHeight - cameraY + scaledTileHeight / 2;

                // Created lazily with alpha 128, so the arrows are half transparent.
                if (backgroundPaint == null) {
                    backgroundPaint = new Paint();
                    backgroundPaint.setAlpha(128);
                }

                if (drawLeftArrow) {
                    Bitmap arrowLeft = renderer.getArrowLeft();
                    canvas.drawBitmap(arrowLeft,
                            centerX - cursorDistance - arrowLeft.getWidth() / 2,
                            centerY - arrowLeft.getHeight() / 2, backgroundPaint);
                }

                if (drawRightArrow) {
                    Bitmap arrowRight = renderer.getArrowRight();
                    canvas.drawBitmap(arrowRight,
                            centerX + cursorDistance - arrowRight.getWidth() / 2,
                            centerY - arrowRight.getHeight() / 2, backgroundPaint);
                }

                if (drawUpArrow) {
                    Bitmap arrowUp = renderer.getArrowUp();
                    canvas.drawBitmap(arrowUp,
                            centerX - arrowUp.getWidth() / 2,
                            centerY - cursorDistance - arrowUp.getHeight() / 2, backgroundPaint);
                }

                if (drawDownArrow) {
                    Bitmap arrowDown = renderer.getArrowDown();
                    canvas.drawBitmap(arrowDown,
                            centerX - arrowDown.getWidth() / 2,
                            centerY + cursorDistance - arrowDown.getHeight() / 2, backgroundPaint);
                }

                canvas.restore();

                Bitmap arrow360 = renderer.getArrow360();

                // Takes the square running from y = width to y = 2 * width, which is the second
                // square frame of a vertical strip bitmap.
                Rect src = new Rect(0, arrow360.getWidth(), arrow360.getWidth(), arrow360.getWidth() * 2);

                Rect dst = new Rect();

                // Places the rotate arrow below and to the left of the tool icon. It shifts by the
                // same wobble as the direction arrows.
                dst.left = rect.left - arrow360.getWidth() - wobble;
                dst.top = rect.bottom + wobble;
                dst.right = dst.left + arrow360.getWidth();
                dst.bottom = dst.top + arrow360.getWidth();

                canvas.drawBitmap(arrow360, src, dst, null);

                // The cancel hint appears only when hints are on and rockfordDir is 0.
                if (Options.getInstance().getHintsType() != 0 && rockfordDir == 0) {
                    drawTwoLineText(canvas, resources.getString(R.string.TapToCancel), null, canvas.getHeight() / 3);
                }
            }
        }

		// Controls are also drawn while a hint is shown. In that case they are forced to their
		// unpressed images.
		if (canControlRockford() || hasHint()) {

			ControlType controlType = Options.getInstance().getControlType();

			if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)
				|| ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
				boolean idle = !hasHint();

				canvas.drawBitmap(renderer.getVirtualKeyUp(keyUp & idle), null, boundsRectOne, null);
				canvas.drawBitmap(renderer.getVirtualKeyDown(keyDown & idle), null, boundsRectTwo, null);
				canvas.drawBitmap(renderer.getVirtualKeyLeft(keyLeft & idle), null, boundsRectThree, null);
				canvas.drawBitmap(renderer.getVirtualKeyRight(idle & keyRight), null, boundsRectFour, null);

			} else if (ControlType.DPAD_RIGHT_HANDED.equals(controlType)
				|| ControlType.DPAD_LEFT_HANDED.equals(controlType)) {

				Bitmap dpad = renderer.getVirtualDpad();

				// Only one d-pad direction can be highlighted, checked in the order up, down,
				// left, right.
				if (!hasHint()) {
					if (keyUp) {
						dpad = renderer.getVirtualDpadNorth();
					} else if (keyDown) {
						dpad = renderer.getVirtualDpadSouth();
					} else if (keyLeft) {
						dpad = renderer.getVirtualDpadWest();
					} else if (keyRight) {
						dpad = renderer.getVirtualDpadEast();
					}
				}

				canvas.drawBitmap(dpad, null, dpadRect, null);
			}
		}

		if (gameOver) {
			drawTwoLineText(canvas, resources.getString(R.string.GameOver), null, viewPortHeight / 3);
		} else {

			if (!caveCompleted && timeLeft <= 0) {
				drawTwoLineText(canvas, resources.getString(R.string.OutOfTime), null, viewPortHeight / 3);
			} else if (caveCompleted) {
				// The bonus message is shown only if caves remain after this one, the secret cave
				// has not been played and the score has reached the pack limit. Otherwise the call
				// is made with a null first line.
				drawTwoLineText(canvas,
					(caveNum < cavePack.getCount() && !secretCavePlayed && score >= cavePack.getLimit())
						? resources.getString(R.string.BonusCaveUnlocked) : null, null, viewPortHeight / 3);
			}

		}

		long now = SystemClock.elapsedRealtime();

		if (now >= caveAnnouncementStartTime && now <= caveAnnouncementEndTime) {

			// Seconds since the announcement began. It fades in over the first second, holds full
			// until 4 s, then fades out. For example, t = 0.5 gives alpha 127 and t = 4.5 gives
			// alpha 127.
			double t = (now - caveAnnouncementStartTime) / 1000D;
			double fadePeriod = 1;

			double alpha;

			if (t < fadePeriod) {
				alpha = t / fadePeriod;
			} else if (t > 4.0) {
				alpha = 1 - (t - 4.0) / fadePeriod;
			} else {
				alpha = 1;
			}

			// A fresh copy per frame, so changing alpha and removing the shadow leave the shared
			// centre paint untouched.
			TextPaint paint = new TextPaint(renderer.getCenterPaint());
			paint.setAlpha((int) (alpha * 255));
			paint.setShadowLayer(0, 0, 0, 0);


			// Resets the clip again before drawing the announcement across the full canvas.
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);

			canvas.drawText(caveAnnouncementText, canvas.getWidth() / 2, canvas.getHeight() / 4, paint);

		}

		drawCollectedItems(canvas);

		drawFlyingScores(canvas);

		if (!retroGfx) {

			// The heart advances once per drawn frame. It is not drawn, and its state is not
			// advanced, in retro graphics mode.
			if (hugeHeartActive) {

				hugeHeartX += hugeHeartStepX;
				hugeHeartY += hugeHeartStepY;
				hugeHeartSize += hugeHeartStepSize;

				// The heart stops when its size shrinks to or below the target size. Otherwise it
				// is drawn centred on hugeHeartX and hugeHeartY at its scaled size.
				if (hugeHeartSize <= hugeHeartTargetSize) {
					hugeHeartActive = false;
				} else {
					Bitmap hugeHeart = renderer.getHugeHeart();

					int hgW = (int) (hugeHeartSize * hugeHeart.getWidth());
					int hgH = (int) (hugeHeartSize * hugeHeart.getHeight());

					Rect heartRect = new Rect();

					heartRect.left = (int) (hugeHeartX - hgW / 2);
					heartRect.right = heartRect.left + hgW;
					heartRect.top = (int) (hugeHeartY - hgH / 2);
					heartRect.bottom = heartRect.top + hgH;

					canvas.drawBitmap(hugeHeart, null, heartRect, null);

				}

			}

		}

		// draw after cave
		if (SubState.AFTERCAVE.equals(subState) && GameMode.CLASSIC.equals(gameMode)) {

			// The panel paints are created once on first use and kept for later frames.
			if (caveClearedTitlePaint == null) {
				caveClearedTitlePaint = new Paint(renderer.getMonospacePaint());
			}

			if (caveClearedTextPaint == null) {
				caveClearedTextPaint = new Paint(renderer.getSansPaint());
				caveClearedTextPaint.setTextAlign(Paint.Align.LEFT);
			}

			if (caveClearedValuePaint == null) {
				caveClearedValuePaint = new Paint(caveClearedTextPaint);
				caveClearedValuePaint.setTextAlign(Paint.Align.RIGHT);
			}

			if (caveClearedGoldPaint == null) {
				caveClearedGoldPaint = new Paint();
				caveClearedGoldPaint.setColor(0xffcc3300);
			}

			if (shadowPaint == null) {
				shadowPaint = new Paint();
				shadowPaint.setColor(0xffff9000);
			}

			if (caveClearedDividerPaint == null) {
				caveClearedDividerPaint = new Paint();
				caveClearedDividerPaint.setColor(0xff808080);
			}

			// Bold is reset here because the score line turns it on at the end of each frame.
			// Without this reset, every line after the first frame would be bold.
			caveClearedTextPaint.setFakeBoldText(false);
			caveClearedValuePaint.setFakeBoldText(false);

			Bitmap bitmap = renderer.getAftercaveBitmap();

			// Text heights come from measuring a sample string with each paint.
			int textH = BitmapCache.measureTextHeight("Xyp", caveClearedTitlePaint);

			int lineSep = BitmapCache.measureTextHeight("Xyp", caveClearedTextPaint) * 3 / 2;

			// Panel height is the title, two half-title gaps, two 1-pixel rules and five text
			// lines, plus a quarter for margins. For example, titles of 20 and lines of 15 give 20
			// + 20 + 2 + 75 = 117, and adding 29 gives 146.
			int contentH = textH
				+ textH / 2 * 2
				+ 1 + 1
				+ lineSep * 5;

			contentH += contentH * 2 / 8;

			Rect r = new Rect();
			// The panel takes its width from the bitmap and its height from the content, and is
			// centred on the screen.
			r.left = (metrics.getWidth() - bitmap.getWidth()) / 2;
			r.right = r.left + bitmap.getWidth();
			r.top = (metrics.getHeight() - contentH) / 2;
			r.bottom = r.top + contentH;

			canvas.drawBitmap(bitmap, null, r, null);

			// The inset is one eighth of the panel height on each side. Together the two sides use
			// the quarter added to the content height.
			int margin = (r.bottom - r.top) / 8;

			r.left += margin;
			r.right -= margin;
			r.top += margin;
			r.bottom -= margin;

			int titleH = BitmapCache.measureTextHeight("Xyp", caveClearedTitlePaint);

			// xOffset holds the running y baseline as rows are laid out from top to bottom.
			int xOffset = r.top + titleH;

			canvas.drawText(resources.getString(R.string.CaveCleared), metrics.getWidth() / 2, xOffset,
				caveClearedTitlePaint);

			xOffset += titleH / 2;

			// Two adjacent 1-pixel lines form the rule under the title.
			canvas.drawLine(r.left, xOffset, r.right, xOffset, caveClearedGoldPaint);

			xOffset += 1;

			canvas.drawLine(r.left, xOffset, r.right, xOffset, shadowPaint);

			xOffset += 1;

			xOffset += titleH / 2;

			lineSep = BitmapCache.measureTextHeight("Xyp", caveClearedTextPaint) * 3 / 2;

			xOffset += lineSep;

			// Labels are left-aligned at the inner left edge and values are right-aligned at the
			// inner right edge.
			canvas.drawText(resources.getString(R.string.Time), r.left, xOffset, caveClearedTextPaint);

			canvas.drawText(String.valueOf(timeLeft), r.right, xOffset, caveClearedValuePaint);

			xOffset += lineSep;

			canvas.drawText(resources.getString(R.string.Lives), r.left, xOffset, caveClearedTextPaint);

			canvas.drawText(String.valueOf(numLives), r.right, xOffset, caveClearedValuePaint);

			xOffset += lineSep;

			canvas.drawLine(r.left, xOffset, r.right, xOffset, caveClearedDividerPaint);

			xOffset += lineSep;

			// The score row is bold. The next frame resets bold at the top of this block.
			caveClearedTextPaint.setFakeBoldText(true);
			caveClearedValuePaint.setFakeBoldText(true);

			canvas.drawText(resources.getString(R.string.Score), r.left, xOffset, caveClearedTextPaint);

			canvas.drawText(String.valueOf(score), r.right, xOffset, caveClearedValuePaint);

		}

		// The hint is drawn last so it appears above everything else on the overlay.
		if (hasHint()) {
			currentHint.draw(canvas, this, 1);
		}

	}

}

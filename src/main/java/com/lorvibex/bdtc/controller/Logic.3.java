/*
 * Draws one frame of the cave onto an Android Canvas from the state held in this class's fields: a
 * grid of tile codes and per-cell flags with a fixed row stride of 40, camera offsets, Rockford's
 * cell, direction and animation table, and several frame counters. renderScene paints in a fixed
 * order: it clears the canvas and draws an optional tiled photo, then an optional background under
 * flagged tiles, the tile grid with sub-pixel movement offsets, deferred overlay tiles, Rockford,
 * and finally an unscaled half-tile mask. Rockford's sprite sheet is chosen by comparing the
 * current animation array by reference against the static frame tables. Transient fields come back
 * null or zero after deserialization, so the renderer, cave pack, animator and paints must be set
 * again before drawing.
 */
package com.lorvibex.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.display.Display;
import com.lorvibex.bdtc.hints.HintCatalog;
import com.lorvibex.bdtc.model.Options;
import com.lorvibex.bdtc.model.TileDrawItem;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

/**
 * Serializable, so the non-transient game state can be saved and restored; the final Random is
 * serialized along with it.
 */
public final class Logic implements Serializable {

    private int backgroundCount;
    /**
     * Pixel offset of the view's top-left corner into the cave. A negative value places grid
     * column or row 0 that many pixels inside the screen instead of scrolling.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Rockford's grid cell; renderScene multiplies these by the scaled tile size to get screen
     * pixels.
     */
    private int rockfordX, rockfordY;
    private boolean rockfordAlive;
    private boolean rockfordMoving;
    /**
     * Direction code for Rockford's sub-pixel slide: 0 still, 1 up, 2 right, 3 down, 4 left, as
     * the switch in renderScene reads it.
     */
    private int rockfordDir;
    /**
     * Scaled tile size in pixels; both grid loops step by these amounts, and camera offsets are
     * divided by them to find the first visible cell.
     */
    private int scaledTileHeight;
    private int scaledTileWidth;
    private int scaledScreenWidth;
    private int scaledScreenHeight;
    /**
     * When set, each cell whose frame is 42 queues a deferred overlay of tile 8 on three of every
     * four logic frames.
     */
    private boolean rockfordMovingOnDirt;
    /**
     * Transient, so it is zero after deserialization. When positive in retro mode, tile 0 is drawn
     * behind flagged tiles.
     */
    private transient int bonusCaveOffset;
    private boolean caveCompleted;
    /**
     * Rockford sprite size. Its height exceeds the tile height by the amount the sprite is raised,
     * so the sprite's bottom stays on the tile's bottom edge.
     */
    private int scaledRockfordHeight;
    private int scaledRockfordWidth;
    /**
     * Drives the crystal wave frames and the retro cave-completed frames, separately from
     * logicFrameCount.
     */
    private int frameCount;
    private boolean retroGfx;
    private boolean caveMasked;
    private boolean exploreCaveMode;
    /**
     * Row-major visibility flags, caveMaskedArrayWidth by caveMaskedArrayHeight, one per half-tile
     * mask cell; the mask loop wraps both indices, so the pattern repeats across the screen.
     */
    private boolean caveMaskedArray[];
    private int caveMaskedArrayWidth;
    private int caveMaskedArrayHeight;
    /**
     * Bounds for the grid loops. They must not exceed 40, because cells are indexed as y * 40 + x.
     */
    private int caveWidth;
    private int caveHeight;

    private transient View view;
    private transient Context context;
    private transient Resources resources;
    private transient BitmapCache renderer;
    private transient Display soundPlayer;
    private transient ItemSource cavePack;


    private int caveNum;
    /**
     * The low two bits give the sub-step within a four-frame move, and the value shifted right by
     * 2 gives the tile animation step.
     */
    private int logicFrameCount;

    /**
     * COVER draws the mask even when caveMasked is false, and it inverts every mask cell's
     * visibility.
     */
    private SubState subState;
    /**
     * Indexes rockfordAnimation and, when a cave is completed outside retro mode, bounceOffsets.
     */
    private int animationIndex;
    /**
     * Recomputed at the start of every render from magicWallActive, so a saved value is never read
     * before it is reset.
     */
    private int magicWallTile;
    private boolean magicWallActive;

    private transient HintCatalog currentHint;
    /**
     * SystemClock.elapsedRealtime milliseconds before which no new space effect may start.
     */
    private long nextSpaceAbstractShitAllowedTime;
    /**
     * Incremented once per renderScene call; nothing here resets it.
     */
    private int numFramesSinceDiamondCollected;
    private boolean outboxActivated;
    /**
     * Compared by reference against the static frame tables to pick Rockford's sprite sheet, so it
     * must hold one of those arrays, not a copy.
     */
    private int[] rockfordAnimation;

    /**
     * In retro mode, picks the left or the right walking image for the walking and cave-completed
     * animations.
     */
    private transient boolean alternateSpriteActive; // for retro walking alternate images:

    /**
     * Advanced once per renderScene call while the effect cell is visible, not once per logic
     * frame.
     */
    private int spaceAbstractShitFrameIndex;
    /**
     * -1 in both coordinates means no space effect is running, because no grid cell matches it.
     */
    private int spaceAbstractShitX = -1;

    private int spaceAbstractShitY = -1;


    // colours
    private transient Paint paint;
    private transient Paint caveClearedGoldPaint;
    private transient Paint caveClearedTitlePaint;
    private transient Paint caveClearedTextPaint;
    private transient Paint caveClearedValuePaint;
    /** Random number generator*/
    private final Random random = new Random();

    /** Tiles that get the background drawn behind them */
    private static final boolean[] TILE_ANIM_FLAGS = {true, true, false, false, true, true, true, true, false, true, true,
            true, true, true, true, true, true, false, true, true, true, true, true, true, true, true, false, false,
            false, false, true, true, true, true, true, true, true, false, false, false, false, true, true, true, false,
            true};

    /**
     * Counts up from 0 to 7 and back down to 1, so cycling through its 14 entries plays a
     * ping-pong sequence with no repeated end frame.
     */
    private static final byte[] pingPongFrames = {0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Sixteen entries that step through values 0 to 3.
     */
    private static final int[] rampSteps = {0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};

    /**
     * Per-cell flags in the same 40-stride layout as caveObjects. Bit 0x100 marks a moving tile
     * and the low four bits hold its direction code, 0 to 4.
     */
    private short[] caveFlags = new short[40 * 40];
    private byte[] caveObjects = new byte[40 * 40];


    /**
     * Grid index deltas for direction codes 0 to 4 at a row stride of 40: none, up (-40), right
     * (+1), down (+40), left (-1).
     */
    private static final int[] xydir = {0, -40, 1, 40, -1};

    /**
     * Single-bit masks for bits 0 to 15, so bits[n] == 1 << n.
     */
    private static final int[] bits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};

    private transient Paint backgroundPaint;
    private transient Paint inventoryPaint;
    private transient Paint borderPaint;
    private transient Vibrator vibrator;
    private transient ScreenController animator;
    /**
     * Transient with an initializer. Deserialization does not run field initializers, so this is
     * null after a restore until it is assigned again.
     */
    private transient Rect boundsRectOne = new Rect();
    private transient Paint caveClearedDividerPaint;
    private transient Paint overlayPaint;

    /**
     * Renders the whole scene. showRockford controls whether the player sprite is drawn. A
     * non-negative replacementTile is drawn in place of frames 42 and 45; a negative value keeps
     * those frames.
     */
    private void renderScene(Canvas canvas, boolean showRockford, int replacementTile) {
        long now = SystemClock.elapsedRealtime();

        int screenResX = scaledScreenWidth;
        int screenResY = scaledScreenHeight;
        // Later draws replace the clip with their own cell rectangle, so the clip is reset to the
        // full canvas first; without this, the previous frame's last clip would restrict the
        // clear.
        canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);


        // Retro mode never uses the photo. Without a photo, a solid colour clears the canvas
        // instead.
        Bitmap bitmapPhoto = retroGfx ? null : renderer.getOutOfCaveBitmap();
        if (bitmapPhoto == null) {
            canvas.drawColor(retroGfx ? 0xff000000 : 0xff002030);
        }
        boolean hasBeenRotatedThisFrame = isRotating();
        // Sliding of moving tiles is suppressed while a hint shows, while rotating, and on every
        // fourth logic frame (logicFrameCount & 3 == 3), where the offset would be zero anyway.
        boolean showTileWorldAnim = !hasHint() && !hasBeenRotatedThisFrame && 3 != (logicFrameCount & 3);
        int xStart;
        int gridStartX;
        // Example with a 32-pixel tile: cameraX = 70 gives gridStartX 2 and xStart -6; cameraX =
        // -16 gives gridStartX 0 and xStart 16.
        if (cameraX < 0) {
            xStart = -cameraX;
            gridStartX = 0;
        } else {
            xStart = -(cameraX % scaledTileWidth);
            gridStartX = cameraX / scaledTileWidth;
        }
        int yStart;
        int gridStartY;
        if (cameraY < 0) {
            yStart = -cameraY;
            gridStartY = 0;
        } else {
            yStart = -(cameraY % scaledTileHeight);
            gridStartY = cameraY / scaledTileHeight;
        }
        // During rotation the whole cave may come into view, so drawing restarts at cell 0.
        // Example: gridStartX 2 and xStart -6 become gridStartX 0 and xStart -70, which is
        // -cameraX.
        if (hasBeenRotatedThisFrame) {
            for (; gridStartX > 0; --gridStartX) {
                xStart -= scaledTileWidth;
            }
            for (; gridStartY > 0; --gridStartY) {
                yStart -= scaledTileHeight;
            }
            animator.load();
        }

        // apply zoom if enabled
        canvas.save();
        Options opt = Options.getInstance();
        // The zoom scale applies to the photo, tiles, Rockford and hint until the outer restore;
        // the mask drawn afterwards is not scaled.
        if (opt.isZoomEnabled()) {
            float scale = (float) getZoomFactor();
            canvas.scale(scale, scale);
        }


        // The photo scrolls at half the camera speed and is wrapped to start at or left of 0.
        // Example: cameraX -100 and width 64 give 50, then 50 % 64 = 50, then -14.
        if (bitmapPhoto != null) {
            int photoStartX = (-cameraX) / 2;
            int photoStartY = (-cameraY) / 2;

            photoStartX %= bitmapPhoto.getWidth();
            while (photoStartX > 0) { // guarantee everything starts off-screen
                photoStartX -= bitmapPhoto.getWidth();
            }
            photoStartY %= bitmapPhoto.getHeight();
            while (photoStartY > 0) {
                photoStartY -= bitmapPhoto.getHeight();
            }
            // Tiles the photo in rows and columns until it covers the scaled screen size.
            while (photoStartY < scaledScreenHeight) {
                int startX = photoStartX;
                while (startX < scaledScreenWidth) {
                    canvas.drawBitmap(bitmapPhoto, startX, photoStartY, null);
                    startX += bitmapPhoto.getWidth();
                }
                photoStartY += bitmapPhoto.getHeight();
            }
        }
        // sentinel colour: draw background tiles instead of a plain colour
        int bgColor = 0xffdddd99;


        int posX;
        int posY;
        int curGridX;
        int curGridY;
        // Local copies shadow the fields for the rest of the method.
        int cameraX = this.cameraX;
        int cameraY = this.cameraY;

        // In retro bonus caves, tile 0 is still drawn behind flagged tiles.
        boolean bonusBrickGreen = retroGfx && bonusCaveOffset > 0;

        // The rotation is nested inside the zoom save, and frames 42 and 45 are replaced by frame
        // 0 while rotating.
        if (hasBeenRotatedThisFrame) {
            replacementTile = 0;
            canvas.save();
            canvas.rotate(currentRotationAngle(), scaledScreenWidth / 2, scaledScreenHeight / 2);
        }
        // background behind the tiles that need one
        if (backgroundCount != 0
                || !retroGfx || bonusBrickGreen) {
            // Fade level: shade = 64 * backgroundCount, capped at 255. Example: 1 gives grey 64, 4
            // gives 256, clamped to 255. A non-zero count replaces the sentinel, so flagged cells
            // are filled with a flat colour.
            if (backgroundCount != 0) {
                int shade = 64 * backgroundCount;
                if (shade > 255) {
                    shade = 255;
                }
                bgColor = 0xff000000 | (shade << 16) | (shade << 8) | shade;
            }
            int bgStartX;
            int bgGridStartX;
            if (cameraX < 0) {
                bgStartX = -cameraX;
                bgGridStartX = 0;
            } else {
                bgStartX = -(cameraX % scaledTileWidth);
                bgGridStartX = cameraX / scaledTileWidth;
            }
            int bgStartY;
            int bgGridStartY;
            if (cameraY < 0) {
                bgStartY = -cameraY;
                bgGridStartY = 0;
            } else {
                bgStartY = -(cameraY % scaledTileHeight);
                bgGridStartY = cameraY / scaledTileHeight;
            }

            boolean groupCamera = isRotating();
            if (groupCamera) {
                for (; bgGridStartX > 0; --bgGridStartX) {
                    bgStartX -= scaledTileWidth;
                }
                for (; bgGridStartY > 0; --bgGridStartY) {
                    bgStartY -= scaledTileHeight;
                }
            }
            // While rotating, only the cave size stops the loops; otherwise drawing stops at the
            // screen edge.
            int xLimit = groupCamera ? Integer.MAX_VALUE : screenResX;
            int yLimit = groupCamera ? Integer.MAX_VALUE : screenResY;
            for (posY = bgStartY, curGridY = bgGridStartY; posY < yLimit && curGridY < caveHeight; curGridY++, posY += scaledTileHeight) {
                // Row-major index into the 40-stride grid for the first visible cell of this row.
                int offsetVal = (curGridY * 40) + bgGridStartX;
                for (posX = bgStartX, curGridX = bgGridStartX; posX < xLimit && curGridX < caveWidth; curGridX++, posX += scaledTileWidth) {
                    // The post-increment happens before the range check, so the continue still
                    // advances to the next cell; flags for this cell are therefore read at
                    // offsetVal - 1.
                    int tile = caveObjects[offsetVal++];
                    if (tile < 0 || tile >= 46) {
                        Log.w("BDTC", "found invalid tile: " + tile);
                        continue;
                    }
                    if(TILE_ANIM_FLAGS[tile]) {
                        // The sentinel still being in place means backgroundCount is 0, so tile 0
                        // is drawn instead of a flat colour.
                        if (bgColor != 0xffdddd99) {
                            canvas.clipRect(posX, posY, posX + scaledTileWidth, posY + scaledTileHeight, Region.Op.REPLACE);
                            canvas.drawColor(bgColor);
                        } else if (!retroGfx || bonusBrickGreen) {
                            drawTile(canvas, 0, posX, posY, false, caveFlags[offsetVal - 1], curGridX, curGridY);
                        }
                    }
                }
            }
        }

        // Filled fresh each call with items drawn after the whole grid, so they sit on top of
        // neighbouring tiles.
        ArrayList<TileDrawItem> delayedDraw = new ArrayList<TileDrawItem>();
        // Cells holding 26 take this frame, which is 26 when the magic wall is active and 2
        // otherwise.
        magicWallTile = magicWallActive ? 26 : 2;


        // When shownOutbox is true, cells whose frame is 34 draw this bitmap instead of a normal
        // tile.
        Bitmap crystal = outboxActivated ? cavePack.getLargeThumbnail(caveNum, renderer) : cavePack.getThumbnail(caveNum, renderer);
        boolean shownOutbox = (crystal != renderer.getOutboxClosedTile(retroGfx)) && (crystal != renderer.getOutboxOpenedTile(retroGfx));

        int xLimit = hasBeenRotatedThisFrame ? Integer.MAX_VALUE : screenResX;
        int yLimit = hasBeenRotatedThisFrame ? Integer.MAX_VALUE : screenResY;
        // Main pass; offsetVal is incremented while reading flags, so offsetVal - 1 is the current
        // cell inside this loop.
        for (posY = yStart, curGridY = gridStartY; posY < yLimit && curGridY < caveHeight; curGridY++, posY += scaledTileHeight) {
            int offsetVal = (curGridY * 40) + gridStartX;
            for (posX = xStart, curGridX = gridStartX; posX < xLimit && curGridX < caveWidth; curGridX++, posX += scaledTileWidth) {
                int tile = caveObjects[offsetVal];
                short hintFlag = caveFlags[offsetVal++];
                // Tile 8 is only queued here; it is drawn after the grid pass.
                if (8 == tile) {
                    delayedDraw.add(new TileDrawItem(tile, hintFlag, posX, posY, curGridX, curGridY));
                } else if (tile == 0) {
                    if (!retroGfx) {
                        // After the allowed time has passed, each empty cell has a 1 in 256 chance
                        // of starting the effect. Starting one pushes the allowed time 2000 ms
                        // ahead, so at most one effect starts per frame.
                        if (now > nextSpaceAbstractShitAllowedTime) {
                            byte tileBelow = 0;
                            // Reads the cell 40 entries back, which is the same column one row up,
                            // and only when that index is positive.
                            if (offsetVal - 1 - 40 > 0) {
                                tileBelow = caveObjects[offsetVal - 1 - 40];
                            }
                            if ((tileBelow != 0) && (random.nextInt(256) == 0)) {
                                spaceAbstractShitX = curGridX;
                                spaceAbstractShitY = curGridY;
                                spaceAbstractShitFrameIndex = 0;
                                nextSpaceAbstractShitAllowedTime = now + 2000;
                            }
                        }
                        if (curGridX == spaceAbstractShitX && curGridY == spaceAbstractShitY) {

                            int frameWidth = renderer.getSpaceTileWidth();
                            // Frames are stacked vertically in the bitmap, and the default tile
                            // width is used as the frame height.
                            int frameHeight = renderer.getDefaultTileWidth();

                            int boundsWidth = scaledTileWidth;
                            int boundsHeight = scaledTileHeight;

                            Bitmap tile1 = renderer.getAbstractSpaceTile();

                            canvas.clipRect(posX, posY, posX + boundsWidth, posY + boundsHeight, Region.Op.REPLACE);
                            canvas.drawBitmap(tile1, new Rect(0, spaceAbstractShitFrameIndex * frameHeight, frameWidth, spaceAbstractShitFrameIndex * frameHeight + frameHeight), new Rect(posX, posY, posX + boundsWidth, posY + boundsHeight), null);
                            spaceAbstractShitFrameIndex++;
                            // The effect ends once the index reaches the bitmap height divided by
                            // the default tile width; resetting the coordinates to -1 stops it
                            // from matching any cell.
                            if (spaceAbstractShitFrameIndex >= renderer.getAbstractSpaceTile().getHeight() / renderer.getDefaultTileWidth()) {
                                spaceAbstractShitX = -1;
                                spaceAbstractShitY = -1;
                            }
                        }
                    }
                } else {
                    // Moving tiles are drawn short of their new cell and slide into place; explore
                    // mode draws them still.
                    boolean animating = (hintFlag & 0x100) != 0 && !exploreCaveMode;
                    // subPixelAnimFrame runs 3, 2, 1, 0 over four logic frames. Example: a
                    // 32-pixel tile with direction 1 and (logicFrameCount & 3) = 1 gives 2, so the
                    // tile is drawn 16 pixels below its cell.
                    int subPixelAnimFrame = 3 - (logicFrameCount & 3);
                    int subPixelOffsetX = 0;
                    int subPixelOffsetY = 0;
                    if (animating && showTileWorldAnim) {
                        int orientation = hintFlag & 15;
                        switch (orientation) {
                            case 0:
                                break;
                            case 1:
                                subPixelOffsetY = scaledTileHeight * subPixelAnimFrame / 4;
                                break;
                            case 2:
                                subPixelOffsetX = -scaledTileWidth * subPixelAnimFrame / 4;
                                break;
                            case 3:
                                subPixelOffsetY = -scaledTileHeight * subPixelAnimFrame / 4;
                                break;
                            case 4:
                                subPixelOffsetX = scaledTileWidth * subPixelAnimFrame / 4;
                                break;
                            default:
                                break;
                        }
                    }

                    int currentFrameForItem;
                    switch (tile) {
                        case 26:
                            currentFrameForItem = magicWallTile;
                            break;
                        case 42:
                        case 45:
                            if (replacementTile >= 0) {
                                currentFrameForItem = replacementTile;
                            } else {
                                currentFrameForItem = tile;
                            }
                            break;
                        default:
                            // Example: a tile with 4 animation frames at logicFrameCount 22 gives
                            // animFrame 5, so the tile is drawn with frame tile + 1.
                            int animFrame = (logicFrameCount >> 2); // one animation step every 4 logic frames
                            int numAnimFrames = tableAnimationCount[tile];
                            if (numAnimFrames > 0) {
                                currentFrameForItem = tile + animFrame % numAnimFrames;
                            } else {
                                currentFrameForItem = tile;
                            }
                            break;
                    }

                    // Frames 42 and 45 are never drawn here; they can only add the deferred
                    // overlay.
                    if (42 == currentFrameForItem || 45 == currentFrameForItem) {
                        if (42 == currentFrameForItem && rockfordMovingOnDirt && 3 != (logicFrameCount & 3)) {
                            delayedDraw.add(new TileDrawItem(8, hintFlag, posX, posY, true, curGridX, curGridY));
                        }
                    } else if (currentFrameForItem == 34 && shownOutbox) {
                        if (outboxActivated) {
                            if (crystal == renderer.getCrystalWaving()) {
                                // Eight wave frames, stepping every 4 frames. Example: frameCount
                                // 45 gives 11 & 7 = 3, the fourth frame row.
                                int nWaveFrame = ((frameCount >> 2) & 0x7);
                                int x = posX + subPixelOffsetX;
                                // Raised by the height difference so the taller image stands on
                                // the tile's bottom edge.
                                int y = posY + subPixelOffsetY - (scaledRockfordHeight - scaledTileHeight);
                                int width = renderer.getRockfordStaticWidth();
                                int height = renderer.getRockfordStaticHeight();

                                canvas.clipRect(x, y, x + scaledRockfordWidth, y + scaledRockfordHeight, Region.Op.REPLACE);
                                Rect src = new Rect(0, nWaveFrame * height, width, nWaveFrame * height + height);
                                Rect dest = new Rect(x, y, x + scaledRockfordWidth, y + scaledRockfordHeight);
                                canvas.drawBitmap(renderer.getCrystalWaving(), src, dest, null);
                            } else {
                                drawAnimatedBitmap(canvas, crystal, posX + subPixelOffsetX, posY + subPixelOffsetY);
                            }
                        } else {
                            if (crystal == renderer.getCrystalStatic()) {
                                int x = posX + subPixelOffsetX;
                                int y = posY + subPixelOffsetY - (scaledRockfordHeight - scaledTileHeight);
                                int width = renderer.getRockfordStaticWidth();
                                int height = renderer.getRockfordStaticHeight();

                                canvas.clipRect(x, y, x + scaledRockfordWidth, y + scaledRockfordHeight, Region.Op.REPLACE);
                                Rect src = new Rect(0, 0, width, height);
                                Rect dest = new Rect(x, y, x + scaledRockfordWidth, y + scaledRockfordHeight);
                                canvas.drawBitmap(renderer.getCrystalStatic(), src, dest, null);
                            } else {
                                drawAnimatedBitmap(canvas, crystal, posX + subPixelOffsetX, posY + subPixelOffsetY);
                            }
                        }
                    } else {
                        drawTile(canvas, currentFrameForItem, posX + subPixelOffsetX, posY + subPixelOffsetY, false, hintFlag, curGridX, curGridY);
                    }


                }
            }
        }
        // Deferred items are drawn in queue order, after every tile and before Rockford.
        for(TileDrawItem d: delayedDraw) {
            drawTile(canvas, d.getTile(), d.getX(), d.getY(), d.isOverlay(), d.getFlags(), d.getGridX(), d.getGridY());
        }


        if (showRockford) {
            // Screen position from Rockford's cell, raised like the outbox image so his feet meet
            // the tile bottom.
            int rockfordPosX = -cameraX + rockfordX * scaledTileWidth;
            int rockfordPosY = -cameraY + rockfordY * scaledTileHeight - (scaledRockfordHeight - scaledTileHeight);

            // move rockford in it's move direction
            if (rockfordMoving) {
                int subPixelAnimFrame = 3 - (logicFrameCount & 3);
                // While a hint shows, the offset is zero, so Rockford is drawn fully in his
                // destination cell.
                if (hasHint()) {
                    subPixelAnimFrame = 0;
                }
                int subPixelOffsetX = 0;
                int subPixelOffsetY = 0;

                switch (rockfordDir) {
                    case 0: // none/still
                        break;
                    case 1: // up
                        subPixelOffsetY = scaledTileHeight * subPixelAnimFrame / 4;
                        break;
                    case 2: // right
                        subPixelOffsetX = -scaledTileWidth * subPixelAnimFrame / 4;
                        break;
                    case 3: // down
                        subPixelOffsetY = -scaledTileHeight * subPixelAnimFrame / 4;
                        break;
                    case 4: // left
                        subPixelOffsetX = scaledTileWidth * subPixelAnimFrame / 4;
                        break;
                    default:
                        break;
                }

                rockfordPosX += subPixelOffsetX;
                rockfordPosY += subPixelOffsetY;
            }

            // The completed animation replaces the current table once; it has 8 entries, matching
            // bounceOffsets.
            if (caveCompleted) {
                if (deadFrames != rockfordAnimation) {
                    setRockfordAnimation(deadFrames);
                }
                // jump with arms and legs spread if we've completed the cave
                Bitmap spreadImg = retroGfx ? alternateSpriteActive ? renderer.getRockfordWalkingLeft(retroGfx) : renderer.getRockfordWalkingRight(retroGfx) : renderer.getRockfordJumping();
                // Retro mode takes frameCount & 3; otherwise animationIndex, which must stay below
                // 8 to index bounceOffsets.
                int nAnimFrame = retroGfx ? (frameCount) & 0x03 : animationIndex;
                if (!retroGfx) {
                    rockfordPosY += bounceOffsets[nAnimFrame];
                }

                drawRockfordFrame(canvas, spreadImg, nAnimFrame, rockfordPosX, rockfordPosY);
            } else if (rockfordAlive) {


                // With no animation table set, the static sprite is drawn at frame 0.
                if (rockfordAnimation == null) {
                    drawRockfordFrame(canvas, renderer.getRockfordStatic(retroGfx), 0, rockfordPosX, rockfordPosY);
                } else {
                    Bitmap img = null;
                    // Many tables have identical contents, so only reference identity tells them
                    // apart.
                    if (stepPattern == rockfordAnimation) {
                        img = renderer.getRockfordBlinking(retroGfx);
                    } else if (bounceFrames == rockfordAnimation) {
                        img = renderer.getRockfordHammeringDown();
                    } else if (cycleIndexes == rockfordAnimation) {
                        img = renderer.getRockfordHammeringLeft();
                    } else if (flipTableH == rockfordAnimation) {
                        img = renderer.getRockfordHammeringRight();
                    } else if (flipTableI == rockfordAnimation) {
                        img = renderer.getRockfordHammeringUp();
                    } else if (digFrames == rockfordAnimation) {
                        img = renderer.getRockfordKickingLeft();
                    } else if (angleOrder == rockfordAnimation) {
                        img = renderer.getRockfordKickingRight();
                    } else if (pushRightFrames == rockfordAnimation) {
                        if (retroGfx) {
                            img = alternateSpriteActive ? renderer.getRockfordWalkingLeft(retroGfx) : renderer.getRockfordWalkingRight(retroGfx);
                        } else {
                            img = renderer.getRockfordWalkingDown();
                        }
                    } else if (faceFrames == rockfordAnimation) {
                        img = renderer.getRockfordWalkingLeft(retroGfx);
                    } else if (blinkFrames == rockfordAnimation) {
                        img = renderer.getRockfordWalkingRight(retroGfx);
                    } else if (altPhaseIndex == rockfordAnimation) {
                        if (retroGfx) {
                            img = alternateSpriteActive ? renderer.getRockfordWalkingLeft(retroGfx) : renderer.getRockfordWalkingRight(retroGfx);
                        } else {
                            img = renderer.getRockfordWalkingUp();
                        }
                    } else if (climbFrames == rockfordAnimation) {
                        img = renderer.getRockfordPushingLeft(retroGfx);
                    } else if (fallFrames == rockfordAnimation) {
                        img = renderer.getRockfordPushingRight(retroGfx);
                    } else if (shrinkIndexes == rockfordAnimation) {
                        img = renderer.getRockfordScratching();
                    } else if (shiftPatterns == rockfordAnimation) {
                        img = renderer.getRockfordTapping(retroGfx);
                    } else if (waitFrames == rockfordAnimation) {
                        img = renderer.getRockfordWaiting(retroGfx);
                    } else if (digLeftFrames == rockfordAnimation) {
                        img = renderer.getRockfordGrabbingLeft(retroGfx);
                    } else if (bombFrames == rockfordAnimation) {
                        img = renderer.getRockfordGrabbingRight(retroGfx);
                    } else if (digUpFrames == rockfordAnimation) {
                        img = renderer.getRockfordGrabbingUp(retroGfx);
                    } else if (digDownFrames == rockfordAnimation) {
                        img = renderer.getRockfordGrabbingDown(retroGfx);
                    }
                    // A table matching none of the comparisons falls back to the static sprite at
                    // frame 0.
                    if (img == null) {
                        drawRockfordFrame(canvas, renderer.getRockfordStatic(retroGfx), 0, rockfordPosX, rockfordPosY);
                    } else {
                        // The table maps animationIndex to a frame row in the chosen sprite sheet.
                        drawRockfordFrame(canvas, img, rockfordAnimation[animationIndex], rockfordPosX, rockfordPosY);
                    }
                }
            }
        }
        // Restores in reverse order: first the rotation, then the hint is drawn under zoom only,
        // then the zoom is restored.
        if (hasBeenRotatedThisFrame) {
            canvas.restore();
        }
        if (hasHint()) {
            currentHint.draw(canvas, this, 0);
        }
        canvas.restore();
        // Drawn in unscaled screen coordinates, after the zoom has been restored.
        if (caveMasked || SubState.COVER.equals(subState)) {
            int tileWidth = renderer.getSpaceTileWidth();
            int tileHeight = renderer.getDefaultTileWidth();
            // The four mask frames are stacked vertically. Shifting the bitmap up by dy half-tiles
            // inside a half-tile clip selects one of them. Example: h 32 and dy 2 give a 32-pixel
            // shift.
            int dy = logicFrameCount & 3;
            int caveMaskedArrayWidth = this.caveMaskedArrayWidth;
            int caveMaskedArrayHeight = this.caveMaskedArrayHeight;

            int startX = 0;
            int startCaveX = 0;
            posY = 0;
            int curMaskGridY = 0;

            // Pixel bounds for the mask pass come from these two getters.
            int endCaveX = getCurrentCaveIndex();
            int endCaveY = getCaveValue();
            while (posY < endCaveY) {
                posX = startX;
                int curMaskGridX = startCaveX;
                int maskBuffIndex = curMaskGridY * caveMaskedArrayWidth + curMaskGridX;
                while (posX < endCaveX) {
                    boolean visible = caveMaskedArray[maskBuffIndex];
                    // COVER inverts the flags, so hidden and shown cells swap.
                    if(SubState.COVER.equals(subState)) {
                        visible = !visible;
                    }
                    if (visible) {
                        int w = renderer.getSpaceTileWidth();
                        int h = renderer.getDefaultTileWidth();
                        canvas.clipRect(posX, posY, posX + (w/2), posY + (h/2), Region.Op.REPLACE);
                        canvas.drawBitmap(renderer.getTileMask(retroGfx), posX, posY - (dy * h / 2), null);
                    }
                    // advance half a tile to the next mask column
                    posX += tileWidth / 2;
                    ++curMaskGridX;
                    // When the column index wraps, the buffer index returns to the start of the
                    // current mask row.
                    if (curMaskGridX >= caveMaskedArrayWidth) {
                        curMaskGridX = 0;
                        maskBuffIndex = curMaskGridY * caveMaskedArrayWidth;
                    } else {
                        ++maskBuffIndex;
                    }
                }
                // advance half a tile to the next mask row
                posY += tileHeight / 2;
                ++curMaskGridY;
                // The row index wraps as well, so the mask pattern tiles vertically.
                if (curMaskGridY >= caveMaskedArrayHeight) {
                    curMaskGridY = 0;
                }
            }
        }

        // Counts render calls, not logic steps.
        ++numFramesSinceDiamondCollected;
    }


    /**
     * Reference identity with rockfordAnimation selects the sprite sheet; the contents give the
     * frame row for each animationIndex.
     */
    private final static int[] flipTableI = {0, 1, 2, 3};
    private final static int[] bounceFrames = {0, 1, 2, 3};
    private final static int[] deadFrames = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Vertical pixel lift per completed-cave frame. Example: index 4 raises Rockford 15 pixels.
     */
    private final static int[] bounceOffsets = {0,-5,-10,-12,-15,-12,-10,-5 };
    private final static int[] pushRightFrames = {0, 1, 2, 3};
    private final static int[] climbFrames = {0, 1, 2, 3};
    private final static int[] fallFrames = {0, 1, 2, 3};
    private final static int[] digUpFrames = {0, 1, 2, 3};
    private final static int[] digDownFrames = {0, 1, 2, 3};
    private final static int[] altPhaseIndex = {0, 1, 2, 3};
    private final static int[] faceFrames = {0, 1, 2, 3};
    private final static int[] blinkFrames = {0, 1, 2, 3};
    /**
     * Eight steps that hold each frame for two steps and include frame 0.
     */
    private final static int[] stepPattern = {1, 1, 2, 2, 1, 1, 0, 0};
    private final static int[] shiftPatterns = {0, 0, 1, 1, 2, 2, 1, 1};
    private final static int[] digLeftFrames = {0, 1, 2, 3};
    private final static int[] bombFrames = {0, 1, 2, 3};
    private final static int[] digFrames = {0, 1, 2, 3};
    private final static int[] angleOrder = {0, 1, 2, 3};
    private final static int[] cycleIndexes = {0, 1, 2, 3};
    private final static int[] flipTableH = {0, 1, 2, 3};
    /**
     * Thirty-two steps that alternate frames 2 and 3 after a short lead-in and end on frame 1.
     */
    private final static int[] shrinkIndexes = {0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
            2, 3, 2, 1};


}

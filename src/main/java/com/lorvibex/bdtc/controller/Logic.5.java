/*
 * Holds the game state of a cave laid out row by row with a fixed stride of 40 cells, and
 * serializes with it except for the paint and renderer. Bonus scores fly across the canvas frame
 * by frame and are added to the score when they reach the renderer's score target. Rotating the
 * cave rebuilds the object, flag and trigger arrays into their spare copies, then swaps the copies
 * in. After that it forces recounts and clears the dirty table.
 */
package com.lorvibex.bdtc.controller;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Region;
import android.util.Log;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.render.Renderer;
import java.io.Serializable;

public final class Logic implements Serializable {
    private static final int[] blinkFrames = { 0,1,2,3 };
    private static final int[] altPhaseIndex = { 0,1,2,3 };
    private static final int[] stepPattern =new int[] { 1, 1, 2, 2, 1, 1, 0, 0 };
    private static final int[] delayPattern =new int[] { 0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3 };

    // BONUS SCORES
    private String[] flyingScoreValue = new String[16];
    private double[] flyingScoreStepX = new double[16];
    private double[] flyingScoreStepY = new double[16];
    private double[] flyingScoreX = new double[16];
    private double[] flyingScoreY = new double[16];
    private double[] flyingScoreSize = new double[16];
    private double[] flyingScoreSizeStep = new double[16];
    
    
	private int score;    
	
    /**
     * Transient, so it is null after deserialization and is rebuilt on the next draw.
     */
    transient private Paint borderPaint;
    
	private byte[] caveObjects = new byte[40 * 40];
    /**
     * Scratch buffers that rotateCave fills and then swaps with the live arrays, so each rotation
     * reuses the two allocations in turn.
     */
    private byte[] caveObjectsCopy = new byte[40 * 40];
    private short[] caveFlags = new short[40 * 40];
    private short[] caveFlagsCopy = new short[40 * 40];
    private byte[] caveTriggers = new byte[40 * 40];
    private byte[] caveTriggersCopy = new byte[40 * 40];
	
	/**
	 * Every entry is reset to -1 after a rotation.
	 */
	private short[] dirtyTable = new short[101];

    private final int[] inventory = new int[6];

    private int caveWidth;
    private int caveHeight;
    private int maxOffset;
    
    private boolean recountAmoeba;
    private boolean recountSlime;

    private transient Renderer renderer;

    private void drawFlyingScores(final Canvas canvas) {
        // REPLACE sets the clip back to the whole canvas, whatever clip was left by earlier
        // drawing.
        canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);
        
        Point p = renderer.getMetrics().getScoreTarget();
        
        if (borderPaint == null) {
        	borderPaint = new Paint(renderer.getSmallPaint());
        }
        float textFlyingBase = renderer.getSmallPaint().getTextSize();
        // Each score below sets its own size before drawing, so this zoomed size stays only until
        // a score is drawn.
        borderPaint.setTextSize((float)(textFlyingBase*getZoomFactor()));
        
        for (int i = 0; i < 16; i++) {
            if (flyingScoreValue[i] != null) {
                String s = flyingScoreValue[i];
                double x = flyingScoreX[i];
                double y = flyingScoreY[i];

                double nx = x + flyingScoreStepX[i];
                double ny = y + flyingScoreStepY[i];
                
                // the score is credited once it reaches the target height
                if (ny <= p.y) {
                    // Integer.parseInt throws NumberFormatException for a value that is not a
                    // decimal integer.
                    score += Integer.parseInt(s);
                    updateBonusLife();
                    flyingScoreValue[i] = null;
                }
                else {
                    flyingScoreX[i] = nx;
                    flyingScoreY[i] = ny;
                    flyingScoreSize[i] += flyingScoreSizeStep[i];

                    borderPaint.setTextSize((float) flyingScoreSize[i]);

                    canvas.drawText(s, (int) nx, (int) ny, borderPaint);
                }
            }
        }
    }

    private void rotateCave(boolean clockwise) {
        // Width and height trade places, so a 3x2 cave becomes 2x3.
        final int newHeight = caveWidth;
        final int newWidth = caveHeight;
        
        Log.d("BDTC", "rotating cave from "+caveWidth+"x"+caveHeight+" to "+newWidth+"x"+newHeight);
        
        byte[] objA = caveObjects;
        byte[] objB = caveObjectsCopy;
 
        short[] flagsA = caveFlags;
        short[] flagsB = caveFlagsCopy;

        byte[] trigA = caveTriggers;
        byte[] trigB = caveTriggersCopy;
        
        // Fills the whole 1600-cell buffer, so cells outside the new bounds hold object 17 with no
        // flags or trigger.
        for (int i = 0, max = caveObjectsCopy.length; i < max; i++) {
            caveObjectsCopy[i] = (byte) 17;
            caveFlagsCopy[i] = (short) 0;
            caveTriggersCopy[i] = (byte) 0;
        }

        for (int x = 0; x < caveWidth; x++) {
        	// Old column x becomes new row x, written at offset x*40+y.
        	for (int y = 0, o = x * 40; y < caveHeight; y++, o++) {
        		final byte obj;
                final short flags;
                final byte trigger;
                
                final int oldOffset;
                
                int rotFacing;
                if (clockwise) {
                	// Clockwise, new row x, column y reads old row caveHeight-y-1, column x; with
                	// a height of 2, new cell 0,0 reads old row 1.
                	int no= x+ (caveHeight-y-1)*40;
                	obj = objA[oldOffset = no];
                    flags = flagsA[oldOffset];
                    trigger = trigA[oldOffset];

                    rotFacing = flags & 0xF;
                    if (rotFacing != 0) {
                        // Clockwise turns facings 1,2,3,4 into 2,3,4,1.
                        rotFacing = ((rotFacing & 0x03)) + 1; // rotate facing
                    }
                }
                else {
                	// Counterclockwise, it reads old row y, column caveWidth-1-x.
                	int no = y * 40 + caveWidth - (x + 1);
                	obj = objA[oldOffset = no];
                    flags = flagsA[oldOffset];
                    trigger = trigA[oldOffset];

                    rotFacing = flags & 0xF;
                    if (rotFacing != 0) {
                        // Counterclockwise turns 1,2,3,4 into 4,1,2,3, and facing 0 stays 0.
                        if (--rotFacing <= 0) {
                            rotFacing = 4;
                        }
                    }
                }
                // Bit 0x20 and the old facing are cleared, and the other flag bits are kept.
                final int newFlags = (flags & ~0x20 & ~0xF)
                        | rotFacing;
                // update copies object and flags
                final int newOffset = o;
                objB[newOffset] = (byte) obj;
                flagsB[newOffset] = (short) newFlags;
                trigB[newOffset] = (byte) trigger;
            }
        }

        caveWidth = newWidth;
        caveHeight = newHeight;

        // With a new height of 22 this gives 21*40-1 = 839.
        maxOffset = (caveHeight - 1) * 40 - 1;
        
        caveObjects = objB;
        caveObjectsCopy = objA;
        
        caveFlags = flagsB;
        caveFlagsCopy = flagsA;

        caveTriggers = trigB;
        caveTriggersCopy = trigA;
        recountAmoeba = true;
        recountSlime = true;
        for (int i = 0; i < dirtyTable.length; i++) {
            dirtyTable[i] = -1;
        }

        // Each rotation removes one from inventory slot 4.
        inventory[4]--;

        findOutbox();
        BDTC.statsManager.inc("total.cave.rotations");
    }

    private boolean isEmptyCell(final int offset) {
        // An object code of 0 is what counts as empty.
        return caveObjects[offset] == 0;
    }

    private void clearFlyingScores() {
        // Only values and positions are reset; steps and sizes keep their old values.
        for (int i = 0; i < 16; i++) {
            flyingScoreValue[i] = null;
            flyingScoreX[i] = 0;
            flyingScoreY[i] = 0;
        }
    }
}

/*
 * Logic keeps a cave as two parallel 40-column grids, caveObjects holding each cell's kind and
 * caveFlags its direction and variation bits, and drives generation, explosions, the inventory and
 * drawing from that shared state. generateRows fills cells from a seeded 8-bit generator and
 * passes each through setCaveCell, explodeObjectAt turns cells into explosions and updates
 * statistics, and dumpAndTrimCave logs the grid and shrinks its size. The draw methods read the
 * same grids plus frameCount and logicFrameCount to pick animation frames from vertical strips
 * supplied by renderer. The inventory methods coordinate the rotation timer, the opening and
 * closing flags and the selected index with the sound player.
 */
package com.lorvibex.bdtc.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.Log;
import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.sound.Display;
import com.lorvibex.bdtc.stats.StatsManager;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

public final class Logic implements Serializable
{
    private static final int[]			blinkFrames			= { 0, 1, 2, 3 };
    private static final int[]			altPhaseIndex		= { 0, 1, 2, 3 };
    private static final int[]			climbFrames			= { 0, 1, 2, 3 };
    private static final int[]			fallFrames			= { 0, 1, 2, 3 };
    private static final int[]			digFrames			= { 0, 1, 2, 3 };
    private static final int[]			angleOrder			= { 0, 1, 2, 3 };
    private static final int[]			cycleIndexes		= { 0, 1, 2, 3 };
    private static final int[]			flipTableH			= { 0, 1, 2, 3 };
    private static final int[]			flipTableI			= { 0, 1, 2, 3 };
    private static final int[]			bounceFrames		= { 0, 1, 2, 3 };
    private static final int[]			deadFrames			= { 0, 1, 2, 3, 4, 5, 6, 7 };
    private static final int[]			bounceOffsets		= { 0, -5, -10, -12, -15, -12, -10, -5 };
    private static final int[]			digLeftFrames		= { 0, 1, 2, 3 };
    private static final int[]			bombFrames			= { 0, 1, 2, 3 };
    private static final int[]			digUpFrames			= { 0, 1, 2, 3 };
    private static final int[]			digDownFrames		= { 0, 1, 2, 3 };
    private static final int[]			stepPattern			= { 1, 1, 2, 2, 1, 1, 0, 0 };
    public static final byte[]			diamondSequence		= { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Frames run 0 to 7 and back down without repeating the ends, so indexing it with frameCount
     * modulo its length of 14 gives a smooth back-and-forth cycle.
     */
    private static final byte[]			pingPongFrames		= { 0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1 };

    /**
     * Transient fields are skipped by Java serialization, and field initializers do not run on
     * deserialization, so after restoring they start as null or zero; paint is created lazily in
     * drawCollectedItems for this reason.
     */
    private transient Paint				paint;
    private transient int				bonusCaveOffset;
    private transient Rect				boundsRectOne		= new Rect();
    private transient Rect				boundsRectTwo		= new Rect();
    private transient Rect				boundsRectThree		= new Rect();
    private transient Rect				boundsRectFour		= new Rect();
    private int							caveNum;
    private int							caveHeight;
    private int							caveWidth;
    private int							variationSeed;
    private int							initialFill;
    private final int[]					objFill				= new int[4];
    private final int[]					objProbability		= new int[4];
    private int							random_seed_1;
    private byte						variation_random_seed_1;
    private byte						variation_random_seed_2;
    /**
     * Cells are addressed as row * 40 + col regardless of caveWidth, so a cell at row 3, column 5
     * is index 125; a value of -1 marks a cell not yet set, which setCaveCell and generateRows
     * rely on.
     */
    private byte[]						caveObjects			= new byte[ 40 * 40 ];
    /**
     * Runs parallel to caveObjects; drawTile reads bits 10 to 13 as the visual variation and the
     * low four bits as a direction.
     */
    private short[]						caveFlags			= new short[ 40 * 40 ];
    private int							frameCount;
    private int							logicFrameCount;
    private boolean						playerPressedPushGrab;
    private boolean						outboxActivated;
    private boolean						rockfordAlive;
    private int							selfDestructCountDown;
    private boolean						recountAmoeba;
    private boolean						recountSlime;
    /**
     * Set by dumpAndTrimCave to the last index before the bottom row begins.
     */
    private int							maxOffset;

    /**
     * Index into inventory of the selected slot, or -1 when nothing is selected.
     */
    private int							inventoryIndex;
    private final int[]					inventory			= new int[6];
    private final boolean[]				inventoryChanged	= new boolean[6];
    private boolean						exploreCaveMode;
    private boolean						exploreCaveModeRequested;

    private long						exploreModeLastScrollTimestamp;
    private int							logicIterationKillCount;
    private final Random				random				= new Random();
    private transient BitmapCache		renderer;

    private transient int				animationTicks;

    private long						rotationStartTime;
    private long						rotationEndTime;
    private float						rotationStartAngle;
    private float						rotationTargetAngle;
    private int							scaledTileWidth;
    private int							scaledTileHeight;
    private int							scaledRockfordWidth;
    private int							scaledRockfordHeight;
    private int							scaledDirtWidth;
    private int							scaledDirtHeight;
    private transient Display			soundPlayer;
    private double						inventoryRotationTime;
    private double						collectedInventoryItemStepX;
    private double						collectedInventoryItemStepY;
    private boolean						retroGfx;

    /**
     * A type of -1 marks a free slot; drawCollectedItems moves the live entries and frees them
     * once they reach the inventory's vertical middle.
     */
    private final int[]					collectedInventoryItemType	= new int[16];
    private final double[]				collectedInventoryItemX		= new double[16];
    private final double[]				collectedInventoryItemY		= new double[16];

    private transient Vibrator			vibrator;
    private boolean						inventoryOpening;
    private boolean						inventoryClosing;


    /**
     * Logs each row as two-digit hex values, then shrinks caveWidth and caveHeight to the furthest
     * extents reported for the interior rows and columns.
     */
    private void dumpAndTrimCave()
    {
        Log.d( "BDTC", "dumping cave " + caveNum );

        final StringBuilder sb = new StringBuilder();
        for ( int r = 0; r < caveHeight; ++r )
        {
            sb.setLength( 0 );
            sb.append( "row " );
            if ( r < 0x10 )
            {
                sb.append( '0' );
            }
            sb.append( Integer.toHexString( r ) );
            sb.append( ": " );
            for ( int c = 0; c < caveWidth; ++c )
            {
                final int i = r * 40 + c;
                int value = caveObjects[ i ];
                // Bytes are signed in Java, so a stored 0xff reads as -1; adding 256 brings it
                // back to 0 to 255 for printing.
                if ( value < 0 )
                {
                    value += 256;
                }
                if ( value < 16 )
                {
                    sb.append( '0' );
                }
                sb.append( Integer.toHexString( value ) );
            }
            Log.d( "BDTC", sb.toString() );
        }

        final int oldWidth = caveWidth;
        final int oldHeight = caveHeight;

        // Rows 0 and caveHeight - 1 are left at zero; after sorting, the last entry is the largest
        // row end, and one is added to turn it into a width, so a largest end of 25 gives a width
        // of 26.
        final int[] triming_widths = new int[ caveHeight ];
        for ( int r = 1; r < caveHeight - 1; ++r )
        {
            final int findRowEnd = findRowEnd( r );
            triming_widths[ r ] = findRowEnd;
        }
        Arrays.sort( triming_widths );
        caveWidth = triming_widths[ triming_widths.length - 1 ];
        ++caveWidth;

        // Sized by the new caveWidth, so only columns inside the trimmed width are measured; the
        // largest stack top plus one becomes the height.
        final int[] triming_heigths = new int[ caveWidth ];
        for ( int c = 1; c < caveWidth - 1; ++c )
        {
            final int findStackTop = findStackTop( c );
            triming_heigths[ c ] = findStackTop;
        }
        Arrays.sort( triming_heigths );
        caveHeight = triming_heigths[ triming_heigths.length - 1 ] + 1;
        if ( oldWidth != caveWidth || oldHeight != caveHeight )
        {
            Log.d( "BDTC", "cave trimmed from " + oldWidth + "x" + oldHeight + " to " + caveWidth + "x" + caveHeight );
        }

        // With a height of 22 this gives 21 * 40 - 1 = 839, the last index of row 20, since row 21
        // starts at 840.
        maxOffset = ( caveHeight - 1 ) * 40 - 1;
    }


    /**
     * Equal start and end times mean no rotation is in progress; the rotation code elsewhere must
     * keep them equal when idle.
     */
    private boolean isRotating()
    {
        return rotationStartTime != rotationEndTime;
    }


    /**
     * Interpolates linearly between start and target angle by elapsed time, clamped to 0..1; with
     * a 1000 ms rotation from 0 to 90, 250 ms in gives 22.5, and once the end time passes the
     * target angle is held.
     */
    private float currentRotationAngle()
    {
        float factor = 0;

        if ( isRotating() )
        {
            factor = (float) ( SystemClock.elapsedRealtime() - rotationStartTime ) / ( rotationEndTime - rotationStartTime );
            if ( factor < 0 )
            {
                factor = 0;
            }
            else if ( factor > 1 )
            {
                factor = 1;
            }
        }

        return rotationStartAngle + factor * ( rotationTargetAngle - rotationStartAngle );
    }


    /**
     * True only when the inventory is fully closed and neither opening nor closing.
     */
    private boolean isInventoryIdle()
    {
        return !isInventoryOpen() && !inventoryOpening && !inventoryClosing;
    }


    /**
     * A rotation time of 1 counts as fully open only while no opening or closing animation is
     * flagged, so closeInventory can set it to 1 with inventoryClosing set without it reading as
     * open.
     */
    private boolean isInventoryOpen()
    {
        return inventoryRotationTime >= 1 && !inventoryClosing && !inventoryOpening;
    }


    /**
     * Starts the close animation from the fully open position, leaves explore mode, and
     * resynchronizes frameCount with logicFrameCount so animations resume in step with the logic.
     */
    private void closeInventory()
    {
        resetRockfordMove();

        inventoryRotationTime = 1;
        inventoryClosing = true;
        exploreCaveModeRequested = false;
        exploreCaveMode = false;
        frameCount = logicFrameCount;

        for ( int i = 0; i < inventoryChanged.length; ++i )
        {
            inventoryChanged[ i ] = false;
        }

        Log.d( "BDTC", "closing inventory" );
    }


    private int getCurrentCaveIndex()
    {
        return renderer.getMetrics().getCaveIndex();
    }


    /**
     * Touching the selected slot clears the selection; touching a slot holding at least one item
     * selects it, and slot 5 also arms selfDestructCountDown at 3; an empty slot only plays sound
     * 28. touchedSquare must be 0 to 5 or the inventory lookup throws.
     */
    private void selectInventoryItem( final int touchedSquare )
    {
        exploreModeLastScrollTimestamp = 0;

        if ( inventoryIndex == touchedSquare )
        {
            inventoryIndex = -1;
            soundPlayer.playSound( 27 );
        }
        else if ( inventory[ touchedSquare ] > 0 )
        {
            if ( 5 == touchedSquare )
            {
                selfDestructCountDown = 3;
            }

            inventoryIndex = touchedSquare;
            soundPlayer.playSound( 27 );
        }
        else
        {
            soundPlayer.playSound( 28 );
        }

        // Cleared in every branch so a push or grab in progress does not carry over into the new
        // selection.
        playerPressedPushGrab = false;
        resetKeys( true );
    }


    /**
     * Cells of kind 17 and 34 never change here; every other kind becomes kind 9 with fxFlag as
     * its flags, plus 0x80 for kind 30 and 0x40 for kind 4, and its neighbours are marked dirty
     * for the next logic pass.
     */
    private void explodeObjectAt( final int pos, final int fxFlag )
    {
        int flag = fxFlag;
        final StatsManager stats = BDTC.statsManager;
        final byte kind = caveObjects[ pos ];

        if ( ( 17 != kind ) && ( 34 != kind ) )
        {
            // Amoeba and slime counts are recomputed later rather than adjusted here, because one
            // explosion can remove several cells.
            if ( 22 == kind )
            {
                recountAmoeba = true;
            }
            else if ( 43 == kind )
            {
                recountSlime = true;
            }
            else if ( 30 == kind )
            {
                flag |= 0x80;

                stats.inc( "total.bombs.exploded" );
                stats.inc( "cave.bombs.exploded" );
            }
            else if ( 4 == kind )
            {
                flag |= 0x40;
                stats.inc( "total.enemies.killed" );
                stats.inc( "cave.enemies.killed" );
                // Counts kills within the current logic iteration; kinds 4 and 13 both add one.
                ++logicIterationKillCount;
            }
            else if ( 13 == kind )
            {
                stats.inc( "total.enemies.killed" );
                stats.inc( "cave.enemies.killed" );
                ++logicIterationKillCount;
            }
            else if ( 42 == kind )
            {
                stats.reset( "total.caves.since.life.lost" );
            }
            // Kind 9 is the first of the explosion kinds 9 to 12 that drawTile animates.
            caveObjects[ pos ] = 9;
            caveFlags[ pos ] = (short) ( flag );
            markNeighborsDirty( pos );
        }
    }


    /**
     * Generates rows atRow up to but not including toRow; each cell first has its current value
     * re-applied, then advances the seeds, picks a kind from the probability table and, if the
     * cell is still unset, writes it.
     */
    private void generateRows( final int cave, final int atRow, final int toRow )
    {
        for ( int row = atRow; row < toRow; ++row )
        {
            for ( int col = 0; col < caveWidth; ++col )
            {
                final int pos = row * 40 + col;
                // Re-applies the stored kind unconditionally so preset cells get their per-cave
                // variation before the random fill is considered.
                setCaveCell( cave, caveObjects[ pos ], pos, false );
                int pop = initialFill;

                // advanceRandomSeed must run once per cell before reading random_seed_1, so the
                // sequence depends on cell order; generating rows in a different order gives a
                // different cave.
                advanceRandomSeed();
                // advance the variation generator: 8-bit additions carrying into the next step
                final int t = ( variation_random_seed_1 << 7 ) & 0xff;
                final int u = ( variation_random_seed_2 & 0xff ) >> 1;
                int h = ( ( variation_random_seed_2 & 0xff ) + ( ( variation_random_seed_2 << 7 ) & 0xff ) );
                // A sum above 0xff sets bit 8, which is folded back in as a carry of one before
                // the result is truncated to a byte.
                h = ( h & 0xff ) + ( ( h & 0xff00 ) != 0 ? 1 : 0 ) + 0x13;
                variation_random_seed_2 = (byte) ( h & 0xff );
                h = ( ( variation_random_seed_1 & 0xff ) + t + ( ( h & 0xff00 ) != 0 ? 1 : 0 ) );
                variation_random_seed_1 = (byte) ( ( ( ( h & 0xff ) + u + ( ( h & 0xff00 ) != 0 ? 1 : 0 ) ) & 0xff ) );

                final int zz = ( random_seed_1 & 0xff );
                // Later entries override earlier ones: with zz = 10 and objProbability {20, 5, 15,
                // 0}, k = 0 and k = 2 match and objFill[2] wins, while if none match initialFill
                // is kept.
                for ( int k = 0; k < 4; ++k )
                {
                    if ( zz < objProbability[ k ] )
                    {
                        pop = objFill[ k ];
                    }
                }
                if ( -1 == caveObjects[ pos ] )
                {
                    // Only unset cells get a variation, chosen as the variation seed modulo the
                    // number of variations for that kind; kinds not listed keep their flags.
                    if ( variationSeed > 0 )
                    {
                        int variations_number = 0;
                        if ( pop == 0 )
                        {
                            variations_number = 4;
                        }
                        else if ( 8 == pop )
                        {
                            variations_number = 12;
                        }
                        else if ( 22 == pop )
                        {
                            variations_number = 4;
                        }
                        else if ( 1 == pop )
                        {
                            variations_number = 4;
                        }
                        else if ( 2 == pop )
                        {
                            variations_number = 8;
                        }
                        else if ( 17 == pop )
                        {
                            variations_number = 4;
                        }
                        else if ( 18 == pop )
                        {
                            variations_number = 4;
                        }

                        if ( variations_number > 0 )
                        {
                            final int flags = caveFlags[ pos ];
                            caveFlags[ pos ] = (short) withRotation( flags, ( variation_random_seed_1 & 0xff ) % variations_number );
                        }
                    }

                    // Unset border cells are forced to kind 17 with variation 0, whatever the
                    // random pick was.
                    if ( col == 0 || col == caveWidth - 1 || row == 0 || row == caveHeight - 1 )
                    {
                        pop = 17;
                        final int flags = caveFlags[ pos ];
                        caveFlags[ pos ] = (short) withRotation( flags, 0 );
                    }
                }
                // Written only if the cell is still -1, so preset cells keep their kind.
                setCaveCell( cave, pop, pos, true );

            }
        }
    }


    /**
     * Writes pop and flags to the cell unless onlyIfUnset is set and the cell already holds a
     * kind. The flags are carried over, except that for caves 0 to 4 some kinds get a fresh random
     * variation from random.
     */
    private void setCaveCell( final int cave, int pop, final int pos, final boolean onlyIfUnset )
    {
        int flags = caveFlags[ pos ];
        //keep the old flags, usually a random variation set in generateRows

        if ( !onlyIfUnset || caveObjects[ pos ] == -1 )
        {
            if ( cave < 5 )
            {
                // Values of 64 and above pack a creature: the low three bits become the flags and
                // bit 32 picks kind 13 instead of 4, so 0x62 becomes kind 13 with flags 2.
                if ( pop >= 64 )
                {
                    flags = pop & 7;
                    pop = ( ( pop & 32 ) == 0 ) ? 4 : 13;
                }

                if ( 1 == pop )
                {
                    flags = withRotation( flags, random.nextInt( 4 ) );
                }
                else if ( 8 == pop )
                {
                    flags = withRotation( flags, random.nextInt( 4 ) );
                }
                else if ( 0 == pop )
                {
                    flags = withRotation( flags, random.nextInt( 4 ) );
                }
                else if ( 2 == pop )
                {
                    flags = withRotation( flags, random.nextInt( 8 ) );
                }
                else if ( 22 == pop )
                {
                    flags = withRotation( flags, random.nextInt( 4 ) );
                }
                else if ( 17 == pop )
                {
                    flags = withRotation( flags, random.nextInt( 4 ) );
                }
            }
            caveObjects[ pos ] = (byte) ( pop );
            caveFlags[ pos ] = (short) ( flags );
        }
    }


    /**
     * Sounds are dropped once Rockford is dead unless force is set.
     */
    private void playSoundIfAlive( final int kind, final boolean force )
    {
        if ( rockfordAlive || force )
        {
            soundPlayer.playSound( kind );
        }
    }


    /**
     * Each frame moves every live collected item by one fixed step and draws it faded by its
     * horizontal distance to the inventory centre; the clip is reset to the whole canvas first
     * because drawTile leaves a clip set.
     */
    private void drawCollectedItems( final Canvas canvas )
    {
        canvas.clipRect( 0, 0, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE );

        final Rect invRect = renderer.getMetrics().getInventoryRect();
        final int leftX = invRect.left;
        final int midX = ( ( invRect.right - invRect.left ) / 2 ) + leftX;
        final int midY = invRect.top + ( ( invRect.bottom - invRect.top ) / 2 );

        if ( paint == null )
        {
            paint = new Paint();
        }

        for ( int i = 0; i < collectedInventoryItemType.length; ++i )
        {
            final int collectedInventoryItemTypeEntry = collectedInventoryItemType[ i ];
            if ( collectedInventoryItemTypeEntry >= 0 )
            {
                final double startX = collectedInventoryItemX[ i ];
                final double startY = collectedInventoryItemY[ i ];
                final double finalX = startX + collectedInventoryItemStepX;
                final double finalY = startY + collectedInventoryItemStepY;
                // Reaching the inventory's vertical midpoint ends the flight and frees the slot
                // without drawing it.
                if ( finalY <= midY )
                {
                    collectedInventoryItemType[ i ] = -1;
                }
                else
                {
                    collectedInventoryItemX[ i ] = finalX;
                    collectedInventoryItemY[ i ] = finalY;

                    Bitmap bitmap = null;
                    if ( 1 == collectedInventoryItemTypeEntry )
                    {
                        bitmap = renderer.getBombItem();
                    }
                    else if ( 3 == collectedInventoryItemTypeEntry )
                    {
                        bitmap = renderer.getHammerItem();
                    }
                    else if ( 4 == collectedInventoryItemTypeEntry )
                    {
                        bitmap = renderer.getRotationItem();
                    }

                    if ( bitmap == null )
                    {
                        Log.e( "BDTC", "unknown collected inventory item type: " + collectedInventoryItemTypeEntry );
                    }
                    else
                    {
                        double alpha;
                        final double dist = ( midX - finalX );
                        final double offset = midX / 4.0;
                        // Fully opaque while more than a quarter of midX away from the centre;
                        // with midX 400 and finalX 350, dist 50 over 100 gives alpha 0.5, drawn as
                        // 127.
                        alpha = Math.min( 1, dist / offset );

                        paint.setAlpha( (int) ( alpha * 255 ) );
                        // The bitmap is centred on the item position.
                        canvas.drawBitmap( bitmap, (int) finalX - bitmap.getWidth() / 2, (int) finalY - bitmap.getHeight() / 2, paint );
                    }
                }
            }
        }
    }


    /**
     * Draws one cell by picking a bitmap strip and a frame index for item, then copying that
     * frame, stacked vertically in the strip, into the cell at x, y. Kinds outside 0 to 45 are
     * logged and skipped.
     */
    private void drawTile( final Canvas canvas,
                           int item,
                           int x,
                           int y,
                           final boolean tick_minus_one_is_dirt,
                           final int flags,
                           final int pos,
                           final int random )
    {
        Bitmap bitmap = null;
        int frame = 0;

        if ( item < 0 || item >= 46 )
        {
            Log.e( "BDTC", "drawTile called with index " + item );
            return;
        }

        int srcRectSizeX = renderer.getSpaceTileWidth();
        int srcRectSizeY = renderer.getDefaultTileWidth();
        int dstRectSizeX = scaledTileWidth;
        int dstRectSizeY = scaledTileHeight;

        // Bits 10 to 13 of flags hold the variation chosen at generation time.
        final int variation = flags >> 10 & 0xf;
        switch ( item )
        {
            case 9:
            case 10:
            case 11:
            case 12:
            {
                bitmap = renderer.getExplosionTile( retroGfx );
                // Each explosion kind owns four consecutive frames, so kind 11 at frameCount 6
                // draws frame 2 * 4 + 2 = 10.
                frame = ( item - 9 ) * 4 + ( frameCount & 0x3 );
            }
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            {
                bitmap = renderer.getButterflyTile( retroGfx );
                frame = frameCount & 0x7;
            }
                break;

            case 13:
            case 14:
            case 15:
            case 16:
            {
                bitmap = renderer.getFireflyTile( retroGfx );
                frame = frameCount & 0x7;
            }
                break;

            case 34:
            case 35:
            case 36:
            {
                bitmap = outboxActivated ? renderer.getOutboxOpenedTile( retroGfx ) : renderer.getOutboxClosedTile( retroGfx );
                // A closed outbox always shows frame 0; an opened one runs the ping-pong cycle.
                frame = outboxActivated ? pingPongFrames[ frameCount % pingPongFrames.length ] : 0;
            }
                break;

            case 17:
            {
                bitmap = renderer.getSteelWallTile( retroGfx );
                frame = variation & 0x03;
            }
                break;

            case 2:
            {
                bitmap = renderer.getBrickWallTile( retroGfx );
                frame = variation & 0x7;
            }
                break;

            case 37:
            case 38:
            {
                bitmap = renderer.getExpandingWallHTile( retroGfx );
                frame = frameCount & 0x7;
            }
                break;

            case 39:
            case 40:
            {
                bitmap = renderer.getExpandingWallVTile( retroGfx );
                frame = frameCount & 0x7;
            }
                break;

            case 0:
            case 41:
            {
                // In retro mode empty cells are drawn only in a bonus cave, otherwise left blank;
                // since 0 and 41 are excluded below, no error is logged.
                if ( retroGfx && bonusCaveOffset > 0 )
                {
                    bitmap = renderer.getDashesTile();
                    frame = frameCount & 0x7;
                }
                else if ( !retroGfx )
                {
                    bitmap = renderer.getSpaceTile();
                    frame = variation & 0x3;
                }
            }
                break;

            case 43:
            {
                bitmap = renderer.getSlimeTile( retroGfx );
                frame = frameCount & 0x7;
            }
                break;

            case 8:
            {

                // The disappearing strip is used only outside retro mode when
                // tick_minus_one_is_dirt is set, and not on the fourth logic frame of each group
                // of four.
                if ( retroGfx || !tick_minus_one_is_dirt || 3 == ( logicFrameCount & 0x3 ) )
                {
                    bitmap = renderer.getDirtTile( retroGfx );
                    frame = variation & 0xf;
                }
                else
                {
                    bitmap = renderer.getDisappearingDirtTile();
                    frame = logicFrameCount & 0x3;
                }

                // dirt is drawn larger than a cell, centred on it
                final int currentDirtSizeX = scaledDirtWidth;
                final int currentDirtSizeY = scaledDirtHeight;

                // With dirt 40 pixels and a tile 32 pixels wide, x moves left by 4 so the larger
                // tile stays centred.
                x -= ( currentDirtSizeX - dstRectSizeX ) / 2;
                y -= ( currentDirtSizeY - dstRectSizeY ) / 2;

                srcRectSizeX = renderer.getDirtTileWidth();
                srcRectSizeY = renderer.getDirtTileHeight();
                dstRectSizeY = currentDirtSizeY;
                dstRectSizeX = currentDirtSizeX;
            }
                break;

            case 26:
            case 27:
            case 28:
            case 29:
            {
                bitmap = renderer.getMagicWallTile( retroGfx );
                frame = frameCount & 0x07;
            }
                break;

            case 22:
            case 23:
            case 24:
            case 25:
            {
                final int r = ( frameCount >> 2 );
                frame = r & 0x07;
                if ( 1 == variation )
                {
                    bitmap = renderer.getAmoebaTile1( retroGfx );
                }
                else if ( 2 == variation )
                {
                    bitmap = renderer.getAmoebaTile2( retroGfx );
                }
                else if ( 3 == variation )
                {
                    bitmap = renderer.getAmoebaTile3( retroGfx );
                }
                else
                {
                    bitmap = renderer.getAmoebaTile( retroGfx );
                }
            }
                break;

            case 30:
            {
                bitmap = renderer.getBombTile();
                frame = frameCount & 0x03;
            }
                break;

            case 1:
            {
                bitmap = renderer.getBoulderTile( retroGfx );
                // Each boulder variation owns four frames; direction 2 steps back and direction 4
                // steps forward through them, and the mask wraps the result, so variation 1,
                // direction 2, frameCount 1 gives 4 - 2 = 2.
                frame = variation * 4;
                final int direction = flags & 0xf;
                if ( 2 == direction )
                {
                    frame -= 3 - ( frameCount & 0x03 );
                }
                else if ( 4 == direction )
                {
                    frame += 3 - ( frameCount & 0x03 );
                }

                frame = frame & 0xf;
            }
                break;

            case 18:
            case 19:
            case 20:
            case 21:
            {
                bitmap = renderer.getDiamondTile( retroGfx );
                // Adding pos and random * 7 puts neighbouring diamonds out of phase so they do not
                // sparkle together.
                frame = diamondSequence[ ( frameCount + pos + ( random * 7 ) ) % diamondSequence.length ];
            }
                break;

            case 31:
            {
                bitmap = renderer.getBombItem();
            }
                break;

            case 32:
            {
                bitmap = renderer.getHammerItem();
            }
                break;

            case 33:
            {
                bitmap = renderer.getRotationItem();
            }
                break;

            default:
                break;
        }

        if ( bitmap != null )
        {
            // The clip is replaced, not intersected, so every draw sets its own cell bounds and
            // later drawing must reset it.
            canvas.clipRect( x, y, x + dstRectSizeX, y + dstRectSizeY, Region.Op.REPLACE );

            // Frame 3 with a source height of 16 copies source rows 48 to 64.
            canvas.drawBitmap( bitmap, new Rect( 0, frame * srcRectSizeY, srcRectSizeX, frame * srcRectSizeY + srcRectSizeY ), new Rect(
                    x, y, x + dstRectSizeX, y + dstRectSizeY ), null );
        }
        else if ( item != 0 && item != 41 && item != 44 )
        {
            Log.e( "BDTC", "no bitmap for tile: " + item );
        }
    }


    /**
     * Frame count is bitmap height divided by width, so frames must be square; the frame advances
     * every four frameCount ticks, so a 16 by 128 strip at frameCount 37 shows frame 9 % 8 = 1.
     */
    private void drawAnimatedBitmap( final Canvas canvas, final Bitmap bitmap, final int x, final int y )
    {
        final int srcRectSizeX = renderer.getSpaceTileWidth();
        final int srcRectSizeY = renderer.getDefaultTileWidth();
        final int dstRectSizeX = scaledTileWidth;
        final int dstRectSizeY = scaledTileHeight;

        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        final int animationFrames = height / width;

        int frame = frameCount >> 2;
        frame = frame % animationFrames;

        canvas.clipRect( x, y, x + dstRectSizeX, y + dstRectSizeY, Region.Op.REPLACE );

        canvas.drawBitmap( bitmap, new Rect( 0, frame * srcRectSizeY, srcRectSizeX, frame * srcRectSizeY + srcRectSizeY ), new Rect(
                x, y, x + dstRectSizeX, y + dstRectSizeY ), null );
    }


    /**
     * Rockford frames use their own source size and scaled target size, separate from the tile
     * sizes used by drawTile.
     */
    private void drawRockfordFrame( final Canvas canvas,
                                    final Bitmap bitmap,
                                    final int frame,
                                    final int x,
                                    final int y )
    {
        final int srcRectSizeX = renderer.getRockfordStaticWidth();
        final int srcRectSizeY = renderer.getRockfordStaticHeight();

        canvas.clipRect( x, y, x + scaledRockfordWidth, y + scaledRockfordHeight, Region.Op.REPLACE );

        canvas.drawBitmap( bitmap, new Rect( 0, frame * srcRectSizeY, srcRectSizeX, frame * srcRectSizeY + srcRectSizeY ), new Rect(
                x, y, x + scaledRockfordWidth, y + scaledRockfordHeight ), null );
    }


    /**
     * Centres one or two lines vertically around centerY and horizontally on the canvas; null
     * lines are skipped. The height starts at one extra font height, so with font height 20, both
     * lines and centerY 300, line1's baseline is at 280 and line2's at 300.
     */
    private void drawTwoLineText( final Canvas canvas, final String line1, final String line2, final int centerY )
    {
        final TextPaint textPaint = renderer.getCenterPaint();
        final int fontHeight = renderer.getTextHeight();

        int textHeight = fontHeight;
        if ( line1 != null )
        {
            textHeight += fontHeight;
        }
        if ( line2 != null )
        {
            textHeight += fontHeight;
        }

        int textPosY = centerY - textHeight / 2;
        if ( line1 != null )
        {
            textPosY += fontHeight / 2;
            canvas.drawText( line1, canvas.getWidth() / 2, textPosY, textPaint );
        }
        if ( line2 != null )
        {
            canvas.drawText( line2, canvas.getWidth() / 2, textPosY + fontHeight, textPaint );
        }
    }

}

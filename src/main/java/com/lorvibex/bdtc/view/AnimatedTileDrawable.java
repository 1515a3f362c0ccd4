/*
 * Draws a background bitmap with one animated tile centered on it. The tile's frames are stacked
 * vertically in a single strip bitmap, and only one tile-high window of that strip is shown at a
 * time. A daemon timer started by the constructor increments a static counter that every instance
 * reads, and draw picks the frame as that counter modulo the frame count. Alpha and color filter
 * set through the Drawable API are stored and applied to both bitmaps on the next draw. Nothing
 * here schedules a redraw, so the host must redraw for a new frame to appear.
 */
package com.lorvibex.bdtc.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorvibex.bdtc.config.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

public final class AnimatedTileDrawable extends Drawable {

    public AnimatedTileDrawable(final Bitmap background,
            final Bitmap tileStrip, final int tileHeight) {
        this.background = background;
        this.tileStrip = tileStrip;
        this.tileHeight = tileHeight;
        // Frames are whole tile-high slices of the strip: a 256-pixel strip with tileHeight 32
        // gives 8. A strip shorter than one tile still counts as 1, so the modulo in draw never
        // divides by zero.
        frameCount = Math.max(1, tileStrip.getHeight() / tileHeight);

        // A daemon timer, so it does not keep the process alive. Its task holds no reference to
        // this drawable, so finalize still runs and cancels it.
        timer = new Timer(true);
        // The first tick comes after 100 ms, then one every 1000 / frameRates[0] ms, for example
        // every 40 ms if that rate is 25.
        timer.scheduleAtFixedRate(new Tick(), 100L, 1000L / AppConfig.frameRates[0]);
    }

    /** Advances the frame counter that all these drawables share. */
    private static final class Tick extends TimerTask {
        @Override
        public void run() {
            tick++;
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        Log.d("BDTC", "drawing");

        final Rect padding = new Rect();
        getPadding(padding);

        final int sx = padding.left;
        final int sy = padding.top;

        final Paint paint = new Paint();
        paint.setAlpha(alpha);
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(background, sx, sy, paint);

        // select tile position
        final int tileDrawX = sx + (background.getWidth() - tileStrip.getWidth()) / 2;
        // Centers the tile over the background. A background 64 wide with a strip 32 wide puts the
        // tile 16 px in from sx, and the same arithmetic with tileHeight applies vertically.
        final int tileDrawY = sy + (background.getHeight() - tileHeight) / 2;

        // clip tile area, for the tile alone
        canvas.save();
        // Only this tile-sized rectangle can be painted, so once the strip is shifted up by (tick
        // % frameCount) * tileHeight a single frame shows. For example, tick 11 with 8 frames
        // selects frame 3, so the strip is drawn 96 px above tileDrawY.
        canvas.clipRect(tileDrawX, tileDrawY, tileDrawX + tileStrip.getWidth(),
                tileDrawY + tileHeight);

        // draw the tile offset so that a different part of the tile is visible
        canvas.drawBitmap(tileStrip, tileDrawX, tileDrawY - (tick % frameCount)
                * tileHeight, paint);
        // Restoring drops the clip, so later drawing on the same canvas is not confined to the
        // tile rectangle.
        canvas.restore();
    }

    @Override
    protected void finalize() throws Throwable {
        timer.cancel();
        super.finalize();
    }

    @Override
    public int getIntrinsicHeight() {
        return getMinimumHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return getMinimumWidth();
    }

    /**
     * Minimum and intrinsic sizes all come from the background alone; the tile is drawn inside it,
     * and padding is not added.
     */
    @Override
    public int getMinimumHeight() {
        return background.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return background.getWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(final int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        colorFilter = cf;
    }

    private final Bitmap background;
    private final Bitmap tileStrip;
    private final int tileHeight;
    private final int frameCount;

    private ColorFilter colorFilter;
    private int alpha = 255;

    /**
     * Shared by every instance and incremented from the timer thread; draw reads it without
     * locking.
     */
    private static int tick;
    private Timer timer;
}

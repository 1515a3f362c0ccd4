/*
 * An image view that paints a background bitmap with one animated tile centered on it, showing one
 * tile-high window of a vertical strip of frames. A daemon timer started in the constructor
 * advances this view's own frame index, and onDraw invalidates after each draw, so the view
 * repaints continuously with whichever frame is current. Its size is fixed to the background plus
 * padding and is measured the same way as ImageView in this package. Detaching cancels the timer,
 * and a java.util.Timer cannot be scheduled again once cancelled, so the animation stays on its
 * last frame if the view is attached again.
 */
package com.lorvibex.bdtc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lorvibex.bdtc.config.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

public class TileView extends android.widget.ImageView {

    public TileView(final Context context, final int defStyleRes,
            final Bitmap background, final Bitmap tileStrip,
            final int tileHeight) {
        super(context, null, 0, defStyleRes);

        this.background = background;
        this.tileStrip = tileStrip;
        tileWidth = tileStrip.getWidth();
        this.tileHeight = tileHeight;
        // A strip 256 high with tileHeight 32 gives 8 frames. A strip shorter than one tile gives
        // 1, so the modulo in the timer never divides by zero.
        tileCount = Math.max(1, tileStrip.getHeight() / tileHeight);

        // fix the view bounds to the background size plus padding
        setPadding(0, 5, 10, 10);
        // With padding of 0, 5, 10 and 10, the content is the background plus 10 in width and plus
        // 15 in height.
        contentWidth = background.getWidth() + getPaddingLeft()
                + getPaddingRight();
        contentHeight = background.getHeight() + getPaddingTop()
                + getPaddingBottom();
        setMinimumWidth(contentWidth);
        setMinimumHeight(contentHeight);
        setMaxWidth(contentWidth);
        setMaxHeight(contentHeight);

        // A daemon timer, so it does not keep the process alive. It is cancelled when the view
        // leaves the screen.
        timer = new Timer(true);
        // Runs on the timer thread after 100 ms, then every 1000 / frameRates[0] ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Wraps through 0 to tileCount - 1, so with 8 frames index 7 is followed by 0.
                frameIndex = (frameIndex + 1) % tileCount;
            }
        }, 100L, 1000L / AppConfig.frameRates[0]);
    }

    @Override
    protected void finalize() throws Throwable {
        timer.cancel();
        super.finalize();
    }

    @Override
    protected void onDetachedFromWindow() {
        // the timer's task holds this view, so finalize would never run while it is scheduled
        timer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int sx = getPaddingLeft();
        final int sy = getPaddingTop();

        canvas.drawBitmap(background, sx, sy, null);

        // select tile position
        final int tileDrawX = sx + (background.getWidth() - tileWidth) / 2;
        // Centers the tile over the background. With frameIndex 3 and tileHeight 32, the strip is
        // drawn 96 px above tileDrawY, so its rows 96 to 127 fall inside the clip.
        final int tileDrawY = sy + (background.getHeight() - tileHeight) / 2;

        // clip tile area
        canvas.clipRect(tileDrawX, tileDrawY, tileDrawX + tileWidth,
                tileDrawY + tileHeight);

        // draw the tile offset so that a different part of the tile is visible
        canvas.drawBitmap(tileStrip, tileDrawX, tileDrawY - frameIndex
                * tileHeight, null);

        // Requests the next draw at once, so repaint speed does not depend on the timer; the timer
        // only decides which frame is shown.
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int measuredWidth = contentWidth;
        if (widthMode == MeasureSpec.EXACTLY) {
            // EXACTLY and AT_MOST both cap the content at the parent's size, so a content width of
            // 74 under AT_MOST 50 measures 50.
            measuredWidth = Math.min(widthSize, measuredWidth);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            measuredWidth = Math.min(measuredWidth, widthSize);
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int measuredHeight = contentHeight;
        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = Math.min(heightSize, measuredHeight);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(measuredHeight, heightSize);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private final Bitmap background;
    private final Bitmap tileStrip;
    private final int tileWidth;
    private final int tileHeight;
    private final int tileCount;

    private final int contentWidth;
    private final int contentHeight;

    /**
     * Written by the timer thread and read by onDraw on the UI thread; volatile makes each draw
     * see the latest value.
     */
    private volatile int frameIndex;
    private Timer timer;

}

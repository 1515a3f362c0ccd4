/*
 * An image view that runs a small particle effect once started. It has 20 slots, and each slot
 * holds a firework frame index, a position in view-relative units, sway amounts and a lifetime.
 * Each draw while running paints the live particles, spawns at most one new particle into the
 * first free slot, advances every particle by a fixed step and then invalidates itself so the next
 * frame follows. Particles start at bottom center, rise and fall along sine curves and fade during
 * the last quarter of their life. Frames appear only after loadFrames, because slots whose bitmap
 * is null are skipped.
 */
package com.lorvibex.bdtc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;

import java.util.Random;

/** Custom View that shows fireworks (particle system-style). */
public class Fireworks extends android.widget.ImageView {

    public Fireworks(final Context context) {
        super(context);
    }

    public Fireworks(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (running) {
            // Positions are stored as fractions of the canvas size, and these values turn them
            // into pixels.
            final int clientWidth = canvas.getWidth();
            final int clientHeight = canvas.getHeight();
            // REPLACE resets the clip to the whole canvas and discards any inherited clip, so
            // particles can be drawn anywhere on it.
            canvas.clipRect(0, 0, clientWidth, clientHeight, Region.Op.REPLACE);
            canvas.drawColor(0x00000000);
            final Paint paint = new Paint();

            for (int i = 0; i < MAX_PARTICLES; ++i) {
                if (frameIndices[i] >= 0) {
                    final Bitmap b = frames[frameIndices[i]];
                    if (b != null) {
                        final int width = b.getWidth();
                        final int height = b.getHeight();

                        // Centers the bitmap on the particle point. With x 0.5 on a 480-wide
                        // canvas and a 64-px bitmap, tx is 240 - 32 = 208.
                        final int tx = (int) (xPositions[i] * clientWidth - width / 2);
                        final int ty = (int) (yPositions[i] * clientHeight - height / 2);

                        // fade out during the last quarter of the lifetime
                        double ratio = 1.0;
                        // Fades from full alpha to zero over the last quarter of life. With
                        // duration 2.0 and elapsed 1.8, the ratio is 0.2 / 0.5 = 0.4, which gives
                        // alpha 102.
                        if (elapsed[i] > duration[i] * 0.75) {
                            ratio = (duration[i] - elapsed[i]) / (duration[i] * 0.25);
                        }
                        paint.setAlpha((int) (ratio * 255));
                        canvas.drawBitmap(b, tx, ty, paint);
                    }
                }
            }

            // Spawning after drawing means a new particle first appears on the next frame, at its
            // start point.
            spawnParticle();
            advanceParticles();

            // keep redrawing while running
            invalidate();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        // Takes whatever sizes the parent offers, regardless of mode; under UNSPECIFIED that size
        // may be 0.
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private void spawnParticle() {
        // Counts live slots, so a new particle is placed only while at least one slot is free.
        int count = 0;
        for (final int frame : frameIndices) {
            if (frame >= 0) {
                ++count;
            }
        }
        if (count < MAX_PARTICLES) {
            for (int i = 0; i < MAX_PARTICLES; i++) {
                if (frameIndices[i] < 0) {
                    // Picks one of the frameCount loaded frames. The frames array has room for 20,
                    // but only the first frameCount entries are filled.
                    frameIndices[i] = random.nextInt(frameCount);
                    xPositions[i] = 0.5;
                    yPositions[i] = 1.0;
                    xSway[i] = random.nextDouble() - 0.5;
                    // nextDouble is below 1, so % 0.5 folds it into [0, 0.5) and ySway falls in
                    // [0.5, 1.0). The peak therefore lies between the middle and the top of the
                    // view, and xSway in [-0.5, 0.5) keeps x within the view's width.
                    ySway[i] = 0.5 + random.nextDouble() % 0.5;
                    elapsed[i] = 0.0;
                    // Duration lies between pi/2 and pi, so elapsed always passes the sine peak at
                    // pi/2. Each particle reaches its highest point and then falls back, but never
                    // below its start line, because sine stays non-negative up to pi.
                    duration[i] = Math
                            .max(Math.PI / 2, random.nextDouble() * Math.PI);
                    break;
                }
            }
        }
    }

    private void advanceParticles() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (frameIndices[i] >= 0) {
                // Update life:
                elapsed[i] += 0.04908738521234052;
                if (elapsed[i] >= duration[i]) {
                    // life over - kill off particle
                    frameIndices[i] = -1;
                } else {
                    // advance the particle
                    xPositions[i] = 0.5 + xSway[i] * Math.sin(elapsed[i]);
                    yPositions[i] = 1.0 - ySway[i] * Math.sin(elapsed[i]);
                }
            }
        }
    }

    public final void start() {
        if (!running) {
            running = true;
            // Every start clears all slots so the effect begins empty, while stop leaves the slots
            // as they were.
            for (int i = 0; i < MAX_PARTICLES; i++) {
                frameIndices[i] = -1;
            }
            // Visibility is changed through a post to BDTC.handler rather than directly, so it
            // runs on that handler's thread.
            BDTC.handler.post(new Runnable() {
                @Override
                public void run() {
                    Fireworks.this.setVisibility(View.VISIBLE);
                }
            });
            Log.d("BDTC", "fireworks started");
        }
    }

    public final void loadFrames(final BitmapCache bitmapCache) {
        // Runs once. Frames that fail to load stay null and are not retried, because the flag is
        // set anyway.
        if (!framesLoaded) {
            for (int i = 0; i < frameCount; i++) {
                Log.d("BDTC", "loading firework " + i);
                try {
                    frames[i] = bitmapCache.loadBitmap(frameIds[i], true);
                } catch (final Exception e) {
                    // something went wrong - don't use the bitmap
                    Log.e("BDTC", "can't load bitmap: " + frameIds[i]);
                }
            }
            framesLoaded = true;
        }
    }

    public final void stop() {
        // Hides the view through the handler even when it is already stopped.
        BDTC.handler.post(new Runnable() {
            @Override
            public void run() {
                Fireworks.this.setVisibility(View.GONE);
            }
        });
        if (running) {
            running = false;
            Log.d("BDTC", "fireworks stopped");
        }
    }

    private boolean framesLoaded;
    private boolean running;

    private static final int MAX_PARTICLES = 20;
    private static final int[] frameIds = new int[] {
            R.drawable.fireworks00, R.drawable.fireworks01,
            R.drawable.fireworks02, R.drawable.fireworks03,
            R.drawable.fireworks04, R.drawable.fireworks05,
            R.drawable.fireworks06, R.drawable.fireworks07,
            R.drawable.fireworks08, R.drawable.fireworks09,
            R.drawable.fireworks10, R.drawable.fireworks11,
            R.drawable.fireworks12,
    };
    private static final int frameCount = frameIds.length;
    /**
     * Indexed by frame number, not by slot.
     */
    private Bitmap[] frames = new Bitmap[MAX_PARTICLES];

    /**
     * Holds each slot's frame index, or -1 when the slot is free.
     */
    private int[] frameIndices = new int[MAX_PARTICLES];
    private double[] xPositions = new double[MAX_PARTICLES];
    private double[] yPositions = new double[MAX_PARTICLES];

    private double[] xSway = new double[MAX_PARTICLES];
    private double[] ySway = new double[MAX_PARTICLES];
    private double[] elapsed = new double[MAX_PARTICLES];
    private double[] duration = new double[MAX_PARTICLES];

    private final Random random = new Random();
}

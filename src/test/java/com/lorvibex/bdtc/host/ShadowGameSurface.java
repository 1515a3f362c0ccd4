package com.lorvibex.bdtc.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of the game surface: Robolectric's holder gives no canvas, so this one draws
 * into a bitmap of the surface's size, and the last posted frame is kept for screenshots.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {

    public static class BitmapHolder extends FakeSurfaceHolder {
        private Bitmap drawing;
        public volatile Bitmap frame;
        public volatile int frames;

        public synchronized void setSize(int width, int height) {
            drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas() {
            return drawing == null ? null : new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        /**
         * The drawn bitmap becomes the frame and the next frame is drawn on a new one: in
         * Robolectric's legacy graphics each drawing is also recorded as text on its bitmap, which
         * would grow with every frame and slow the game down frame by frame.
         */
        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            frame = drawing;
            drawing = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            frames++;
        }

        @Override
        public Rect getSurfaceFrame() {
            return drawing == null ? new Rect() : new Rect(0, 0, drawing.getWidth(), drawing.getHeight());
        }
    }

    private final BitmapHolder holder = new BitmapHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}

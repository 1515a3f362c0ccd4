package com.lorvibex.bdtc.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;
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
            if (drawing == null) {
                return null;
            }
            // Legacy graphics describe each drawing in text on its bitmap: start each frame anew,
            // or every frame gets slower than the last.
            forget(drawing);
            return new Canvas(drawing);
        }

        private static void forget(Bitmap bitmap) {
            final Object shadow = Shadow.extract(bitmap);
            if (shadow instanceof ShadowLegacyBitmap) {
                ((ShadowLegacyBitmap) shadow).setDescription("");
            }
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            forget(frame);
            new Canvas(frame).drawBitmap(drawing, 0, 0, null);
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

/*
 * A SurfaceView that owns a GameController, created in its constructor on the view's surface
 * holder. It forwards surface size changes, touch and trackball events and window focus changes to
 * that controller. When the surface is destroyed, the controller is stopped and the callback
 * blocks until the controller's thread ends. In the layout editor no controller is created, so
 * every forward checks for null and touch and trackball events report unhandled.
 */
package com.lorvibex.bdtc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.lorvibex.bdtc.controller.GameController;
import com.lorvibex.bdtc.controller.ScreenController;

public class GameView extends SurfaceView {

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode is true in a layout preview, where the controller and callbacks are
        // skipped.
        if (!isInEditMode()) {
            final SurfaceHolder holder = getHolder();
            controller = new GameController(holder, context);

            holder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.d("BDTC", "surfaceCreated: holder: " + holder);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.d("BDTC", "surfaceDestroyed: holder: " + holder);
                    if (controller != null) {
                        // Stops the controller thread and waits for it when the surface goes away.
                        controller.stop();
                        // Waiting matters because the surface is released once this callback
                        // returns, so the controller must no longer draw on it.
                        controller.join();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format,
                        int width, int height) {
                    Log.d("BDTC", "surfaceChanged: holder: " + holder
                            + "  format: " + format + "  width: " + width
                            + "  height: " + height);
                    if (controller != null) {
                        // Passes the surface's new pixel size, which also arrives right after the
                        // surface is created.
                        controller.onSizeChanged(width, height);
                    }
                }
            });

            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The boolean tells the framework whether the event was consumed.
                    return controller == null ? false : controller
                            .onTouch(event);
                }
            });
        }
    }

    /**
     * Returns null in the layout editor.
     */
    public final ScreenController getController() { return controller; }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return controller == null ? false : controller.onTrackballEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (controller != null) {
            controller.setWindowFocused(hasWindowFocus);
        }
    }

    private ScreenController controller;
}

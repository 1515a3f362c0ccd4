package com.lorvibex.bdtc.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
import com.lorvibex.bdtc.host.ShadowGameSurface;
import com.lorvibex.bdtc.model.ControlType;
import com.lorvibex.bdtc.model.Options;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The controls in play, from the app's start: each moves Rockford off his start in the first
 * pack's first cave, where every cell beside the start fires the cave's first hint, whose page
 * speaks of the controls in use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class ControlsTest {

    private GameHost host;
    private Screen screen;

    @After
    public void stop() {
        host.stop();
    }

    /** New game on the first pack's first cave with the given controls. */
    private void play(ControlType controls) throws Exception {
        host = new GameHost().start();
        screen = new Screen(host.toMainMenu());
        Options.getInstance().setControlType(controls);
        screen.newGame();
        screen.pack(0);
        screen.startCave(false);
    }

    /** Repeats the move until Rockford has stepped: the hint shows, the one for these controls. */
    private void stepped(Screen.Move move, int text) throws Exception {
        screen.untilHint(move);
        final ViewGroup page = (ViewGroup) host.activity.findViewById(R.id.hintPage);
        assertTrue(page.getChildCount() > 0);
        assertEquals(host.activity.getText(text), ((TextView) page.getChildAt(0)).getText());
    }

    @Test
    public void touchDragMoves() throws Exception {
        play(ControlType.TOUCH_DRAG);
        stepped(() -> {
            host.touch(MotionEvent.ACTION_DOWN, 400, 240);
            host.run(50);
            host.touch(MotionEvent.ACTION_MOVE, 460, 240);
            host.run(300);
            host.touch(MotionEvent.ACTION_UP, 460, 240);
        }, R.string.HintMoveTouch);
    }

    @Test
    public void virtualKeyMoves() throws Exception {
        play(ControlType.VIRTUAL_KEYS_RIGHT_HANDED);
        // a sixth finger goes down and up first, away from the keys
        final MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[6];
        final MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[6];
        for (int i = 0; i < 6; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + 40 * i;
            at[i].y = 200;
        }
        for (int action : new int[] { MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP }) {
            final long now = SystemClock.uptimeMillis();
            host.activity.findViewById(R.id.game).dispatchTouchEvent(MotionEvent.obtain(now, now,
                    action | 5 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 6, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
            host.run(100);
        }
        // the right key: the lowest row's last key, 56 px wide, 4 px from the edge
        stepped(() -> {
            host.touch(MotionEvent.ACTION_DOWN, 768, 452);
            host.run(300);
            host.touch(MotionEvent.ACTION_UP, 768, 452);
        }, R.string.HintMoveKeys);
    }

    @Test
    public void virtualDpadMoves() throws Exception {
        play(ControlType.DPAD_RIGHT_HANDED);
        // the right arm of the 128 px pad in the lower right corner
        stepped(() -> {
            host.touch(MotionEvent.ACTION_DOWN, 790, 416);
            host.run(300);
            host.touch(MotionEvent.ACTION_UP, 790, 416);
        }, R.string.HintMoveDpad);
    }

    @Test
    public void trackballMoves() throws Exception {
        play(ControlType.DPAD_RIGHT_HANDED);
        final View game = host.activity.findViewById(R.id.game);
        stepped(() -> {
            final long now = SystemClock.uptimeMillis();
            assertTrue(game.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1f, 0f, 0)));
        }, R.string.HintMoveDpad);
    }
}

package com.lorvibex.bdtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.BluetoothControllerStandIn;
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.IHidEventAdapter;
import com.lorvibex.bdtc.host.GameHost;
import com.lorvibex.bdtc.host.Screen;
import com.lorvibex.bdtc.host.ShadowGameSurface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The game controller panel from Settings, and controller buttons and HID pad keys in play. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class ControllerPanelTest {

    private static final Strings S = Strings.getStrings();
    private static final String NAME = BluetoothControllerStandIn.NAME;

    /** A HID game pad's adapter: records what reaches it and consumes it when told to. */
    static class PadAdapter implements IHidEventAdapter {
        final List<String> seen = new ArrayList<>();
        boolean consume;

        public boolean onGenericMotionEvent(MotionEvent event) {
            seen.add("motion");
            return consume;
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
            seen.add("down " + keyCode);
            return consume;
        }

        public boolean onKeyUp(int keyCode, KeyEvent event) {
            seen.add("up " + keyCode);
            return consume;
        }
    }

    /**
     * Settings > Game controller opens the panel, which connects the Bluetooth stand-in; in cave 1
     * its right button takes Rockford onto the cell beside the start, whose hint shows. A HID pad
     * adapter sees the pad's keys and motion (not the controller's or other keys), and what it
     * consumes stops there: an up key it keeps leaves Rockford still, one it passes takes him up
     * to the diamond, whose hint shows.
     */
    @Test
    public void panelFromSettingsConnectsAControllerAndPadButtonsMoveThePlayer() throws Exception {
        final GameHost host = new GameHost().start();
        final PadAdapter pad = new PadAdapter();
        final List adapters = adapters();
        try {
            final Screen screen = new Screen(host.toMainMenu());
            final BluetoothControllerStandIn standIn = GameHost.pairStandIn("00:11:22:33:44:05");
            synchronized (adapters) {
                adapters.add(pad);
            }
            screen.select(R.string.Settings);
            screen.menu(R.string.MenuName_Settings);
            screen.select(R.string.IxriliaPanel);
            choose(host, S.get(3));
            choose(host, NAME);
            final AlertDialog connected = await(host, S.get(11, new String[] { NAME }));
            assertTrue("panel closes", host.runUntil(() -> !connected.isShowing(), 10000));
            screen.tap(R.id.menuButtonBack);

            screen.newGame();
            screen.pack(0);
            screen.startCave(false);
            screen.untilHint(() -> {
                standIn.press(3); // right
                host.run(300);
                standIn.release(3);
                host.run(100);
            });
            screen.dismissHints(KeyEvent.KEYCODE_DPAD_UP);

            final View hint = host.activity.findViewById(R.id.hintPage);
            pad.consume = true;
            padKey(host, KeyEvent.ACTION_DOWN);
            host.run(2000);
            padKey(host, KeyEvent.ACTION_UP);
            assertEquals(View.GONE, hint.getVisibility());
            assertTrue(host.activity.dispatchGenericMotionEvent(joystick()));
            pad.consume = false;
            assertFalse(host.activity.dispatchGenericMotionEvent(joystick()));
            padKey(host, KeyEvent.ACTION_DOWN);
            assertTrue("diamond hint", host.runUntil(() -> hint.getVisibility() == View.VISIBLE, 10000));
            padKey(host, KeyEvent.ACTION_UP);
            assertEquals(Arrays.asList("down 19", "up 19", "motion", "motion", "down 19", "up 19"), pad.seen);
        } finally {
            synchronized (adapters) {
                adapters.remove(pad);
            }
            host.stop();
        }
    }

    /** The manager's adapter list: the library offers no other way to register an adapter. */
    private static List adapters() throws Exception {
        final Method getAdapters = HidEventAdapterManager.class.getDeclaredMethod("getAdapters");
        getAdapters.setAccessible(true);
        return (List) getAdapters.invoke(HidEventAdapterManager.getInstance());
    }

    /** A game pad's d-pad up, as the system delivers it. */
    private static void padKey(GameHost host, int action) {
        final long now = SystemClock.uptimeMillis();
        host.activity.dispatchKeyEvent(new KeyEvent(now, now, action, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 1, 0,
                KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_GAMEPAD));
        host.run(100);
    }

    private static MotionEvent joystick() {
        final long now = SystemClock.uptimeMillis();
        final MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 0, 0);
        event.setSource(InputDevice.SOURCE_JOYSTICK);
        return event;
    }

    private static void choose(GameHost host, String item) {
        final AlertDialog dialog = await(host, item);
        final CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        host.run(100);
    }

    /** Waits until the panel's latest dialog shows the text as its message or as an item. */
    private static AlertDialog await(GameHost host, String text) {
        final AlertDialog[] found = new AlertDialog[1];
        assertTrue("no dialog shows " + text, host.runUntil(() -> {
            final Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                final List<String> shown = new ArrayList<>();
                shown.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
                if (((AlertDialog) dialog).getListView() != null) {
                    for (CharSequence item : shadowOf((AlertDialog) dialog).getItems()) {
                        shown.add(item.toString());
                    }
                }
                if (shown.contains(text)) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        }, 20000));
        return found[0];
    }
}

package com.ixrilia.zc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixrilia.util.Strings;
import com.lorvibex.bdtc.host.GameHost;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The controller panel and the controller's buttons, through the host activity. */
@RunWith(RobolectricTestRunner.class)
public class IxriliaActivityTest {

    /** A game's activity: records the key events that reach it. */
    public static class GameActivity extends IxriliaActivity {
        final List<String> keys = new ArrayList<>();

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            keys.add("down " + keyCode);
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            keys.add("up " + keyCode);
            return true;
        }
    }

    private static final Strings S = Strings.getStrings();
    private static final String NAME = BluetoothControllerStandIn.NAME;

    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void searchWithNoControllerEndsInNoControllersFound() throws Exception {
        activity.showControllerPanel();
        choose(S.get(3));
        await(S.get(9));
    }

    @Test
    public void standInButtonsArriveAsDpadKeysAndDisconnectEndsInTheMenu() throws Exception {
        pressRight(connect("00:11:22:33:44:01"));

        activity.showControllerPanel();
        choose(S.get(4));
        await(S.get(14, new String[] { NAME }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(S.get(3));
    }

    @Test
    public void droppedLinkShowsConnectionLostThenTheDisconnectedMenu() throws Exception {
        BluetoothControllerStandIn standIn = connect("00:11:22:33:44:02");
        standIn.disconnect();
        await(S.get(30)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(S.get(3));
    }

    /** A button's frame that the link delivers in parts arrives whole. */
    @Test
    public void buttonFrameThatArrivesInPartsArrivesWhole() throws Exception {
        BluetoothControllerStandIn standIn = connect("00:11:22:33:44:04");
        standIn.splitFrames();
        pressRight(standIn);
    }

    /** The last controller connects again while the phone doesn't know its name. */
    @Test
    public void controllerWhoseNameIsNotKnownConnects() throws Exception {
        connect("00:11:22:33:44:06");
        activity.showControllerPanel();
        choose(S.get(4));
        await(S.get(14, new String[] { NAME }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        GameHost.pairStandIn("00:11:22:33:44:06");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:06")).setName(null);
        choose(S.get(1));
        await(S.get(11, new String[] { NAME }));
    }

    /**
     * A new start on the same app data connects to the last controller by itself while auto connect
     * is on, as it is at first; with auto connect turned off, it leaves the controller disconnected
     * and shows nothing.
     */
    @Test
    public void newStartConnectsToTheLastControllerWhileAutoConnectIsOn() throws Exception {
        connect("00:11:22:33:44:03");
        BluetoothControllerStandIn standIn = restart("00:11:22:33:44:03");
        await(S.get(11, new String[] { NAME }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pressRight(standIn);

        activity.showControllerPanel();
        choose(S.get(20));
        await(S.get(22)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(S.get(4)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // back: the panel closes
        restart("00:11:22:33:44:03");
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.showControllerPanel();
        await(S.get(1)); // the disconnected menu, offering the last controller
    }

    /** The stand-in's right button arrives as the d-pad's right key, pressed and released. */
    private void pressRight(BluetoothControllerStandIn standIn) throws Exception {
        standIn.press(3);
        standIn.release(3);
        for (int i = 0; i < 500 && activity.keys.size() < 2; i++) {
            idle();
        }
        assertEquals(Arrays.asList("down " + KeyEvent.KEYCODE_DPAD_RIGHT, "up " + KeyEvent.KEYCODE_DPAD_RIGHT),
                activity.keys);
    }

    /**
     * Ends the activity (it disconnects) and, with the stand-in paired again, starts it again on the
     * same app data, after the 5 s the library waits before it connects again to a device it left.
     */
    private BluetoothControllerStandIn restart(String address) throws Exception {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        BluetoothControllerStandIn standIn = GameHost.pairStandIn(address);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        return standIn;
    }

    /** Pairs a stand-in, connects to it through the panel and waits until the panel closes. */
    private BluetoothControllerStandIn connect(String address) throws Exception {
        BluetoothControllerStandIn standIn = GameHost.pairStandIn(address);

        activity.showControllerPanel();
        choose(S.get(3));
        choose(NAME);
        await(S.get(11, new String[] { NAME }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return standIn;
    }

    private void choose(String item) throws Exception {
        AlertDialog dialog = await(item);
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        idle();
    }

    /** Waits until the latest dialog shows the text as its message or as an item. */
    private AlertDialog await(String text) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                List<String> shown = new ArrayList<>();
                shown.add(String.valueOf(shadow.getMessage()));
                if (((AlertDialog) dialog).getListView() != null) {
                    for (CharSequence item : shadow.getItems()) {
                        shown.add(item.toString());
                    }
                }
                if (shown.contains(text)) {
                    return (AlertDialog) dialog;
                }
            }
        }
        fail("no dialog shows " + text);
        return null;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
